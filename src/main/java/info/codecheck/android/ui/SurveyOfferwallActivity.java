/*
 * Shows a survey offer screen whose button and title texts come from the SurveyTexts singleton in
 * onStart. If the session has no user, onStart opens social login when online, or shows an error
 * that closes the screen when offline. The survey button first checks the network. Anonymous users
 * are then offered a login, whose result returns through onActivityResult; both that path and the
 * skip path end in fetchSurvey. fetchSurvey loads a survey off the main thread and opens its URL
 * with a view intent, or shows a no-survey dialog whose button closes the screen.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.model.Survey;
import info.codecheck.android.model.SurveyTexts;
import info.codecheck.android.ui.util.DialogHelper;

import java.util.concurrent.ExecutionException;

public class SurveyOfferwallActivity extends BaseActivity {
    private TextView titleText;
    private TextView subtitleText;
    private Button takeSurveyButton;
    private Button closeButton;
    /**
     * Matched in onActivityResult, where a login result with any result code triggers a survey
     * fetch.
     */
    private static int REQUEST_CODE_LOGIN = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_survey_offerwall);

        takeSurveyButton = (Button) findViewById(R.id.takeSurveyButton);
        closeButton = (Button) findViewById(R.id.closeButton);
        titleText = (TextView) findViewById(R.id.titleText);
        subtitleText = (TextView) findViewById(R.id.subtitleText);

        takeSurveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network check uses the session of whichever activity is globally current,
                // not this activity's own field.
                BaseActivity baseActivity = BaseActivity.getCurrentActivity();

                if (!new CodecheckService(baseActivity.getCodecheckApp().getSession()).isNetworkAvailable()) {
                    showNoSurveyDialog(R.string.no_internet);
                } else {
                    onTakeSurveyClicked();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        SurveyTexts texts = SurveyTexts.getInstance();
        takeSurveyButton.setText(texts.getButtonText());
        titleText.setText(texts.getTitle());
        subtitleText.setText(texts.getSubtitle());

        // Runs on every start, so coming back from the login screen while there is still no user
        // opens login again.
        if (SessionManager.getInstance().getUser() == null) {
            boolean canLoginAnonymous = new CodecheckService(codecheckApp.getSession()).isNetworkAvailable();
            if (canLoginAnonymous) {
                Intent intent = new Intent(this, SocialLoginActivity.class);
                startActivity(intent);
            } else {
                // The exception only supplies the error dialog's content, and its listener closes
                // this screen.
                DialogHelper.showError(new ServiceException("fake", 100), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        }
    }

    private void onTakeSurveyClicked() {
        codecheckApp.trackEvent("survey_offerwall", "survey_clicked", "", -1L);
        codecheckApp.logCategoryEvent("survey_offerwall", "survey_clicked", "");
        // Anonymous users get a two-button dialog, with the first button's text bold. The login
        // button opens social login for a result, and the other button fetches the survey
        // directly.
        if (SessionManager.getInstance().getUser().isAnonymous()) {
            DialogHelper.showDialog(getFragmentManager(),
                    R.string.dialog_survey_no_survey_title,
                    R.string.dialog_survey_login_text,
                    new int[]{R.string.dialog_survey_login_button_login, R.string.dialog_survey_login_button_dont_login},
                    new View.OnClickListener[]{
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    codecheckApp.trackEvent("survey_offerwall", "login_clicked", "", -1L);
                                    codecheckApp.logCategoryEvent("survey_offerwall", "login_clicked", "");

                                    Intent intent = new Intent(getActivity(), SocialLoginActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    codecheckApp.trackEvent("survey_offerwall", "dont_login_clicked", "", -1L);
                                    codecheckApp.logCategoryEvent("survey_offerwall", "dont_login_clicked", "");

                                    fetchSurvey();
                                }
                            }
                    },
                    new Typeface[]{
                            Typeface.DEFAULT_BOLD,
                            null
                    });
        } else {
            fetchSurvey();
        }
    }

    /**
     * Shows a progress dialog, then a runnable on AsyncTask's serial executor waits on get() while
     * the inner task fetches on the thread pool, so the UI thread never blocks. The inner finally
     * hides the progress dialog whether the request succeeds or throws. A ServiceException, an
     * interrupt or an execution failure all leave survey null and lead to the no-survey dialog.
     */
    private void fetchSurvey() {
        DialogHelper.showProgress(getFragmentManager());

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AsyncTask<Void, Void, Survey> asyncTask = new AsyncTask<Void, Void, Survey>() {
                    @Override
                    protected Survey doInBackground(Void... voids) {
                        try {
                            CodecheckService apiService = new CodecheckService(getCodecheckApp().getSession());
                            return apiService.getSurvey();
                        } catch (ServiceException e) {
                            return null;
                        } finally {
                            DialogHelper.hideProgress();
                        }
                    }
                };
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                Survey survey = null;
                try {
                    survey = asyncTask.get();
                } catch (InterruptedException ex) {

                } catch (ExecutionException ex) {

                }

                if (survey == null) {
                    showNoSurveyDialog(R.string.dialog_survey_no_survey_text);
                } else {
                    // ACTION_VIEW on the survey URL lets the system choose a handler, and the
                    // screen closes once that is launched.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(survey.getUrl()));
                    startActivity(intent);

                    finish();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code for the login request, including a cancelled login, starts a fetch.
        if (requestCode == REQUEST_CODE_LOGIN) {
            fetchSurvey();
        }
    }

    /**
     * message is the string resource id for the dialog body. The no_survey event is logged each
     * time, including for the no-internet case, and the single button closes the screen.
     */
    private void showNoSurveyDialog(int message) {
        codecheckApp.trackEvent("survey_offerwall", "no_survey", "", -1L);
        codecheckApp.logCategoryEvent("survey_offerwall", "no_survey", "");

        DialogHelper.showDialog(getFragmentManager(), R.string.dialog_survey_no_survey_title, message, new int[]{R.string.dialog_survey_no_survey_button},
                new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        }
                },
                new Typeface[]{null});
    }

    private void closeActivity() {
        finish();
    }

}
