/*
 * Runs the social login screen with Google sign-in and anonymous login. The visible custom button
 * checks Play Services and the network, clears the remembered Google account and launches the
 * sign-in intent. The outcome comes back through onActivityResult to handleSignInResult, which
 * sends the Google ID token to the server on a worker thread. The returned LoginHash goes into
 * SessionManager and is passed to the app; a non-null hash closes the screen with a slide-down
 * transition. Skip and back both fall back to anonymous login when the network is up and the
 * stored hash is missing or not anonymous. Failures are logged through codecheckApp's error events
 * and shown in a dialog.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import info.codecheck.android.AccountInfo;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.model.SessionManager;


public class SocialLoginActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
	public static final String TAG = SocialLoginActivity.class.getSimpleName();

	/**
	 * This request code links startActivityForResult to onActivityResult; results with any other
	 * code are ignored.
	 */
	private static final int RC_SIGN_IN = 9001;
	private GoogleApiClient googleApiClient;
    /**
     * Created once in onCreate and shared by the click handlers, the Google login task and
     * onBackPressed for network checks and the Google login call.
     */
    private CodecheckService loginService;
    
	private TextView skipView;
	/**
	 * Supplies the country and account type for Adjust events and holds the busy flag, which is
	 * set during sign-in.
	 */
	private AccountInfo accountState;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_login);

        loginService = new CodecheckService(codecheckApp.getSession());

		Button fbLoginButton = (Button) findViewById(R.id.facebook_remastered);

		accountState = new AccountInfo(getApplicationContext());
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(getResources().getString(R.string.default_web_client_id))
                .requestScopes(new Scope("https://www.googleapis.com/auth/user.birthday.read"))
                .build();

		// enableAutoManage ties the client's connection to this activity's lifecycle and routes
		// connection failures to onConnectionFailed below.
		googleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

        SignInButton googleSignInButton = (SignInButton) findViewById(R.id.google_login_button);
		// The stock Google button is hidden, so sign-in normally starts from the custom button;
		// the stock button's own listener skips the Play Services and network checks.
		googleSignInButton.setVisibility(View.GONE);

        Button googleSignInButtonRemastered = (Button) findViewById(R.id.google_remastered);
		googleSignInButtonRemastered.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                codecheckApp.logEvent("login_login");
                codecheckApp.getAnalytics().setUserProperty("registration_status", "google");

                if (codecheckApp.trackingEnabled) {
                    AdjustEvent event = new AdjustEvent("jgj6hq");
                    trackAdjustEvent(event);
                }

                // checkPlayServices is called before the network test, so its error dialog appears
                // even when offline. Missing Play Services is logged and followed by the problem
                // dialog whatever the network state. The no-internet dialog is shown only when
                // Play Services is present but there is no network.
                boolean playServicesAvailable = checkPlayServices();
                if (loginService.isNetworkAvailable() && playServicesAvailable) {
                    // Clearing the default account first means the account chooser is offered
                    // again instead of the last account being reused.
                    clearGoogleAccount();
                    startGoogleSignIn();
                } else if (!playServicesAvailable) {
                    reportPlayServicesUnavailable();
                    showLoginProblemDialog();
                } else {
                    showNoInternetDialog();
                }
            }
        });

        googleSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                codecheckApp.logEvent("login_login");
                codecheckApp.getAnalytics().setUserProperty("registration_status", "google");
                startGoogleSignIn();
            }
        });

		skipView = (TextView) findViewById(R.id.skipText);
		skipView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Anonymous login starts only when online and the session has no hash or a
                // non-anonymous one. Offline, or when already anonymous, the skip is logged and
                // handled by onBackPressed, which repeats this same test.
                if (loginService.isNetworkAvailable() && (SessionManager.getInstance().getLoginHash() == null || !SessionManager.getInstance().getLoginHash().isAnonymous())) {
					loginAnonymously();
				} else {
                    codecheckApp.logEvent("login_login");
                    codecheckApp.getAnalytics().setUserProperty("registration_status", "skip login");
					onBackPressed();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void finishWithTransition() {
		finish();
		// The override is called after finish(): this screen slides down and the screen underneath
		// stays in place.
		overridePendingTransition(R.animator.no_change, R.animator.slide_out_down);
	}

	private void startGoogleSignIn() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String msg = "onActivityResult:" + requestCode + ":" + resultCode + ":" + data;
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result);
		}
	}

	private void handleSignInResult(GoogleSignInResult result) {
		// Only result.isSuccess() controls the branch taken below.
		String calledFuncName = "handleSignInResult:" + result.isSuccess();
		if (result.isSuccess()) {
			AsyncTask<String, Void, LoginHash> task = new AsyncTask<String, Void, LoginHash>() {

				@Override
				protected LoginHash doInBackground(String... params) {

					try {
						// params[0] is the Google ID token passed to executeOnExecutor.
						LoginHash workingHash = loginService.loginWithGoogle(params[0]);
						return workingHash;
					} catch (final ServiceException e) {
						// This runs on the worker thread. showLoginProblemDialog is still safe
						// here because it posts to the UI thread itself.
						reportServerLoginError(e.getMessage(), e.getErrorCode());
						showLoginProblemDialog();
					}
					return null;
				}

				@Override
				protected void onPostExecute(LoginHash loginHash) {
					// Runs once the worker finishes. A ServiceException inside doInBackground is
					// reported there, so a failed server login shows up here as null.
					SessionManager.getInstance().setLoginHash(loginHash);
					codecheckApp.onLoginSuccess(loginHash);

					if (loginHash != null) {
						finishWithTransition();
					} else {
						// Error codes used in this class: 100 for a missing account or null hash.
						reportServerLoginError("LoginHash is null", 100);
					}
				}
			};

			// A missing account is logged with code 100 and returns before the task runs or the
			// busy flag is touched.
			if (result.getSignInAccount() == null) {
                reportServerLoginError("SignInAccount is null", 100);
				return;
			} else {
                String token = result.getSignInAccount().getIdToken();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { token });
            }

            if (accountState != null) {
                // The busy flag is raised only after the token has been handed to the task; the
                // failure branch lowers it.
                accountState.setBusy(true);
            }
		} else {
			Status returnStatus = result.getStatus();
            int statusCode = returnStatus.getStatusCode();

            String errorCode = String.valueOf(statusCode);
            //Ignore user Cancellation error
            if (statusCode != 12501) {
                reportGoogleSdkError(returnStatus.getStatusMessage(), statusCode);
                showLoginProblemDialog();
            }

            if (accountState != null) {
                accountState.setBusy(false);
            }
		}
	}

    private boolean checkPlayServices() {
        // Any result other than SUCCESS shows Google's resolution dialog, with request code 1, and
        // returns false.
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        if (availability != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), availability, 1).show();
            return false;
        }

        return true;
    }

    private void reportPlayServicesUnavailable() {
        codecheckApp.logEvent("login_error_google_playservice_not_available");
    }

	private void reportAnonymousLoginError(String que, int statusCode) {
		codecheckApp.logErrorEvent("login_error_server_anonymous", "Problem With Server Anonymous:", que, "ErrorCodeFromServer", statusCode);
	}

    private void reportGoogleSdkError(String que, int errCode) {
        codecheckApp.logErrorEvent("login_error_with_googleSDK", "Problem With GoogleSDK is:", que, "Status Code is ", errCode);
    }

    private void reportServerLoginError(String que, int errorCodeFromServer) {
        codecheckApp.logErrorEvent("login_error_with_server_using_google", "Problem with Server is:", que, "ErrorCodeFromServer", errorCodeFromServer);
    }

	private void showLoginProblemDialog() {
		// Posting to the UI thread lets both the worker threads and click handlers call this
		// method.
		getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
				builder.setMessage(R.string.login_problem);
				builder.setNeutralButton(R.string.title_cancel_btn, null);
				builder.create().show();
			}
		});
	}

	private void showNoInternetDialog() {
        getCurrentActivity().runOnUiThread(new Runnable() {

            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
                builder.setMessage(R.string.no_internet);
                builder.setNeutralButton(R.string.title_cancel_btn, null);
                builder.create().show();
            }
        });
	}

	private void trackAdjustEvent(AdjustEvent event) {
		// Nothing is sent to Adjust when accountState is null. Country parameters are added only
		// when a country is known.
		if (accountState != null) {
			String country = accountState.getCountry();
			if (country != null) {
				event.addPartnerParameter("user_country", country);
				event.addCallbackParameter("user_country", country);
			}
			event.addPartnerParameter("account_type", accountState.getAccountType());
			event.addCallbackParameter("account_type", accountState.getAccountType());
			Adjust.trackEvent(event);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Every connection failure is logged under the same message and code 100, whatever the
		// ConnectionResult holds.
		reportGoogleSdkError("onConnectionFailed", 100);
	}

	public void clearGoogleAccount() {
		googleApiClient.clearDefaultAccountAndReconnect();
	}

    public void loginAnonymously() {
        // A fresh service is built on the current session for each call instead of reusing
        // loginService.
        final CodecheckService apiService = new CodecheckService(codecheckApp.getSession());

        codecheckApp.logEvent("login_login");
        codecheckApp.getAnalytics().setUserProperty("registration_status", "unregistered");

        if (accountState != null) {
            // The busy flag is lowered before the anonymous request is sent.
            accountState.setBusy(false);
        }

        AsyncTask<Void, Void, LoginHash> task = new AsyncTask<Void, Void, LoginHash>() {

            @Override
            protected LoginHash doInBackground(Void... params) {
                try {
                    // loginAnonymous runs on the worker thread. On a ServiceException the error is
                    // logged and the dialog posted, and the task returns null.
                    final LoginHash loginHash = apiService.loginAnonymous();
                    return loginHash;
                } catch (final ServiceException e) {
                    reportAnonymousLoginError(e.getMessage(), e.getErrorCode());
                    showLoginProblemDialog();
                }
                return null;
            }

            @Override
            protected void onPostExecute(LoginHash loginHash) {
                // As in the Google flow, a null hash is still stored and reported, but only a
                // non-null one closes the screen.
                SessionManager.getInstance().setLoginHash(loginHash);
                codecheckApp.onLoginSuccess(loginHash);

                if (loginHash != null) {
                    finishWithTransition();
                } else {
                    reportAnonymousLoginError("LoginHash is null", 100);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	public void onBackPressed() {
		// This uses the same condition as the skip link.
		if (loginService.isNetworkAvailable() && (SessionManager.getInstance().getLoginHash() == null || !SessionManager.getInstance().getLoginHash().isAnonymous())) {
			loginAnonymously();
		} else {
			super.onBackPressed();
		}
		// finish() runs in both branches, so the screen closes without waiting for the anonymous
		// login task to complete.
		finish();
	}
}
