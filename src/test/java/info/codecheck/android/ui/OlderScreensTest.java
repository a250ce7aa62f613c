/*
 * Opens the older activities directly from their intents under Robolectric and checks what they
 * do: preferences written, permissions requested, intents started, and the requests and user state
 * the backend stub recorded. setUp clears the recorded requests, stores the terms as accepted and
 * starts analytics before each test. open builds an activity through its lifecycle and idles the
 * main looper, and logIn puts a password login on the SessionManager for tests that need a user.
 * The purchase tests hand products to the billing manager before opening a screen, then replay the
 * store's answer by calling onActivityResult through reflection.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import info.codecheck.android.AppTest;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.model.SubscriptionProduct;
import info.codecheck.android.model.SubscriptionProduct2;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.newsfeed.MainActivity;
import stubs.backend.BackendStub;
import stubs.backend.StubState;

/**
 * The older screens, each started from its intent as the host may start any declared activity,
 * against the backend stand-in.
 */
public class OlderScreensTest extends AppTest {
    /**
     * Both fields are set again in setUp for each test.
     */
    private CodecheckApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (CodecheckApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clearing makes the requestsTo counts start from zero in each test.
        backend.clearRequests();
        // The user has accepted the terms at the first start, which turns analytics on.
        prefs.edit().putBoolean("user_agreed", true).commit();
        // Called after the commit, so the agreement is already stored when analytics start.
        app.initAnalytics();
    }

