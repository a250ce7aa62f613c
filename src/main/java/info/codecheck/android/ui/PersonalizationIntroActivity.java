/*
 * Lets the user pick a personalization profile by paging through a ViewPager, using the page index
 * as an index into PersProfileType.values(), so the page order must match the enum order. Choosing
 * a profile records it with analytics and CleverTap, saves it on a background task and to the
 * session user, then closes with RESULT_OK once the save attempt ends. The cancel link and back
 * close with RESULT_CANCELED, while the own-profile link either opens the settings screen or
 * cancels. The fromPersonalization extra, read in onStart, hides that link.
 */
package info.codecheck.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.model.User;
import info.codecheck.android.model.personalization.PersProfileType;
import app.ui.LocaleHelper;
import info.codecheck.android.view.CirclePageIndicator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

public class PersonalizationIntroActivity extends BaseActivity {

    private ProfilePagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    private ViewPager pager;
    private AnalyticsTracker cleverTapHelper;
    private boolean fromPersonalization;

    /**
     * Starts the server save on the thread pool, then updates the session user right away without
     * waiting for it. The server call is made only for a logged-in user, and a ServiceException
     * from it is shown as a dialog posted to the UI thread. onPostExecute sets RESULT_OK and
     * finishes whether or not the save failed.
     */
    private void saveProfileSelection() {
        try {

            AsyncTask<PersProfileType, Void, Void> saveProfile = new AsyncTask<PersProfileType, Void, Void>() {
                @Override
                protected Void doInBackground(PersProfileType... params) {
                    CodecheckService service = new CodecheckService(codecheckApp.getSession());
                    try {
                        if (codecheckApp.isLoggedIn()) {
                            service.setProfileType(params[0]);
                        }
                    } catch (ServiceException e) {
                        final String message = e.getMessage();

                        getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(getCurrentActivity());

                                alert.setMessage(message);

                                alert.setPositiveButton(R.string.title_cancel_btn, null);

                                alert.create().show();
                            }
                        });
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // The result and finish come only after the save attempt.
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(R.animator.no_change, R.animator.slide_out_down);
                }
            };

            // The page index maps straight to the enum: the second page selects the second
            // PersProfileType constant.
            PersProfileType profileType = PersProfileType.values()[pager.getCurrentItem()];
            saveProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileType);

            // Save user profile to session too
            User user = SessionManager.getInstance().getSession().getUser();
            if (user != null) {
                user.setProfileType(profileType.getType());
                user.setProfileSelected(true);
            }

        } catch (final ServiceException e) {

            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getCurrentActivity());

                    alert.setMessage(e.getMessage());

                    alert.setPositiveButton(R.string.title_cancel_btn, null);

                    alert.create().show();
                }
            });
        }
    }

    /**
     * Reports a cancel to the caller, finishes, and slides the screen out downward.
     */
    private void cancelAndClose() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.animator.no_change, R.animator.slide_out_down);
    }

    private View.OnClickListener createCancelListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAndClose();
            }
        };
    }

    private void openSettingsOrCancel() {
        // A logged-in user who didn't come from personalization is sent to
        // PersonalizationSettingsActivity, with this screen finished first; everyone else just
        // cancels.
        if (!fromPersonalization && codecheckApp.isLoggedIn()) {
            finish();

            Intent startIntroIntent = new Intent(this, PersonalizationSettingsActivity.class);
            startActivity(startIntroIntent);
        } else {

            cancelAndClose();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.applySavedLocale(newBase)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        cancelAndClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personalization_intro);

        pagerAdapter = new ProfilePagerAdapter(getFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        final ViewGroup contentView = (ViewGroup) findViewById(R.id.container);
        ProfilePageTransformer pageTransformer = new ProfilePageTransformer(this, contentView);
        pager.setPageTransformer(true, pageTransformer);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);

        View cancelText = findViewById(R.id.cancelText);
        cancelText.setOnClickListener(createCancelListener());

        Button chooseProfileButton = (Button) findViewById(R.id.chooseProfileButton);
        chooseProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen type is sent as the "user_profile" property to app analytics and to
                // CleverTap before the save starts, so both record it even if the save later
                // fails.
                PersProfileType profileType = PersProfileType.values()[pager.getCurrentItem()];

                if (codecheckApp != null) {
                    if (codecheckApp.getAnalytics() != null) {

                        codecheckApp.getAnalytics().setUserProperty("user_profile", profileType.getType());
                    }
                }

                cleverTapHelper = AnalyticsTracker.getInstance();
                if (cleverTapHelper != null) {
                    HashMap<String, Object> clevertapProfileType = new HashMap<>();
                    clevertapProfileType.put("user_profile", profileType.getType());
                    cleverTapHelper.trackUserProfile(clevertapProfileType);
                }

                saveProfileSelection();
            }
        });

        TextView ownProfileText = (TextView) findViewById(R.id.ownProfileText);
        ownProfileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsOrCancel();
            }
        });
    }

    @Override
    protected void onDestroy() {
        this.pager.clearOnPageChangeListeners();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start; when the "fromPersonalization" extra is true, the own-profile link
        // is hidden, leaving cancel, back and choose as the ways out.
        fromPersonalization = getIntent().getExtras() != null
                && getIntent().getExtras().getBoolean("fromPersonalization", false);

        TextView ownProfileText = (TextView) findViewById(R.id.ownProfileText);
        if (fromPersonalization) {

            ownProfileText.setVisibility(View.GONE);
        }
    }
}
