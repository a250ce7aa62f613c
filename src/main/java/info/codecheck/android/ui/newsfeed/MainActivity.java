/*
 * Hosts the main news-feed screen. onCreate places a retained news fragment in the content area,
 * wires the bottom navigation tabs, starts consent handling and Google login, and may route on at
 * once to onboarding, the category list or the scanner. Incoming intents are read in onCreate,
 * onStart, onResume and onNewIntent: deeplink extras pick a tab, a news_id extra opens an article,
 * and a VIEW link to one of two hosts carries a Base64 JSON token for email-link login. Email-link
 * and Google logins run on AsyncTasks whose onPostExecute stores the LoginHash in SessionManager
 * before moving the user on. The Firebase installation token and ID are cached in default
 * SharedPreferences and requested only while missing.
 */
package info.codecheck.android.ui.newsfeed;

import login.GoogleLoginListener;
import login.LoginDialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.news.NewsOverviewFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;

import app.ui.LocaleHelper;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.json.JSONLoader;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.SelectedHomePageEnum;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.BaseActivityEx;
import info.codecheck.android.ui.BringToFront;
import info.codecheck.android.ui.CategoryActivity;
import info.codecheck.android.ui.FavoriteActivity;
import info.codecheck.android.ui.PersonalizationSettingsActivity;
import info.codecheck.android.ui.ScanActivity;
import info.codecheck.android.ui.StaticActivity;
import info.codecheck.android.ui.ValueChangeListener;
import info.codecheck.android.ui.article.NewsActivity;
import info.codecheck.android.ui.newlogin.LoginMethod;
import info.codecheck.android.ui.onboarding.OnboardingIntroActivity;
import info.codecheck.android.ui.product.ProductActivity;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.consent.impl.ConsentController;

import info.codecheck.android.model.SessionManager;

/**
 * onGoogleLoginRequested is the entry into Google sign-in. Its result comes back through
 * onActivityResult and is finished on a background task in handleGoogleSignInResult.
 */
public class MainActivity extends BaseActivityEx implements GoogleLoginListener{
    private static final String logTag = BaseActivity.class.getSimpleName();
    /**
     * Static, so it is shared across instances. addNewsFeedFragment replaces it on every onCreate,
     * and the news-feed tab skips its refresh while it is null.
     */
    public static NewsOverviewFragment newsFeedFragment = null;
    /**
     * Built from the application session in onCreate. The Google login task,
     * onGoogleLoginRequested's network check and loadRemoteSettings all use it; loadRemoteSettings
     * skips the fetch while it is null.
     */
    private CodecheckService loginApi;
    /**
     * The language captured in onCreate. onResume compares it with the current language and
     * recreates the activity when they differ.
     */
    String startupLocale;
    /**
     * Null until the first onResume. After that it is reset only when a subscription check runs,
     * so elapsed time is measured from the last check rather than the last resume.
     */
    private Date lastResumeTime;
    /**
     * Read from the "startFirstTime" preference, which defaults to true. It is forced to false
     * when an email-login link is handled, so the delayed onboarding launch is not scheduled for
     * that start.
     */
    public boolean showOnboarding;
    private SharedPreferences prefs;
    private LoginDialog loginDialog;
    private BottomNavigationView bottomNav;
    /**
     * Started in onCreate, refreshed in onResume and its view disposed in onDestroy, so it follows
     * this activity's lifecycle.
     */
    private ConsentController lifecycleHelper = new ConsentController();
    private String pendingScreen = "";
    private boolean fromDeeplinkMoreProfile;


