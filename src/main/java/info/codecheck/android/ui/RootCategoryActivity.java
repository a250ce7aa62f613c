/*
 * Hosts the category screen under a bottom navigation bar and runs a Google sign-in that ends in
 * personalization settings. onCreate builds the service and Google login, then the category
 * fragment, then the bar; onResume needs navigationTabs, so that setup must come first. Sign-in
 * runs from onGoogleLoginRequested through googleSignIn to onActivityResult and then
 * handleGoogleSignInResult. There, a background task trades the ID token for a login hash, and its
 * main-thread callback stores it and opens settings or a problem dialog. The static
 * categoryFragment is shared with the navigation listener.
 */
package info.codecheck.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import login.GoogleLoginListener;
import login.LoginDialog;
import app.ui.LocaleHelper;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.ServiceException;


import info.codecheck.android.model.SessionManager;

public class RootCategoryActivity extends BaseActivity implements GoogleLoginListener
{
    /**
     * Language captured in onCreate; onResume compares the current language to it and recreates
     * the activity when they differ, which reruns onCreate and captures it again.
     */
    String savedLocale;
	private static final String TAG = BaseActivity.class.getSimpleName();

	private BottomNavigationView navigationTabs;
	/**
	 * Static so the navigation listener can reach the fragment; each onCreate replaces it with a
	 * new instance.
	 */
	public static RootCategoryFragment categoryFragment = null;
	private LoginDialog profileLoginDialog;
	/**
	 * Created in onCreate from the app session; used for network checks in openProfile and
	 * onGoogleLoginRequested and for the login hash fetch.
	 */
	private CodecheckService apiService;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        savedLocale = LocaleHelper.getLanguage2(getActivity().getApplicationContext());
		apiService = new CodecheckService(codecheckApp.getSession());
		initializeGoogleLogin();
		showCategoryFragment(); //this is general categories
		setupBottomNavigation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
		return CCFirebaseAnalitycs.CodecheckAppScreen.mainCategory;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		displayReviewIfNeeded();
	}

	/**
	 * The root activity never returns to a previous item, so back opens the main activity
	 */
	@Override
	public void onBackPressed()
	{
		openMainActivity();
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume(); // exception happens here

		} catch (RuntimeException e)
		{
			Log.e( TAG, e.getLocalizedMessage());
		}
        // Checked after super.onResume even when it threw, since the catch only logs.
        if (!LocaleHelper.getLanguage2(getApplicationContext()).equals(savedLocale))
        {
            recreate();
        }
        setupTabProfileIcon(navigationTabs);
		// Item index 1 is the same item selectCategoryTab checks, so returning from another screen
		// re-marks it as selected.
		navigationTabs.getMenu().getItem(1).setChecked(true);

	}

	@Override protected void attachBaseContext(Context newBase) {
		// The saved locale is applied before the ViewPump wrap, so inflated views see both.
		Context newContext = LocaleHelper.applySavedLocale(newBase);
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newContext));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Closes a dialog opened by openProfile; the field keeps its reference afterwards.
		if (profileLoginDialog != null) {
			profileLoginDialog.dismiss();
		}
	}

	@Override public void onGoogleLoginRequested() {
		// Called before the network test, so its error dialog appears even when offline; a Play
		// Services failure takes precedence over a missing network.
		boolean playServicesAvailable = checkPlayServices();
		if (apiService.isNetworkAvailable() && playServicesAvailable) {
			logoutGoogle();
			googleSignIn();
		} else if (!playServicesAvailable) {
			loginProblemDialog();
		} else {
			noInternetConnectionDialog();
		}
	}

	private void showCategoryFragment() {
		categoryFragment = new RootCategoryFragment();
		categoryFragment.setRetainInstance(true);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container_frame_layout, categoryFragment)
				.commit();
	}

	private void setupBottomNavigation() {
		navigationTabs = findViewById(R.id.navi_tabs);
		changeScanNavigationItem(navigationTabs);
		// Every branch returns true, so the tapped item becomes selected even when it opens
		// another activity.
		navigationTabs.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.navigation_profile:
						openProfile();
						break;
					case R.id.navigation_menu:
						codecheckApp.logConnectionEvent("more_view");
						openMoreActivity();
						break;
					case R.id.navigation_category:
						// The category item opens nothing; it only refreshes the fragment's
						// offline mode.
						if (RootCategoryActivity.categoryFragment != null) {
							RootCategoryActivity.categoryFragment.updateOfflineMode();
						}
						break;
					case R.id.navigation_newsfeed:
						openMainActivity();
						break;
					case R.id.navigation_scan:
						openScanActivity();
						break;
				}
				return true;
			}
		});
	}

	protected void openProfile() {
		// With no network, a profile tap does nothing.
		if (!apiService.isNetworkAvailable()) {
			return;
		}
		if (codecheckApp.isLoggedIn()) {
			openPersonalizationSettingsActivity();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			// Kept in a field so onPause can dismiss it.
			profileLoginDialog = new LoginDialog(getActivity(), "Profile", "navi");
			profileLoginDialog.show(fm, getActivity().getResources().getString(R.string.more_app_login));
		}
	}

	public void selectCategoryTab() {
		MenuItem item = navigationTabs.getMenu().getItem(1);
		item.setChecked(true);
	}


	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent == null) {
			return;
		}
		// Makes getIntent return the newest intent; a null intent leaves the old one in place.
		setIntent(intent);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String message = "onActivityResult:" + requestCode + ":" + resultCode + ":" + data;
		// result of the Google sign-in request
		if (requestCode == 9001) {
			Task < GoogleSignInAccount > task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleGoogleSignInResult(task);
		}
	}

	private void applyRightSlideTransition() {
		overridePendingTransition(R.animator.no_change, R.anim.slide_out_right);
	}

	private void handleGoogleSignInResult(Task < GoogleSignInAccount > completedTask) {
		try {
			// Throws ApiException when sign-in failed, which reaches the catch below that logs the
			// status code and shows the problem dialog.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			// The hash fetch runs off the main thread; onPostExecute then runs on the main thread
			// with its result.
			AsyncTask < String, Integer, LoginHash > loginTask = new AsyncTask < String, Integer, LoginHash > () {
				@Override protected LoginHash doInBackground(String...params) {
					LoginHash loginHash = null;
					try {
						// params[0] is the ID token passed to executeOnExecutor below.
						loginHash = apiService.fetchLoginHash(params[0]);
					} catch (ServiceException ex) {
						String MESSAGE = ex.getMessage();
					}
					return loginHash;
				}

				@Override protected void onPostExecute(LoginHash loginHash) {
					try {
						// Runs on the main thread after the background fetch finishes. The result is
						// null when fetchLoginHash threw, and the session login hash is set even then.
						SessionManager.getInstance().setLoginHash(loginHash);
						codecheckApp.resetEmailOnTheWayFlags(loginHash);
						if (loginHash != null) {
							// Sign-in parameters are saved, the event logged and settings opened
							// only for a non-null hash.
							saveGoogleLoginSuccessParameter(account, loginHash);
							codecheckApp.logConnectionEventWithThreeParams("Login_method",
									"screen_name", "Category",
									"login_method", codecheckApp.getLoginMethod(),
									"login_source", codecheckApp.getLoginSourceTrackingParameter()
											);
							Intent i = new Intent(getActivity(), PersonalizationSettingsActivity.class);
							// Brings an existing settings activity forward instead of stacking a
							// new one.
							i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(i);
							applyRightSlideTransition();
						} else {
							loginProblemDialog();
						}
					} catch (ServiceException ex) {
						loginProblemDialog();
					}
				}
			};
			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// queuing on the serial default.
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account.getIdToken());

		} catch (ApiException e) {
			Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
			loginProblemDialog();
		}
	}

	private boolean checkPlayServices() {
		int status = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(getActivity());
		// Any status other than SUCCESS shows the library's error dialog for that status and
		// reports false.
		if (status != ConnectionResult.SUCCESS) {
			GoogleApiAvailability.getInstance()
					.getErrorDialog(getActivity(), status, 1)
					.show();
			return false;
		}
		return true;
	}
}