    /** Starts the screen from its intent, as the system would; its calls block until answered. */
    private Activity open(Class<? extends Activity> screen) {
        // setup takes the activity through create, start and resume; idling afterwards runs any
        // work the screen posted while starting.
        Activity a = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private void logIn() {
        // A real login call to the backend with the test user's credentials; the hash is then set
        // on the singleton so screens see a logged-in user.
        LoginHash login = new CodecheckService(app.getSession()).loginWithPassword("test@example.com", "secret", null);
        SessionManager.getInstance().setLoginHash(login);
    }

    @Test
    public void theIntroPagesThroughAndCloses() throws Exception {
        // Set to true so the intro sees a first start; the intro must then clear the flag itself.
        prefs.edit().putBoolean("startFirstTime", true).commit();
        Activity intro = open(IntroActivity.class);
        assertFalse(prefs.getBoolean("startFirstTime", true));
        ViewPager pager = intro.findViewById(R.id.pager);
        // Page 2 is the profile page whose text is checked.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(pager).contains(app.getString(R.string.intro_page_profile)));
        intro.findViewById(R.id.intro_skip).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void howItWorksStepsToItsSecondPageAndThenToTheNewsFeed() throws Exception {
        Activity intro = open(HowItWorksEnterIntroActivity.class);
        ViewPager pager = intro.findViewById(R.id.pager);
        // The same button first moves the pager from page 0 to page 1, and on the last page
        // finishes and starts the feed.
        Button next = intro.findViewById(R.id.chooseProfileButton);
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(intro.isFinishing());
        next.performClick();
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationAsksForThePermissionOnlyWhenItIsMissingAndCloses() throws Exception {
        // When the permission is denied, the button must ask for fine location alone with request
        // code 99 and still finish.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity location = open(LocationActivity.class);
        location.findViewById(R.id.localizeButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(location).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals(99, request.requestCode);
        assertTrue(location.isFinishing());

        // When the permission is granted, no request is made at all, so the shadow records none.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location = open(LocationActivity.class);
        location.findViewById(R.id.localizeButton).performClick();
        assertNull(shadowOf(location).getLastRequestedPermission());
        assertTrue(location.isFinishing());
    }

    @Test
    public void theChosenProfileTypeIsStoredOnTheServer() throws Exception {
        // Logged in, so the profile type can be saved for that user.
        logIn();
        Activity chooser = open(PersonalizationIntroActivity.class);
        ((ViewPager) chooser.findViewById(R.id.pager)).setCurrentItem(2);
        chooser.findViewById(R.id.chooseProfileButton).performClick();
        // The stored profile is read only after the chooser has closed.
        CatalogTest.until("the chooser closes", chooser::isFinishing);
        JsonObject stored = backend.state().userByEmail("test@example.com").personalization;
        assertEquals("fit", stored.get("profileType").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void withoutALoginNoProfileTypeIsSentAndTheChooserStillCloses() throws Exception {
        app.getSession(); // the anonymous session that the app's start has made
        Activity chooser = open(PersonalizationIntroActivity.class);
        chooser.findViewById(R.id.chooseProfileButton).performClick();
        CatalogTest.until("the chooser closes", chooser::isFinishing);
        // With no login, nothing is sent to the profile path.
        assertEquals(0, requestsTo("rest/session/pers/profile"));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
    }

    private static void fillSignUp(Activity signUp, String email, String password) {
        ((EditText) signUp.findViewById(R.id.loginEmailField)).setText(email);
        ((EditText) signUp.findViewById(R.id.loginPasswordInput)).setText(password);
        // The sign-up button validates both fields before any request.
        signUp.findViewById(R.id.signupButton).performClick();
    }

    @Test
    public void aGoodAddressSignsUp() throws Exception {
        Activity signUp = open(SignUpActivity.class);
        // An eight-character password, which the form accepts.
        fillSignUp(signUp, "new.user@example.com", "secret12");
        CatalogTest.until("the sign-up closes", signUp::isFinishing);
        StubState.User created = backend.state().userByEmail("new.user@example.com");
        assertEquals("secret12", created.password);
        // Only checks that no request carries the password in its query string.
        for (BackendStub.Received r : backend.requests()) assertFalse(r.path, String.valueOf(r.query).contains("secret12"));
        // The new account is logged in, and not as an anonymous user.
        assertEquals("new.user@example.com", SessionManager.getInstance().getLoginHash().getEmail());
        assertFalse(SessionManager.getInstance().getLoginHash().isAnonymous());
    }

    @Test
    public void signUpRefusesABadAddressAShortPasswordAndATakenAddress() throws Exception {
        Activity signUp = open(SignUpActivity.class);
        EditText email = signUp.findViewById(R.id.loginEmailField);
        // Each bad input sets the error on its own field; "abc" is rejected as too short, and
        // neither case sends a request.
        fillSignUp(signUp, "not-an-address", "secret12");
        assertEquals(app.getString(R.string.input_error_email), email.getError().toString());
        fillSignUp(signUp, "someone@example.com", "abc");
        assertEquals(app.getString(R.string.input_error_password),
                ((EditText) signUp.findViewById(R.id.loginPasswordInput)).getError().toString());
        assertEquals(0, requestsTo("rest/signup"));
        assertFalse(signUp.isFinishing());

        fillSignUp(signUp, "test@example.com", "secret12");
        settle();
        assertEquals(1, requestsTo("rest/signup"));
        assertFalse(signUp.isFinishing());
        assertNull(SessionManager.getInstance().getLoginHash());
    }

    @Test
    public void socialLoginLogsInWithGoogle() throws Exception {
        Activity login = open(SocialLoginActivity.class);
        // Google Play services hands back the signed-in account with its ID token.
        Intent result = AccountTest.googleSignInResult("test@example.com");
        // onActivityResult is protected, so it is called through reflection with request code 9001
        // and the Google sign-in result built by AccountTest.
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(login, 9001, Activity.RESULT_OK, result);
        CatalogTest.until("the login closes", login::isFinishing);

        // Exactly one Google login request was sent, and the account from the result is logged in.
        assertEquals(1, requestsTo("rest/login/google"));
        assertTrue(app.isLoggedIn());
        assertEquals("test@example.com", SessionManager.getInstance().getLoginHash().getEmail());
        assertTrue(login.isFinishing());
    }

    @Test
    public void socialLoginSkipsToAnAnonymousLogin() throws Exception {
        Activity login = open(SocialLoginActivity.class);
        // Skipping sends one anonymous login, and the stored hash is anonymous.
        login.findViewById(R.id.skipText).performClick();
        CatalogTest.until("the login closes", login::isFinishing);
        assertEquals(1, requestsTo("rest/login/anonymous"));
        assertTrue(SessionManager.getInstance().getLoginHash().isAnonymous());
        assertTrue(login.isFinishing());
    }

    @Test
    public void theSurveyOfferwallShowsTheServersTextsAndOpensTheSurvey() throws Exception {
        logIn();
        Activity offerwall = open(SurveyOfferwallActivity.class);
        StubState.User user = backend.state().userByEmail("test@example.com");
        // The expected texts come from the backend's survey data for the user's locale, so the
        // test follows whatever that data holds.
        JsonObject texts = backend.state().data.getAsJsonObject("survey").getAsJsonObject("texts").getAsJsonObject(user.locale());
        assertEquals(texts.get("title").getAsString(), ((TextView) offerwall.findViewById(R.id.titleText)).getText().toString());
        assertEquals(texts.get("buttonText").getAsString(), ((Button) offerwall.findViewById(R.id.takeSurveyButton)).getText().toString());

        offerwall.findViewById(R.id.takeSurveyButton).performClick();
        settle();
        Intent survey = shadowOf(offerwall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        // The survey URL carries the user's id and locale as uid and lang.
        assertEquals("https://survey.scanner.example/offerwall?uid=" + user.id + "&lang=" + user.locale(), survey.getDataString());
        assertTrue(offerwall.isFinishing());
    }

    @Test
    public void theDietWarningSwitchesReachTheSession() throws Exception {
        // A plain Activity hosts the framework SettingsFragment through getFragmentManager;
        // commitNow attaches it at once so its view exists.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getView().findViewById(android.R.id.list);
        // rows: the diet category, then gluten, lactose, vegan, vegetarian
        shadowOf(list).performItemClick(3);
        // Clicking vegan at position 3 and gluten at position 1 turns both on, while lactose at
        // position 2 stays off.
        shadowOf(list).performItemClick(1);
        assertTrue(app.getSession().isVeganWarning());
        assertTrue(app.getSession().isGlutenWarning());
        assertFalse(app.getSession().isLactoseWarning());
        // The vegan switch is also stored under vegan_warning.
        assertTrue(prefs.getBoolean("vegan_warning", false));
    }

    @Test
    public void theSubscriptionPopupShowsTheStoresProductsAndStaysUnpaid() throws Exception {
        // The store answers the product query: a yearly plan with a two-week trial, a monthly one.
        app.getBillingManager().onProductsLoaded(Arrays.asList(
                new SubscriptionProduct("premium_yearly", 47.99, "47,99 €", "P1Y", "P2W"),
                new SubscriptionProduct("premium_monthly", 4.99, "4,99 €", "P1M", null)));
        Activity popup = open(SubscriptionPopupActivity.class);
        assertEquals("47,99 €", ((TextView) popup.findViewById(R.id.plan2_price)).getText().toString());
        assertEquals("1 Year", ((TextView) popup.findViewById(R.id.plan2_duration)).getText().toString());
        // 47.99 spread over 12 months is 3.999, shown as 4.00 per month; P2W is a two-week trial,
        // shown as 14 days.
        assertEquals("4.00/month+14 days free trial", ((TextView) popup.findViewById(R.id.discount2_price)).getText().toString());
        assertEquals("4,99 €", ((TextView) popup.findViewById(R.id.plan3_price)).getText().toString());
        assertEquals("1 Month", ((TextView) popup.findViewById(R.id.plan3_duration)).getText().toString());

        // Picks the yearly plan; the result replayed below has an empty intent, so no subscription
        // may follow.
        popup.findViewById(R.id.plan2_layout).performClick();
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(popup, 1, Activity.RESULT_OK, new Intent());
        assertFalse(SubscriptionManager.Companion.getInstance().isSubscribed());
        assertFalse(popup.isFinishing());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The store's result of a purchase comes back: nothing was bought, the screen stays open. */
    private static void assertStaysUnpaid(Activity paywall) throws Exception {
        // Replays request code 1 with RESULT_OK and an empty intent; the screen must neither mark
        // the user subscribed nor close.
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(paywall, 1, Activity.RESULT_OK, new Intent());
        assertFalse(SubscriptionManager.Companion.getInstance().isSubscribed());
        assertFalse(paywall.isFinishing());
    }

    @Test
    public void theAdFreeIntroShowsTheStoresPlansAndStaysUnpaid() throws Exception {
        // The store answers with the screen's two plans: yearly with a week's trial, and monthly.
        app.getBillingManager().onProductsLoaded(Arrays.asList(
                new SubscriptionProduct2("info.codecheck.addfree.yearly_2", "subs", 29.99, "29,99 €", "P1Y", "P1W"),
                new SubscriptionProduct2("info.codecheck.premium2", "subs", 3.99, "3,99 €", "P1M", null)));
        Activity intro = open(AdFreeIntroActivity.class);
        assertEquals("29,99 €", text(intro, R.id.price_yearly));
        assertEquals("Yearly", text(intro, R.id.duration_yearly));
        // 29.99 divided by 12 is 2.499, shown as 2.50; the P1W trial is shown as 7 days.
        assertEquals("/ 2.50 month", text(intro, R.id.price_discount_yearly));
        assertEquals("+7 days free trial", text(intro, R.id.trial_period));
        assertEquals("3,99 €", text(intro, R.id.price_monthly));
        assertEquals("Monthly", text(intro, R.id.duration_monthly));

        intro.findViewById(R.id.yearly_purchase).performClick();
        assertStaysUnpaid(intro);
    }

    @Test
    public void theNewSubscriptionPopupShowsTheStoresProductsAndStaysUnpaid() throws Exception {
        app.getBillingManager().onProductsLoaded(Arrays.asList(
                new SubscriptionProduct("premium_yearly", 35.99, "35,99 €", "P1Y", "P2W"),
                new SubscriptionProduct("premium_monthly", 3.99, "3,99 €", "P1M", null)));
        Activity popup = open(SubscriptionPopupActivityNew.class);
        assertEquals("35,99 €", text(popup, R.id.price_yearly));
        assertEquals("Yearly", text(popup, R.id.duration_yearly));
        // 35.99 divided by 12 is 2.999, shown as 3.00; the P2W trial is shown as 14 days.
        assertEquals("/ 3.00 month", text(popup, R.id.price_discount_yearly));
        assertEquals("+14 days free trial", text(popup, R.id.trial_period_yearly));
        assertEquals("3,99 €", text(popup, R.id.price_monthly));
        assertEquals("Monthly", text(popup, R.id.duration_monthly));
        popup.findViewById(R.id.termsOfUse).performClick();
        // The terms link opens the bottom sheet with the terms of use.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.bottom_sheet_term_of_use).getVisibility());

        popup.findViewById(R.id.monthly_purchase).performClick();
        assertStaysUnpaid(popup);
    }

    @Test
    public void offlineTheSubscriptionPopupOffersAReloadInsteadOfThePlans() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the default network inactive, the popup hides the purchase button and shows the
        // reload layout, even though products are loaded.
        shadowOf(cm).setDefaultNetworkActive(false);
        app.getBillingManager().onProductsLoaded(Arrays.asList(
                new SubscriptionProduct("premium_yearly", 35.99, "35,99 €", "P1Y", null)));
        Activity popup = open(SubscriptionPopupActivityNew.class);
        assertEquals(View.GONE, popup.findViewById(R.id.yearly_purchase).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.offline_btn_layout).getVisibility());

        // Once the network is back, reload shows the plans again with the loaded yearly price.
        shadowOf(cm).setDefaultNetworkActive(true);
        popup.findViewById(R.id.pro_subs_reload_btn).performClick();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.yearly_purchase).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.offline_btn_layout).getVisibility());
        assertEquals("35,99 €", text(popup, R.id.price_yearly));
    }
}