    /**
     * Reopens the screen that matches the login source string kept by the application object,
     * usually passing "logged_in" as true. It runs after a successful email-link login via
     * runPendingNavigation. A source that matches no case does nothing and leaves the user on the
     * news feed. "Settings" and "Newsfeed" only refresh the profile tab icon.
     */
    private void navigateToSavedScreen() {
        switch (codecheckApp.getLoginSource()) {
            case "Profile":
                Intent profileIntent = new Intent(getActivity(), PersonalizationSettingsActivity.class);
                profileIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(profileIntent);
                overridePendingTransition(R.animator.no_change, R.animator.no_change);
                break;
            case "Settings":
            case "Newsfeed":
                setupProfileIcon();

                break;
            case "Scanner":
                Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                intent.putExtra("is_ocr_flow", codecheckApp.isOcrFlow());
                intent.putExtra("logged_in", true);
                startActivity(intent);
                break;
            // handleProductId finishes this activity whenever the stored id is positive.
            case "Product_Page":
                handleProductId(codecheckApp.getLoginProductId());
                break;
            case "Favourites":
                Intent favoritesintent = new Intent(getActivity(), FavoriteActivity.class);
                favoritesintent.putExtra("logged_in", true);
                startActivity(favoritesintent);
                break;
            // openCategory does nothing for ids of zero or below.
            case "Category":
                openCategory(codecheckApp.getLoginCategoryId());
                break;
            case "How_it_works":
                Intent StaticPage = new Intent(getActivity(), StaticActivity.class);
                StaticPage.putExtra("logged_in", true);
                StaticPage.putExtra("row", 40);
                startActivity(StaticPage);
                break;
        }
    }

    private void setupProfileIcon() {
        setupTabProfileIcon(bottomNav);
    }

