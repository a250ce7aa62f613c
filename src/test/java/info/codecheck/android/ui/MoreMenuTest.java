/*
 * Drives the app's More menu under Robolectric and checks what each of its rows starts or stores.
 * Each test reaches the menu through the feed's bottom bar with more(), taps rows by their adapter
 * row id with tapRow, and reads the intents the taps record. freshStart drops the SessionManager
 * singleton and the personalization flag, and stores the terms as accepted and the first start as
 * done, so every test begins from a new anonymous session. unpaid clears the subscription flag
 * after each test. withRemoteFlag stores a Remote Config flag and then builds a new More screen,
 * so the screen reads the changed value.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import info.codecheck.android.AppTest;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.newsfeed.MainActivity;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import app.ui.LocaleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The More menu and the screens its rows open, from the bottom bar, against the backend stand-in. */
@Config(shadows = PlayServicesPresent.class)
public class MoreMenuTest extends AppTest {
    /**
     * Default preferences of the Robolectric application; freshStart and withRemoteFlag write the
     * flags the app reads here.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Cast to the app's own class, so tests can reach the scanner settings and configLoader.
     */
    static CodecheckApplication app() {
        return (CodecheckApplication) RuntimeEnvironment.getApplication();
    }

    @Before
    public void freshStart() throws Exception {
        // Clears the private static singleton through reflection, so a session left by an earlier
        // test is not handed back by SessionManager.getInstance.
        Field f = SessionManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // A static flag, so it would otherwise carry over from whichever test set it.
        CodecheckService.sessionPersonalized = false;
        // commit writes synchronously, so both values are stored before the test starts its first
        // activity.
        prefs().edit().putBoolean("user_agreed", true).putBoolean("startFirstTime", false).commit();
    }

    /** Paid is set by a test only; the next test starts unpaid again. */
    @After
    public void unpaid() throws Exception {
        // hasSubscription is a private field on the instance reached through the Kotlin Companion;
        // markSubscribed in adFreeSettingsForSubscribers would otherwise leave the later tests
        // paid.
        Field f = SubscriptionManager.class.getDeclaredField("hasSubscription");
        f.setAccessible(true);
        f.set(SubscriptionManager.Companion.getInstance(), false);
    }

    /** The More screen as the feed's bottom bar opens it. */
    static Activity more() throws Exception {
        // Starts the feed from the launcher intent, clicks its bottom bar menu button, and returns
        // the activity that the click started.
        Activity main = launch(launcherIntent());
        main.findViewById(R.id.navigation_menu).performClick();
        return next(main);
    }

