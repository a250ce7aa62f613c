/*
 * For free users, shows a custom dialog built from the no-internet layout on every post-resume,
 * unless the dialog from an earlier resume is still on screen. The reload button dismisses the
 * dialog and recreates the activity, so the check runs again on the next post-resume. The close
 * button only dismisses it.
 */
package info.codecheck.android.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import info.codecheck.android.R
import app.ui.FontManager

open class BaseActivityEx2() : BaseActivity()
{

    /**
     * Holds the most recent dialog so onPostResume can tell whether it is still showing; it stays
     * null until the first one is built.
     */
    private var freeUserDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        // The != true test also passes while freeUserDialog is null, so the first resume of a free
        // user always builds a dialog.
        if (codecheckApp.isFreeUser() && freeUserDialog?.isShowing != true){
            val builder = AlertDialog.Builder(this)
            val inflater: LayoutInflater = layoutInflater
            val dialogView: View = inflater.inflate(R.layout.activity_no_internet, null)
            val title = dialogView.findViewById(R.id.no_internet_title) as TextView
            title.setTypeface(FontManager.getInstance().getTypeface("fonts/poppins_regular.otf",getActivity().assets), Typeface.BOLD)
            val reloadData = dialogView.findViewById(R.id.reload) as TextView
            reloadData.setTypeface(FontManager.getInstance().getTypeface("fonts/poppins_regular.otf",getActivity().assets), Typeface.BOLD)
            val reloadBtn = dialogView.findViewById(R.id.reload_btn) as View

            builder.setView(dialogView)
            var dialog = builder.create()
            // Stored before show so that a resume while this dialog is visible skips building
            // another one.
            freeUserDialog = dialog


            reloadBtn.setOnClickListener { v: View ->
                dialog.dismiss()
                getActivity().recreate()
            }

            dialog.show()


            // The close listener is attached after show; the view lookup still works because it
            // searches the inflated dialogView.
            var closeNoInternetBtn =dialogView.findViewById(R.id.noInternetCloseBtn) as View
            closeNoInternetBtn.setOnClickListener{
                dialog.dismiss()

            }

        }

    }

}