    /**
     * Builds a Category with only its id set and asks CategoryActivity to return to the main
     * screen on back. It then finishes this activity, which is why that flag is needed. Ids of
     * zero or below leave the user here with no navigation.
     */
    private void openCategory(long id){
        if (id > 0) {
            Category category = new Category();
            category.id = id;
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("category", category);
            intent.putExtra("shouldOpenMainActivityOnBack", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Repeats onCreate's link handling for intents that reach an already running instance;
     * onNewIntent calls it after setIntent. Clearing the data afterwards makes later passes return
     * at the null-data check, so one link triggers only one login request.
     */
    private void handleViewIntent() {
        Intent localIntent = getIntent();
        if (localIntent == null) return;

        if (!Intent.ACTION_VIEW.equals(localIntent.getAction())) return;

        if (localIntent.getData() == null) return;

        String host = localIntent.getData().getHost();
        // The encoded scheme-specific part keeps the authority and path with their escapes intact.
        // handleEmailLinkToken searches that text for the "token/" marker.
        String dataString = localIntent.getData().getEncodedSchemeSpecificPart();
        localIntent.getData().getPath();
        if ("emaillogin".equals(host) || "www.codecheck.info".equals(host)) {
            showOnboarding = false;
            handleEmailLinkToken(dataString);
            localIntent.setData(null);
        }
    }

    /**
     * The extra is read as a String and parsed as a decimal long, so "123" opens article 123. The
     * intent is cleared even when the id is zero or below and nothing opens. getIntent() then
     * returns null, which is why the later lifecycle methods check for null.
     */
    private void handleNewsIntent() {
        Intent localIntent = getIntent();
        if (localIntent != null) {
            Bundle arguments = localIntent.getExtras();
            if (arguments != null) {
                Object newsObj = arguments.get("news_id");
                if (newsObj != null) {
                    long articleId = Long.parseLong((String) newsObj);
                    openNewsItem(articleId);

                    //Clear the intent so the news item is not opened again
                    this.setIntent(null);
                }
            }
        }
    }

    /**
     * NewsActivity gets a placeholder item that carries only the real id, empty texts and the
     * current date.
     */
    private void openNewsItem(long articleId) {
        if (articleId > 0) {
            Intent newsIntent = new Intent(this, NewsActivity.class);
            NewsItem item = new NewsItem();
            item.title = "";
            item.headline = "";
            item.id = articleId;
            item.date = new Date();
            //Close current main activity and put our news instead
            newsIntent.putExtra("news-item", item);
            startActivity(newsIntent);
            finish();
        }
    }

    /**
     * Takes the text after the last "token/", Base64-decodes it as UTF-8 and parses it as JSON
     * with "email" and "token" fields. When the marker is absent, lastIndexOf returns -1 and the
     * substring starts at index 5. Any exception thrown while decoding or parsing is caught and
     * logged, and no validation request is sent.
     */
    private void handleEmailLinkToken(String dataString) {
        if (dataString == null || dataString.isEmpty()) {
            return;
        }

        try {
            String lastPart = dataString.substring(dataString.lastIndexOf("token/") + 6);
            Log.e("Email address is ", BaseActivity.codecheckApp.getUserEmailAddress());
            byte[] valueDecoded = Base64.decode(lastPart, Base64.DEFAULT);
            String dataBase64 = new String(valueDecoded, StandardCharsets.UTF_8);

            JSONObject jsonObject = JSONLoader.parseObjectText(dataBase64);

            String email = jsonObject.getString("email");
            String token = jsonObject.getString("token");

            Log.e("Decoded email is ", email);
            // An anonymous current user sends its own email as the third argument; every other
            // case sends an empty string.
            if(SessionManager.getInstance().getUser()!= null) {
                if (SessionManager.getInstance().getUser().isAnonymous()) {
                    String  anonymousEmail = SessionManager.getInstance().getUser().getEmail();
                    validateEmailLink(token, email, anonymousEmail);
                } else {
                    validateEmailLink(token, email,"");
                }
            }
            else {
                validateEmailLink(token, email,"");
            }

        }catch (Exception error)
        {
            Log.e("Codecheck", "Failed while extracting email and token from deeplink "+error.getMessage());
        }
    }


    /**
     * Runs on the thread-pool executor, so it does not wait behind tasks queued on AsyncTask's
     * serial executor. The array order (token, email, anonymousEmail) must match params[0..2] in
     * validateToken.
     */
    private void validateEmailLink(String token, String email, String anonymousEmail) {
        new EmailLinkLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{token, email, anonymousEmail});
    }

    /**
     * Raw AsyncTask. doInBackground runs validateToken off the main thread, and onPostExecute
     * handles the result on the main thread. As a non-static inner class it keeps a reference to
     * this activity for runPendingNavigation.
     */
    private class EmailLinkLoginTask extends AsyncTask {

        protected LoginHash validateToken(String... params) {
            //new client synchronously
            CodecheckService service = new CodecheckService(codecheckApp.getSession());
            try {

                LoginHash hash = service.validateEmailLinkToken(params[0],params[1],params[2]);
                return hash;
            } catch (ServiceException e) {
                Log.e("AuthTokenValidationTask", e.getMessage());
                // The error dialog appears only when the network is up and a current activity
                // exists, so an offline failure is only logged. It is posted with runOnUiThread
                // because this code runs on a worker thread.
                if (service.isNetworkAvailable() && BaseActivity.getCurrentActivity() != null) {
                    BaseActivity.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(BaseActivity.getCurrentActivity())
                                    .setMessage(BaseActivity.getCurrentActivity().getString(R.string.email_link_not_valid))
                                    .setNegativeButton(R.string.close_button, null)
                                    .create()
                                    .show();
                            if(BaseActivity.codecheckApp != null) {
                                HashMap params = BaseActivity.codecheckApp.getConnectionParams();
                                BaseActivity.codecheckApp.logEventWithMapAndConnection("email_link_not_confirmed", params);
                            }
                        }
                    });
                }

                // A null result makes handleLoginResult only log.
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return validateToken((String[])objects);
        }

        @Override
        protected void onPostExecute(Object object)
        {
            handleLoginResult((LoginHash)object);
        }

        /**
         * On success it stores the hash, marks the user as a non-anonymous, non-social email login
         * and logs the event. It passes the login source as both screen_name and login_source,
         * then navigates to the saved screen. A null hash changes no state.
         */
        protected void handleLoginResult(LoginHash hash) {
            if (hash != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                sessionManager.setLoginHash(hash);
                if(codecheckApp != null) {
                    codecheckApp.resetEmailOnTheWayFlags(hash);
                    codecheckApp.setAnonymousUser(false);
                    codecheckApp.setSocialLogin(false);
                    codecheckApp.setEmailLogin(true);
                    codecheckApp.setLoginMethod(LoginMethod.EMAIL);
                    codecheckApp.logConnectionEventWithThreeParams("Login_method","screen_name", codecheckApp.getLoginSource(), "login_method", codecheckApp.getLoginMethod(), "login_source", codecheckApp.getLoginSource() );
                }
                runPendingNavigation(MainActivity.this);
            }else {
                Log.e("LoginHash","login hash null");
            }
        }
    }

