/*
 * Shows the push opt-in layout with the status bar tinted in the dark blue button color, leaving
 * the navigation bar untinted.
 */
package info.codecheck.android.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import info.codecheck.android.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class PushOptInActivity extends BaseActivity {

    /**
     * Despite its name, it holds the SystemBarTintManager that tints the status bar.
     */
    SystemBarTintManager optInDialog;
    SharedPreferences prefs;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optInDialog = new SystemBarTintManager(this);
        optInDialog.setStatusBarTintEnabled(true);

        optInDialog.setNavigationBarTintEnabled(false);
        // The tint uses the blue_button_solid_dark color resource.
        optInDialog.setTintColor(getResources().getColor(R.color.blue_button_solid_dark));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        setContentView(R.layout.activity_push_optin);
    }
}
