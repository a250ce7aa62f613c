/*
 * Settings screen that ties three switches to flags kept on the application object and opens a
 * language picker. The sound and light switches write to the application on every change. The push
 * switch reacts only to user presses: it stores the flag and then opens the system notification
 * settings for this package. The push switch's state always comes from the system's
 * notifications-enabled answer, read in onCreate and again in onResume, so a change made in system
 * settings shows on return. A language change made elsewhere is detected in onResume, and the
 * screen is then recreated.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;

import app.ui.LocaleHelper;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;

public class AccountSettings extends BaseActivity {

    private LinearLayout languageRow;
    Switch pushToggle;
    /**
     * Last answer from NotificationManagerCompat. It mirrors the system setting, not the flag
     * stored on the application.
     */
    boolean pushEnabled;
    CodecheckApplication app;
    /**
     * Language captured in onCreate, so onResume can detect a change made in LanguageActivity.
     * recreate runs onCreate again and refreshes it, so the check does not repeat.
     */
    String initialLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        Toolbar toolbar = findViewById(R.id.setting_toolbar);
        setSupportActionBar(toolbar);
        String title = getResources().getString(R.string.settings_label);
        setUpCustomActionBarForMenu(title);
        languageRow = findViewById(R.id.language);
        final Switch soundToggle = findViewById(R.id.sound_toggle);
        final Switch lightToggle = findViewById(R.id.light_toggle);
        pushToggle = findViewById(R.id.push_toggle);
        app = (CodecheckApplication) getApplicationContext();
        languageRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent languageActivity = new Intent(getActivity(), LanguageActivity.class);
                // REORDER_TO_FRONT brings an existing LanguageActivity instance forward instead of
                // stacking a second one.
                languageActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(languageActivity);
            }
        });

        initialLanguage = LocaleHelper.getLanguage2(getActivity().getApplicationContext());

        soundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // This also runs for the programmatic setChecked calls at the end of onCreate
                // whenever the stored value differs from the layout's initial state.
                app.setScannerSoundOn(b);
                // Setting the state the switch already has does not notify listeners again, so
                // this call does not loop.
                soundToggle.setChecked(b);
            }
        });

        lightToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                app.setScannerLightOn(b);
                lightToggle.setChecked(b);
            }
        });


        pushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // react only to taps by the user, not to setChecked calls from code
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    app.setPushNotificationEnabled(true);
                } else {
                    app.setPushNotificationEnabled(false);
                }

                // Notification permission is granted in the system's per-app screen, so the switch
                // only sends the user there. onResume then re-syncs the switch from the system.
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                startActivity(intent);
            }
        });

        // The listeners are already attached. The sound and light listeners may run here and store
        // the value they were given, while the push listener ignores these calls because nothing
        // is pressed.
        soundToggle.setChecked(app.isScannerSoundOn());
        lightToggle.setChecked(app.isScannerLightOn());
        boolean pref_push_toggle = app.isPushNotificationEnabled();
        pushToggle.setChecked(pref_push_toggle);

        // The system answer replaces the stored push flag just applied, so the switch shows
        // whether notifications are actually allowed.
        pushEnabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        pushToggle.setChecked(pushEnabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String currentLanguage = LocaleHelper.getLanguage2(getActivity().getApplicationContext());
        // Recreating reloads every string in the newly chosen language.
        if (!initialLanguage.equals(currentLanguage)) {
            recreate();
        }
        // This covers the return from the system notification screen and reflects any change the
        // user made there.
        pushEnabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        pushToggle.setChecked(pushEnabled);

    }
}