    /**
     * Every selection returns true so the tapped tab is shown as selected. The news-feed tab only
     * refreshes the already hosted fragment when it is stale, while the other tabs open separate
     * screens. onCreate calls this before onResume needs bottomNav.
     */
    private void setupBottomNavigation() {
        bottomNav = findViewById(R.id.navi_tabs);
        changeScanNavigationItem(bottomNav);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_newsfeed:
                        if (newsFeedFragment != null)
                            newsFeedFragment.refreshIfStale();
                        break;
                    case R.id.navigation_category:
                        openRootCategoryActivity();
                        break;
                    case R.id.navigation_scan:
                        openScanActivity();
                        break;
                    case R.id.navigation_menu:
                        BaseActivity.codecheckApp.logConnectionEvent("more_view");
                        openMoreActivity();
                        break;
                    case R.id.navigation_profile:
                        openProfileOrLogin("navi");
                        break;
                }
                return true;
            }
        });
    }

    /**
     * replace swaps out any fragment already in the container. setRetainInstance(true) keeps the
     * fragment instance across configuration changes.
     */
    private void addNewsFeedFragment() {
        //Place the news feed fragment in the content area of this activity.
        newsFeedFragment = new NewsOverviewFragment();
        newsFeedFragment.setRetainInstance(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container_frame_layout, newsFeedFragment)
                .commit();
    }

    /**
     * Acts only for ad-free users and reads "start_activity" (default 0) into
     * SelectedHomePageEnum. Categories opens the root category screen. Scanner opens the scanner
     * unless the intent came from the static screen or the session was just personalized; in that
     * case it opens categories and clears the flag, so the next start goes to the scanner. Any
     * other value stays on the news feed.
     */
    private void openStartPage() {
        if (isAddfree()) {
            SelectedHomePageEnum shpe = SelectedHomePageEnum.fromValue(codecheckApp.getPreferences().getInt("start_activity", 0));
            if(shpe == SelectedHomePageEnum.Categories){
                openRootCategoryActivity();
            } else if(shpe == SelectedHomePageEnum.Scanner){
                if (!getIntent().hasExtra("from_static_activity") && !CodecheckService.sessionPersonalized) {
                    openScanActivity();
                } else {
                    openRootCategoryActivity();
                    CodecheckService.sessionPersonalized = false;
                }
            }
        }
    }

    /**
     * Static accessors that let the anonymous and inner task classes reach the activity's login
     * client and saved-screen navigation.
     */
    static CodecheckService getLoginApi(MainActivity activity) {
        return activity.loginApi;
    }

    static void runPendingNavigation(MainActivity activity) {
        activity.navigateToSavedScreen();
    }

    /**
     * AsyncTask.execute runs the fetch on AsyncTask's serial background executor. The CO2 flag
     * reaches the listener, and a ServiceException is only logged.
     */
    private void loadRemoteSettings(ValueChangeListener listener) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if(loginApi != null)
                        loginApi.fetchCo2Enabled(getCodecheckApp(), listener);
                }catch (ServiceException error){
                    Log.e("Codecheck", error.getMessage());
                }
            }
        });
    }

    /**
     * One-shot flag: the snackbar shows once, and the flag is written back as false so later
     * resumes stay silent. It is attached to the content view of BaseActivity.currentActivity.
     */
    private void showAccountDeletedMessage() {
        if(prefs.getBoolean("ACOUNT_DELETED_USER", false)) {
            Snackbar.make(BaseActivity.currentActivity.findViewById(android.R.id.content), getString(R.string.profile_delete_acount_deletion), Snackbar.LENGTH_LONG).show();
            prefs.edit().putBoolean("ACOUNT_DELETED_USER", false).apply();
        }
    }

    private void applySlideOutTransition() {
        overridePendingTransition(R.animator.no_change, R.anim.slide_out_right);
    }

    /**
     * When Play Services is not SUCCESS, it shows the library's error dialog (request code 1) and
     * returns false. Google login and the rate-app deeplink both depend on this.
     */
    private boolean checkPlayServices() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), result, 1).show();
            return false;
        }
        return true;
    }


    /**
     * The task must already be complete (see onActivityResult). The hash is handled in
     * onPostExecute once fetchLoginHash returns. The hash is stored in SessionManager and the
     * app even when it is null, replacing any earlier one.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled. The outer catch
            // logs the status code and shows the login problem dialog.
            GoogleSignInAccount acct = (GoogleSignInAccount) task.getResult(ApiException.class);
            AsyncTask loginTaskWithHash = new AsyncTask() {
                protected LoginHash loginWithToken(String... params) {
                    try {
                        // The Google ID token arrives as params[0]. A ServiceException turns into
                        // a null result, which onPostExecute reports as a login problem.
                        LoginHash hash = getLoginApi(MainActivity.this).fetchLoginHash(params[0]);
                        return hash;
                    } catch (ServiceException e) {
                        e.getMessage();
                        return null;
                    }
                }
                @Override
                protected Object doInBackground(Object[] objects){
                    return loginWithToken((String[])objects);
                }
                @Override
                protected void onPostExecute(Object result) {
                    try {
                        LoginHash hash = (LoginHash) result;
                        SessionManager sessionManager = SessionManager.getInstance();
                        sessionManager.setLoginHash(hash);
                        codecheckApp.resetEmailOnTheWayFlags(hash);
                        if (hash != null) {
                            // Only a non-null hash saves the Google login data and opens profile
                            // settings, brought to front, with a slide-out transition.
                            saveGoogleLoginSuccessParameter(acct, hash);
                            pendingScreen = "Newsfeed";
                            codecheckApp.logConnectionEventWithThreeParams("Login_method", "screen_name", "Newsfeed", "login_method", codecheckApp.getLoginMethod(),"login_source", codecheckApp.getLoginSource());
                            Intent profileIntent = new Intent(getActivity(), PersonalizationSettingsActivity.class);
                            profileIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(profileIntent);
                            applySlideOutTransition();
                        } else {
                            loginProblemDialog();
                        }

                    } catch (ServiceException error) {
                        loginProblemDialog();
                    }
                }
            };

            // The account's ID token is the only parameter. The thread pool keeps this task from
            // waiting on the serial executor.
            loginTaskWithHash.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{acct.getIdToken()});

        } catch (ApiException e) {
            Log.w(logTag, "signInResult:failed code=" + e.getStatusCode());
            loginProblemDialog();
        }
    }

    /**
     * Marks the first menu item (the news feed) as checked, as onResume does.
     */
    public void selectHomeTab()
    {
        bottomNav.getMenu().getItem(0).setChecked(true);
    }

    /**
     * A logged-in user goes straight to profile settings with no animation. Otherwise a
     * LoginDialog opens with "Profile", one of the values navigateToSavedScreen switches on, plus
     * the caller's location ("navi", "deeplink" or "hiw"). The dialog is kept so onPause can
     * dismiss it.
     */
    protected void openProfileOrLogin(String location){
        if(codecheckApp.isLoggedIn()) {
            Intent intent = new Intent(getActivity(), PersonalizationSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.animator.no_change, R.animator.no_change);
        }
        else {
            FragmentManager fm = getSupportFragmentManager();
            loginDialog = new LoginDialog(getActivity(),"Profile", location);
            loginDialog.show(fm, getActivity().getResources().getString(R.string.more_app_login));
        }
    }

    /**
     * Sends a placeholder Product that carries only the id, in a new task with CLEAR_TOP. Only 0
     * is rejected here; handleProductId already filters out ids of zero or below.
     */
    public void openProduct(long productId) {
        if (productId == 0) {
            return;
        }

        Product product = new Product();
        product.name = "";
        product.subtitle = "";
        product.id = productId;
        Intent intent = new Intent(MainActivity.this, ProductActivity.class);
        intent.putExtra("product", product);
        intent.putExtra("logged_in", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * On success it stores the Firebase installations auth token under "fbToken". On failure it
     * prints the message and stores nothing, so the next registerFirebaseIds call requests it
     * again.
     */
    private static void saveFcmToken(SharedPreferences prefs, Task task) {
        if (task.isSuccessful()) {
            String token = ((InstallationTokenResult) task.getResult()).getToken();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("fbToken", token);
            edit.apply();
        } else {
            //Handle the case where fetching the token failed
            Exception exception = task.getException();
            if (exception != null) {
                System.out.println("Error fetching token: " + exception.getMessage());
            }
        }
    }

    /**
     * Passes the first-start flag on as "startFirstTime" and slides the onboarding screen up over
     * this one.
     */
    protected void openOnboarding(boolean showOnboarding) {
        Intent onboardingIntent = new Intent(MainActivity.this, OnboardingIntroActivity.class);
        onboardingIntent.putExtra("startFirstTime", showOnboarding);
        startActivity(onboardingIntent);
        overridePendingTransition(R.animator.slide_in_up, R.animator.no_change);
    }

    /**
     * The saved locale is applied to the base context before the ViewPump wrapper, so resources
     * resolve in the saved language before any view is inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // apply language change
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.applySavedLocale(newBase)));
    }

    /**
     * Play Services is checked first, so its dialog can appear even when offline. With both
     * network and services, any earlier Google session is signed out and then sign-in starts.
     * Missing services show the login problem dialog; otherwise the no-internet dialog appears.
     */
    @Override
    public void onGoogleLoginRequested() {
        boolean playServicesAvailable = checkPlayServices();
        if (loginApi.isNetworkAvailable() && playServicesAvailable) {
            logoutGoogle();
            googleSignIn();
        } else if (!playServicesAvailable) {
            loginProblemDialog();
        } else {
            noInternetConnectionDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultInfo = "onActivityResult:" + requestCode + ":" + resultCode + ":" + data;

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == 9001) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    /**
     * Closes this activity directly instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * A VIEW intent without data returns early at the data check. Onboarding, openStartPage, the
     * subscription ID upload and Firebase registration are then skipped for that creation.
     * addNewsFeedFragment and setupBottomNavigation must run here because onResume uses bottomNav
     * without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lifecycleHelper.start(this);
        this.startupLocale = LocaleHelper.getLanguage2(getActivity().getApplicationContext());
        if(getIntent()!= null && getIntent().hasExtra("from_deeplink_more_profile")) {
            fromDeeplinkMoreProfile = getIntent().getBooleanExtra("from_deeplink_more_profile", false);
        }
        loginApi = new CodecheckService(codecheckApp.getSession());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initializeGoogleLogin();
        addNewsFeedFragment();
        setupBottomNavigation();
        setupCommonElements();

        showOnboarding = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("startFirstTime", true);

        Intent localIntent = getIntent();
        if (Intent.ACTION_VIEW.equals(localIntent.getAction())) {
            if (localIntent.getData() == null) return;

            String host = localIntent.getData().getHost();
            String dataString = localIntent.getData().getEncodedSchemeSpecificPart();
            localIntent.getData().getPath();
            if ("emaillogin".equals(host) || "www.codecheck.info".equals(host)) {
                showOnboarding = false;
                handleEmailLinkToken(dataString);
                localIntent.setData(null);
            }
        }
        if(showOnboarding) {
            // Launched 500 ms later on the main looper. The runnable reads showOnboarding when it
            // runs, not when it is posted.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    openOnboarding(showOnboarding);
                }
            }, 500);



        }

        // Runs even when onboarding is scheduled, so a start-page screen can open before the
        // delayed onboarding.
        openStartPage();

        // The Firebase app instance ID is sent only while the remote-config purchase flag is
        // active.
        if(BaseActivity.codecheckApp.isRemoteConfigPurchaselyActive()) {
            SubscriptionManager.Companion.getInstance().sendFirebaseAppInstanceId(getApplicationContext());
        }
        registerFirebaseIds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with lifecycleHelper.start in onCreate.
        lifecycleHelper.getConsentView().dispose();
    }



    /**
     * Intents with the "OPEN_HOME" action return before setIntent, so the previous intent stays
     * current. Tabs 1 to 4 open categories, scanner, profile or login, and more. Removing
     * "tabCurrentItem" before setIntent makes onResume's deeplink switch fall to its default case
     * and not open the tab twice.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) return;

        if(getIntent()!= null && getIntent().hasExtra("from_deeplink_more_profile")) {
            fromDeeplinkMoreProfile = getIntent().getBooleanExtra("from_deeplink_more_profile", false);
        }

        if ("OPEN_HOME".equals(intent.getAction())) {
            return;
        }

        if (intent.hasExtra("tabCurrentItem")) {
            int tabItem = intent.getIntExtra("tabCurrentItem", 0);
            switch (tabItem) {
                case 1: openRootCategoryActivity(); break;
                case 2: openScanActivity(); break;
                case 3: openProfileOrLogin("deeplink"); break;
                case 4: openMoreActivity(); break;
                default: break;
            }
            intent.removeExtra("tabCurrentItem");
        }

        setIntent(intent);
        handleNewsIntent();
        handleViewIntent();
    }

    /**
     * Dismissing the dialog on pause keeps it from staying up when the user leaves the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
    }

    /**
     * Subscriptions are rechecked only after more than one whole minute: 119 s gives diffMinutes 1
     * and no check, while 120 s gives 2 and a check. A RuntimeException from super.onResume, the
     * consent refresh or the check is caught and logged.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            lifecycleHelper.getConsentView().refresh();
            // Calculate time since last resume
            if(this.lastResumeTime == null) {
                lastResumeTime = new Date();
            } else {
                Calendar calendar1 = Calendar.getInstance();
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTime(lastResumeTime);

                long milliseconds1 = calendar1.getTimeInMillis();
                long milliseconds2 = calendar2.getTimeInMillis();
                long diff = milliseconds1 - milliseconds2;
                long diffMinutes = diff / (60 * 1000);

                if(diffMinutes > 1) {
                    SubscriptionManager.Companion.getInstance().checkUserSubscriptions();
                    lastResumeTime = new Date();
                }
            }
        } catch (RuntimeException e) {
            Log.e(logTag, e.getLocalizedMessage());
        }

        showAccountDeletedMessage();

        // recreate reruns onCreate, and through attachBaseContext it loads resources in the new
        // language.
        if (!LocaleHelper.getLanguage2(getApplicationContext()).equals(startupLocale)) {
            //A different locale was set than at our startup.
            recreate();
        }

        if(getIntent()!= null && getIntent().hasExtra("from_deeplink_more_profile")) {
            fromDeeplinkMoreProfile = getIntent().getBooleanExtra("from_deeplink_more_profile", false);
        }

        // reset the last check time
        codecheckApp.lastCheckTime = 0;

        Intent intent = getIntent();
        if (intent != null) {
            boolean fromDeeplink = intent.getBooleanExtra("from_deeplink", false);
            boolean fromDeeplinkRateApp = intent.getBooleanExtra("from_deeplink_rate_app", false);
            // With the rate-app extra and Play Services present, the store rating opens and this
            // activity finishes. The tab switch below still runs afterwards. tabItem stays 0, the
            // default case, when no tab extra is present.
            if (fromDeeplink) {
                if (fromDeeplinkRateApp && checkPlayServices() && codecheckApp != null) {
                    codecheckApp.openAppStoreRating(getActivity());
                    finish();
                }


                int tabItem = 0;
                if (intent.hasExtra("tabCurrentItem")) {
                    tabItem = intent.getIntExtra("tabCurrentItem", 0);
                }

                switch (tabItem) {
                    case 1: openRootCategoryActivity(); break;
                    case 2: openScanActivity(); break;
                    case 3: openProfileOrLogin("deeplink"); break;
                    case 4: openMoreActivity(); break;
                    default: break;
                }



                intent.removeExtra("tabCurrentItem");
            } else if (getIntent().hasExtra("from_static_activity")) {
                if (intent.hasExtra("tabCurrentItem")) {
                    int tabItem = intent.getIntExtra("tabCurrentItem", 0);
                    switch (tabItem) {
                        case 1: openRootCategoryActivity(); break;
                        case 2: openScanActivity(); break;
                        case 3: openProfileOrLogin("hiw"); break;
                        case 4: openMoreActivity(); break;
                        default: break;
                    }
                }



                intent.removeExtra("tabCurrentItem");
            }
        }

        // Refreshes the profile icon and checks the first tab on every resume.
        setupTabProfileIcon(bottomNav);
        bottomNav.getMenu().getItem(0).setChecked(true);
    }

    @Override
    protected void onStart() {
        // The background flag is cleared before the session update, so only the first start after
        // returning from background updates session state.
        super.onStart();
        if (CodecheckApplication.appInBackground) {
            CodecheckApplication.appInBackground = false;
            codecheckApp.updateSessionState();
        }
        toggleFullscreenWebView(true);

        // May clear the intent before onResume reads it.
        handleNewsIntent();

        PreferenceManager.getDefaultSharedPreferences(this);

        displayReviewIfNeeded();

        // The CO2 feature flag is refetched on every start and stored on the application object.
        loadRemoteSettings(new ValueChangeListener() {
            @Override
            public void onValueChanged(boolean active) {
                if (codecheckApp != null) {
                    codecheckApp.setCo2FeatureActive(active);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Starts BringToFront in a new task from the base context, with a slide-out-down transition.
     */
    protected void bringAppToFront(){
        Intent i = new Intent(getBaseContext(), BringToFront.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseContext().startActivity(i);
        overridePendingTransition(R.animator.slide_out_down, R.animator.no_change);
    }

    @Override
    public CCFirebaseAnalitycs.CodecheckAppScreen screenName()
    {
        return CCFirebaseAnalitycs.CodecheckAppScreen.newsfeed;
    }

    /**
     * Compares the product id with lastCheckTime. A different value resets it and opens the
     * product. An equal value records a timestamp for that id, resets it and brings the app to
     * front. Either way this activity finishes and the method returns true; ids of zero or below
     * return false and change nothing.
     */
    public boolean handleProductId(long productId){
        if (productId > 0) {
            if (productId != codecheckApp.lastCheckTime) {
                codecheckApp.lastCheckTime = 0;
                openProduct(productId);
            } else {
                codecheckApp.recordTimestamp(productId);
                codecheckApp.lastCheckTime = 0;
                bringAppToFront();
            }

            finish();
            return true;
        }
        return false;
    }

    /**
     * Each Firebase value is requested only when its preference is null or empty; the token is
     * requested with forceRefresh true. Both calls are asynchronous, and the results are written
     * with apply in their completion callbacks.
     */
    public void registerFirebaseIds(){
        String instalationID;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String token = prefs.getString("fbToken", null);
        if (token == null || token.isEmpty()) {
            FirebaseInstallations.getInstance().getToken(true)
                    .addOnCompleteListener(task ->  saveFcmToken(prefs, task));
        }

        instalationID = prefs.getString("fbInstalationID", null);
        if (instalationID == null || instalationID.isEmpty()) {
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override

                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        String installationInfo = "Installation ID: " + task.getResult();
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("fbInstalationID", task.getResult());
                        edit.apply();
                    } else {
                        Log.e("Installations", "Unable to get Installation ID");
                    }
                }
            });
        }
    }


}
