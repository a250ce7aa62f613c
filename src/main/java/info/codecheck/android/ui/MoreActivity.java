/*
 * Hosts the "more" menu: a MoreFragment in the container frame, the bottom navigation bar and a
 * Google sign-in path. onGoogleLoginRequested checks Play services and the network, then starts
 * sign-in. The result arrives in onActivityResult under request code 9001.
 * handleGoogleSignInResult trades the ID token for a LoginHash off the main thread and opens the
 * personalization settings on success. onResume compares the saved language with the one read in
 * onCreate and recreates the screen when they differ.
 */
package info.codecheck.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.ui.LocaleHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.ServiceException;


import login.GoogleLoginListener;
import login.LoginDialog;

import info.codecheck.android.model.SessionManager;

public class MoreActivity extends BaseActivityEx implements
		GoogleLoginListener {

	/**
	 * Uses BaseActivity's simple name, so log lines from this class are tagged "BaseActivity".
	 */
	private static final String TAG = BaseActivity.class.getSimpleName();
    private BottomNavigationView bottomNavigation;
    /**
     * Static so the navigation listener reaches the current fragment; each addMenuFragment call
     * replaces it.
     */
    public static MoreFragment menuFragment = null;
    private CodecheckService session;
	private LoginDialog loginDialog;
	String language;
	
	private void overridePendingSlideOut() {
	    overridePendingTransition(R.animator.no_change, R.anim.slide_out_right);
	  }

	/**
	 * A failed sign-in throws ApiException from getResult and shows the problem dialog. On
	 * success, the ID token is exchanged for a LoginHash on the thread pool. The result is handled
	 * on the main thread once the exchange completes.
	 */
	private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
			AsyncTask<String, Void, LoginHash> loginTask = new AsyncTask<String, Void, LoginHash>() {
				@Override
				protected LoginHash doInBackground(String... params) {
					try {
						// A ServiceException is swallowed and null is returned, which
						// onPostExecute treats as a failed login.
						LoginHash loginHash = session.fetchLoginHash(params[0]);
						return loginHash;
					} catch (ServiceException e) {
						e.getMessage();
					}
					return null;
				}

				@Override
				protected void onPostExecute(LoginHash loginHash) {
					try {
						// The hash is stored and the email flags are reset before the null check,
						// so a failed exchange also stores null.
						SessionManager.getInstance().setLoginHash(loginHash);
						codecheckApp.resetEmailOnTheWayFlags(loginHash);
						if (loginHash != null) {
							saveGoogleLoginSuccessParameter(acct, loginHash);
							codecheckApp.logConnectionEventWithThreeParams(
									"Login_method", "screen_name", "Settings", "login_method", codecheckApp.getLoginMethod(), "login_source", codecheckApp.getLoginSourceTrackingParameter());
							Intent personalizationSettingsActivity = new Intent(getActivity(),
									PersonalizationSettingsActivity.class);
							personalizationSettingsActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(personalizationSettingsActivity);
							overridePendingSlideOut();
						} else {
							loginProblemDialog();
						}
					} catch (ServiceException e) {
						loginProblemDialog();
					}
				}
			};
			// Runs on the thread pool rather than the default serial executor, so it does not wait
			// behind other queued AsyncTasks; the token arrives as params[0].
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, acct.getIdToken());
		} catch (ApiException e) {
			Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
			loginProblemDialog();
		}
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
		// Any result other than SUCCESS shows the Play services error dialog, using request code
		// 1, and reports failure.
		if (result != ConnectionResult.SUCCESS) {
			googleAPI.getErrorDialog(getActivity(), result,
					1).show();
			return false;
		}

		return true;
	}
	private void setUpBottomNavigation() {
		bottomNavigation = findViewById(R.id.navi_tabs);
		changeScanNavigationItem(bottomNavigation);
		bottomNavigation
				.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.navigation_scan:
							openScanActivity();
							break;
						case R.id.navigation_newsfeed:
							openMainActivity();
							break;
						case R.id.navigation_category:
							openRootCategoryActivity();
							break;
						// The menu tab stays on this screen and only refreshes the fragment's
						// adapter, when a fragment exists.
						case R.id.navigation_menu:
							codecheckApp.logConnectionEvent("more_view");
							if (menuFragment != null) {
								menuFragment.setupAdapter();
							}
							break;
						case R.id.navigation_profile:
							openProfile();
							break;
						default:
							break;
						}
						// Returning true for every item, including unknown ones, marks the tapped
						// item as selected.
						return true;
					}
				});
	}
	
	private void addMenuFragment() {
		menuFragment = new MoreFragment();
		// Retains the fragment instance across configuration changes instead of rebuilding it.
		menuFragment.setRetainInstance(true);
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.container_frame_layout, menuFragment)
				.commit();
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// The saved locale is applied first and the result is then wrapped by ViewPump, so
		// inflated views use resources in the saved language.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.applySavedLocale(newBase)));
	}
	
	@Override
	public void onGoogleLoginRequested() {
		// Called before the network check, so its error dialog can appear even when offline. A
		// Play services problem is reported before a missing connection.
		boolean playServicesAvailable = checkPlayServices();
		if (session.isNetworkAvailable()
				&& playServicesAvailable) {
			logoutGoogle();
			googleSignIn();
		} else {
			if (!playServicesAvailable) {
				loginProblemDialog();
			} else {
				noInternetConnectionDialog();
			}
		}
	}
	
	public void selectProfileTab() {
	  // Index 4 is the fifth menu entry, so this depends on the profile tab keeping that position
	  // in the menu resource.
	  bottomNavigation.getMenu().getItem(4).setChecked(true);
	}
	
	@Override
	  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    StringBuilder append = new StringBuilder().append("onActivityResult:").append(requestCode).append(":").append(resultCode).append(":").append(data);
		// Only request code 9001 is handled as a Google sign-in result; other results fall through
		// to the superclass only.
		if (requestCode == 9001)
		{
			Task<GoogleSignInAccount> signedInAccountFromIntent = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleGoogleSignInResult(signedInAccountFromIntent);
		}
	  }
	
	@Override
	public void onBackPressed() {
		// Back opens the main activity instead of finishing this one.
		openMainActivity();
	}
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		session = new CodecheckService(codecheckApp.getSession());
		initializeGoogleLogin();
		addMenuFragment();
		setUpBottomNavigation();
		// Remembered so onResume can tell whether another screen, such as LanguageActivity,
		// changed the saved language.
		language=LocaleHelper.getLanguage2(getActivity().getApplicationContext());
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this activity.
		return false;
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		if (intent == null) {
			return;
		}
		setIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The login dialog is dismissed whenever the activity pauses, so it does not outlive the
		// visible screen.
		if (loginDialog != null) {
			loginDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
	    // A RuntimeException from super.onResume is logged and swallowed so that the language
	    // check and tab setup below still run.
	    try {
	      super.onResume();
	    } catch (RuntimeException e) {
	      Log.e(TAG, e.getLocalizedMessage());
	    }
	    String currentLang = LocaleHelper.getLanguage2(getActivity().getApplicationContext());
	    // A different saved language recreates the activity, which reapplies the locale through
	    // attachBaseContext.
	    if (!language.equals(currentLang)) {
	    	recreate();
	    }
	    setupTabProfileIcon(bottomNavigation);
	  	// Keeps the menu item checked whenever the screen resumes.
	  	bottomNavigation.getMenu().findItem(R.id.navigation_menu).setChecked(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		displayReviewIfNeeded();
	}
	
	protected void openProfile() {
		// Logged-in users go straight to personalization settings; others get a login dialog, kept
		// in loginDialog so onPause can dismiss it.
		if (codecheckApp.isLoggedIn()) {
			openPersonalizationSettingsActivity();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			loginDialog = new LoginDialog(getActivity(),"Profile", "navi");
			loginDialog.show(fm, getActivity().getResources().getString(R.string.more_app_login));
		}
	}

	@Override
	public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
		return CCFirebaseAnalitycs.CodecheckAppScreen.more;
	}

}