    /** Taps the menu row with the id; returns what it started. */
    static Intent tapRow(Activity more, int id) {
        // Finds the row by its id, not by its position, so rows that flags add or remove do not
        // shift the test.
        RecyclerView list = more.findViewById(R.id.recycler_view);
        MoreAdapter adapter = (MoreAdapter) list.getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            if (adapter.getRowId(p) != id) continue;
            // Scrolling and then idling lets the list lay out and bind the row;
            // findViewHolderForAdapterPosition gives null for a row that has no view.
            list.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(p).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next recorded intent off the shadow's queue, so each tap's intent is read
            // before the next tap.
            return shadowOf(more).getNextStartedActivity();
        }
        // Reached when no row has the id, for example when a flag has hidden that row.
        throw new AssertionError("no row " + id);
    }

    /**
     * Class name of the intent's explicit component; an intent without a component throws here.
     */
    static String target(Intent i) {
        return i.getComponent().getClassName();
    }

    /** Each row opens its screen; the header shows that nobody is logged in. */
    @Test
    public void rowsOpenTheirScreens() throws Exception {
        Activity more = more();
        // The header's anonymous text confirms that freshStart left nobody logged in.
        assertTrue(texts(more.getWindow().getDecorView()).contains(more.getString(R.string.personalization_settings_anonymous)));
        // Row ids checked here are 20 for the paywall, 50 for account settings, 70 for legal and
        // 80 for help; 40 and 60 open web pages below.
        assertEquals("info.codecheck.android.monetization.PaywallPurchasley", target(tapRow(more, 20)));
        assertEquals(AccountSettings.class.getName(), target(tapRow(more, 50)));
        assertEquals(LegalActivity.class.getName(), target(tapRow(more, 70)));
        assertEquals(HelpAndSupportActivity.class.getName(), target(tapRow(more, 80)));
        // Collects the loaded URLs: two row pages plus three legal pages must give 5 entries, so
        // two screens that load the same URL make the set smaller.
        Set<String> pages = new HashSet<>();
        for (int row : new int[] {40, 60}) {
            Intent page = tapRow(more, row);
            // The page screen gets its row id as the "row" extra; the default of 0 never equals 40
            // or 60, so a missing extra fails.
            assertEquals(row, page.getIntExtra("row", 0));
            pages.add(shownUrl(launch(page)));
        }
        // Launched directly, because tapRow only records the intent for row 70 without starting
        // the screen.
        Activity legal = launch(new Intent(more, LegalActivity.class));
        for (int id : new int[] {R.id.credits, R.id.termsOfUse, R.id.privacy_policy}) {
            legal.findViewById(id).performClick();
            pages.add(shownUrl(launch(shadowOf(legal).getNextStartedActivity())));
        }
        assertEquals("each page shows its own content", 5, pages.size());
        // Privacy settings open the consent message again; its OK closes it.
        legal.findViewById(R.id.privacyPolicySettings).performClick();
        // Lets the posted dialog appear before the window's texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(legal.getWindow().getDecorView()).contains("GDPR consent"));
        CatalogTest.tap(legal, legal.getString(android.R.string.ok));
        assertFalse(texts(legal.getWindow().getDecorView()).contains("GDPR consent"));
    }

    static String shownUrl(Activity page) {
        // Reads the URL the WebView last loaded through its shadow; a page that loaded nothing
        // gives null and fails on startsWith instead of joining the set.
        String url = shadowOf((WebView) page.findViewById(R.id.static_web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://"));
        return url;
    }

    /** Share, the social pages and rate send the intents the code builds. */
    @Test
    public void shareFollowAndRate() throws Exception {
        // Makes https VIEW intents resolve in the test's package manager, so the social rows and
        // the rate row have a browser to open.
        browserInstalled();
        Activity more = more();
        // Row 100 starts a chooser, and the SEND intent it wraps is read from EXTRA_INTENT.
        Intent share = tapRow(more, 100);
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(more.getString(R.string.invite_link_dach)));
        // Row 110 opens the Facebook page, row 130 an instagram-scheme link and row 120 the Play
        // Store details page.
        assertEquals("https://www.facebook.com/example.page/", tapRow(more, 110).getDataString());
        assertEquals("instagram", tapRow(more, 130).getData().getScheme());
        Intent rate = tapRow(more, 120);
        assertTrue(rate.getDataString().startsWith("https://play.google.com/store/apps/details"));

        // With the rating flag stored as false, the rebuilt screen must not show row 120 at any
        // position.
        RecyclerView list = withRemoteFlag("FIREBASE_REMOTE_CONFIG_RATING_ACTIVE_ANDROID", false).findViewById(R.id.recycler_view);
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            assertFalse("rate shows with the flag off", ((MoreAdapter) list.getAdapter()).getRowId(p) == 120);
        }
    }

    /** The host's browser, for the web pages the app opens. */
    static void browserInstalled() throws Exception {
        // An https VIEW filter with the default category, which an implicit startActivity intent
        // needs in order to match.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    /**
     * The More screen opened again after Remote Config delivered the flag (the app caches it in
     * its preferences; offline, as here, the start writes the defaults).
     */
    static Activity withRemoteFlag(String flag, boolean on) throws Exception {
        // The first More screen runs the app's start, which writes the default flags; the flag is
        // stored after that so the defaults do not overwrite it, and a new MoreActivity then reads
        // it.
        more();
        prefs().edit().putBoolean(flag, on).commit();
        Activity again = Robolectric.buildActivity(MoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return again;
    }

    /** The switches are stored where the scanner reads them; notifications open the system settings. */
    @Test
    public void settingsForTheScanner() throws Exception {
        // Row 50 opens the account settings.
        Activity settings = launch(tapRow(more(), 50));
        // Reads the current values first, so the test does not depend on the defaults; each click
        // must flip its setting.
        boolean sound = app().isScannerSoundOn();
        boolean light = app().isScannerLightOn();
        settings.findViewById(R.id.sound_toggle).performClick();
        settings.findViewById(R.id.light_toggle).performClick();
        assertEquals(!sound, app().isScannerSoundOn());
        assertEquals(!light, app().isScannerLightOn());
        Switch push = settings.findViewById(R.id.push_toggle);
        // Marks the switch as pressed before the click, as a user's touch would leave it.
        push.setPressed(true);
        push.performClick();
        // The push switch opens the system's notification settings for the app.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.language).performClick();
        assertEquals(LanguageActivity.class.getName(), target(shadowOf(settings).getNextStartedActivity()));
    }

    /** German is stored, sent to the stand-in and shown. */
    @Test
    public void languageIsStoredSentAndShown() throws Exception {
        // Starts from English so the switch to German can be seen; the last line sets English
        // again, so later tests start from the same language.
        LocaleHelper.saveLanguage(app(), "en");
        Activity language = launch(new Intent(app(), LanguageActivity.class));
        View german = language.findViewById(R.id.german);
        long t = SystemClock.uptimeMillis();
        // A raw ACTION_DOWN at (1,1) with the current uptime as both down time and event time,
        // delivered to the row's touch handling instead of performClick.
        german.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Lets the session change request finish before its effects are checked.
        settle();
        assertEquals("de", LocaleHelper.getLanguage2(app()));
        // The change must reach /rest/session/chg with status 200 and with locale de in the body.
        assertTrue(backend.requests().stream().anyMatch(r -> r.path.endsWith("/rest/session/chg")
                && r.status == 200 && r.body.contains("\"locale\":\"de\"")));
        // A new LanguageActivity shows the German title "Sprache", so the stored language also
        // applies to screens opened later.
        Activity shown = launch(new Intent(app(), LanguageActivity.class));
        assertTrue(texts(shown.getWindow().getDecorView()).toString(), texts(shown.getWindow().getDecorView()).contains("Sprache"));
        LocaleHelper.saveLanguage(app(), "en");
    }

    /** A bad address is refused; good feedback reaches the stand-in. */
    @Test
    public void feedback() throws Exception {
        // Row 80 opens help, whose feedback entry then starts the form.
        Activity help = launch(tapRow(more(), 80));
        help.findViewById(R.id.feedback).performClick();
        Activity form = launch(shadowOf(help).getNextStartedActivity());
        ((EditText) form.findViewById(R.id.feedback)).setText("The app is great, please add more products.");
        ((EditText) form.findViewById(R.id.email)).setText("not an address");
        // Counts the stored feedback first, so earlier entries do not matter.
        int before = backend.state().feedback.size();
        form.findViewById(R.id.sendButton).performClick();
        settle();
        // With the bad address the error message shows and nothing is stored.
        assertEquals(View.VISIBLE, form.findViewById(R.id.invalid_email_msg).getVisibility());
        assertEquals(before, backend.state().feedback.size());
        ((EditText) form.findViewById(R.id.email)).setText("user@example.com");
        form.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals(before + 1, backend.state().feedback.size());
        // The new entry is at index before, right after the entries that were already there.
        JsonObject sent = backend.state().feedback.get(before);
        assertTrue(sent.toString(), sent.toString().contains("user@example.com") && sent.toString().contains("please add more products"));
    }

    /** The address check the feedback form applies. */
    @Test
    public void feedbackAddressCheck() {
        // Accepts a full address, and rejects one without a top-level domain, one without an @ and
        // one whose top-level domain has a single letter.
        assertTrue(FeedbackActivity.isValidEmail("user@example.com"));
        assertFalse(FeedbackActivity.isValidEmail("user@example"));
        assertFalse(FeedbackActivity.isValidEmail("user.example.com"));
        assertFalse(FeedbackActivity.isValidEmail("user@example.c"));
    }

    /** A subscriber's ad-free settings: start page, paid news, manage subscription; the start page is used. */
    @Test
    public void adFreeSettingsForSubscribers() throws Exception {
        // With markSubscribed, row 20 opens the ad-free settings instead of the paywall that
        // rowsOpenTheirScreens sees; unpaid resets this afterwards.
        SubscriptionManager.Companion.getInstance().markSubscribed();
        browserInstalled();
        Activity adfree = launch(tapRow(more(), 20));
        assertTrue(adfree instanceof AdFreeSettingsActivity);
        // Opening the start page choice and picking the scanner stores start_activity as 1.
        adfree.findViewById(R.id.showSettingsView).performClick();
        adfree.findViewById(R.id.scannerSettingView).performClick();
        assertEquals(1, prefs().getInt("start_activity", 0));
        ((Switch) adfree.findViewById(R.id.newsSwitch)).setChecked(false);
        assertFalse(prefs().getBoolean("addfree_display_paid_news", true));
        adfree.findViewById(R.id.subSettingsShow).performClick();
        // Managing the subscription opens the Google account payments page.
        assertEquals("https://myaccount.google.com/intro/payments-and-subscriptions", shadowOf(adfree).getNextStartedActivity().getDataString());

        // A new feed start with start_activity set to 1 goes straight on to ScanActivity.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertEquals(ScanActivity.class.getName(), target(shadowOf(main).getNextStartedActivity()));
    }

    /** A free user sees the scans left in the header while the scan limit is on. */
    @Test
    public void scanCounter() throws Exception {
        // The scan limit flag is on, and the user is free because unpaid reset the subscription.
        Activity more = withRemoteFlag("FIREBASE_REMOTE_CONFIG_SCAN_LIMIT_ACTIVE_ANDROID", true);
        TextView counter = more.findViewById(R.id.text_view_scan_count_title);
        assertEquals(View.VISIBLE, counter.getVisibility());
        // The header text starts with the scan_count label, a space and the total from
        // configLoader.
        assertTrue(counter.getText().toString(), counter.getText().toString().startsWith(
                more.getString(R.string.scan_count) + " " + app().configLoader.getTotalScans()));
    }
}
