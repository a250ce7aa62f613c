/*
 * For free users, opens NoInternetActivity on the first post-resume after creation, unless the
 * launching intent sets the "showNoInternetOnce" extra to false.
 */
package info.codecheck.android.ui

import android.content.Intent
import android.os.Bundle
import info.codecheck.android.offline.NoInternetActivity

open class BaseActivityEx() : BaseActivity()
{
    private  var noInternetShownOnce = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        noInternetShownOnce = intent.getBooleanExtra("showNoInternetOnce", true)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (codecheckApp.isFreeUser() &&  noInternetShownOnce){
            // The flag is cleared before launching, so later resumes of this instance do not open
            // it again.
            noInternetShownOnce = false
            startActivity(Intent(this, NoInternetActivity::class.java))
        }

    }
}
