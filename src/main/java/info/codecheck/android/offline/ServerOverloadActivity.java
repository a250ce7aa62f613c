/*
 * Shows a server-overload notice as a modal dialog laid over this activity. A fresh dialog is
 * built and shown in onPostResume on every resume and kept in a field, so onPause can dismiss it.
 * Its reload button recreates the activity, which runs the lifecycle again and shows a new dialog.
 * Its close icon only dismisses the dialog and leaves the activity in place.
 */
package info.codecheck.android.offline;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.codecheck.android.R;
import info.codecheck.android.ui.BaseActivity;

public class ServerOverloadActivity extends BaseActivity {

    /**
     * Holds the dialog shown last. It is null until the first onPostResume and is replaced on each
     * later one.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from staying attached while the activity is in the
        // background. The next resume builds a new one.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        // The layout is inflated without a parent because the builder attaches it to the dialog
        // through setView.
        View dialogLayout = inflater.inflate(R.layout.server_over_load_screen, null);

        TextView title = dialogLayout.findViewById(R.id.overload_title);
        title.setTypeface(null, Typeface.BOLD);
        TextView reload = dialogLayout.findViewById(R.id.reload);
        reload.setTypeface(null, Typeface.BOLD);
        View btn = dialogLayout.findViewById(R.id.reload_btn);

        builder.setView(dialogLayout);
        dialog = builder.create();

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recreate destroys and rebuilds the activity, which leads back through
                // onPostResume to a newly built dialog.
                getActivity().recreate();
            }
        });

        dialog.show();

        dialogLayout.findViewById(R.id.newsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
