/*
 * Checks the entry points that bypass the plain launcher start, with one preferences store that
 * each test rewrites before launching. The shortcut test reads the launcher's shortcut XML the way
 * a launcher does, then launches each intent and follows the screen it forwards to. The start-page
 * test flips the subscription state and the stored start page. The review test feeds a campaign
 * through Remote Config defaults and drives the prompt dialog. Launches go through AppTest's
 * launch and next helpers.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import info.codecheck.android.AppTest;
import info.codecheck.android.R;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.newsfeed.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

/** Where the app starts besides the launcher icon: shortcuts, the premium start page, the review prompt. */
public class EntryTest extends AppTest {
    /**
     * The application's default preferences, the same store the activities read.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Clearing the first-start flag keeps the launcher from opening onboarding; each test sets
        // the agreement flag itself.
        prefs.edit().putBoolean("startFirstTime", false).commit();
    }

    /** The shortcut intents a launcher reads from the resource the launcher activity's manifest entry names. */
    private static List<Intent> shortcutIntents() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName launcher = launcherIntent().getComponent();
        ActivityInfo info = pm.getActivityInfo(launcher, PackageManager.GET_META_DATA);
        // The android.app.shortcuts meta-data holds the resource id of the shortcuts XML; getInt
        // gives 0 when it is absent, and getXml then fails.
        int xml = info.metaData.getInt("android.app.shortcuts");
        List<Intent> intents = new ArrayList<>();
        XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(xml);
        // Walks the whole document and parses every intent element with Intent.parseIntent, so
        // intents are returned in file order.
        for (int e; (e = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (e == XmlPullParser.START_TAG && parser.getName().equals("intent")) {
                intents.add(Intent.parseIntent(RuntimeEnvironment.getApplication().getResources(), parser, Xml.asAttributeSet(parser)));
            }
        }
        return intents;
    }

    @Test
    public void theLauncherShortcutsOpenHistoryAndScannerOnceTheTermsAreAgreed() throws Exception {
        List<Intent> shortcuts = shortcutIntents();
        // The assertions rely on this order: the first shortcut leads to history and the second to
        // the scanner.
        assertEquals(2, shortcuts.size());
        prefs.edit().putBoolean("user_agreed", true).commit();
        Activity recently = launch(shortcuts.get(0));
        Intent history = shadowOf(recently).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), history.getComponent().getClassName());
        assertTrue(history.getBooleanExtra("recently_shortcut", false));
        assertEquals(ScanActivity.class.getName(), next(launch(shortcuts.get(1))).getClass().getName());

        // With the agreement revoked, the same scanner shortcut shows onboarding instead,
        // recognised by its profile button.
        prefs.edit().putBoolean("user_agreed", false).commit();
        Activity onboarding = launch(shortcuts.get(1));
        assertTrue("without the agreement the onboarding shows", onboarding.findViewById(R.id.chooseProfileButton) != null);
    }

    @Test
    public void aSubscriberStartsOnTheStartPageChosenInTheSettings() throws Exception {
        // Start page 2 leads to the category root and 1 to the scanner, but only for subscribers;
        // a free user's launch forwards nowhere, so the next started intent is null.
        prefs.edit().putInt("start_activity", 2).commit();
        assertEquals("a free user stays on the feed", null, shadowOf(launch(launcherIntent())).getNextStartedActivity());

        SubscriptionManager.Companion.getInstance().markSubscribed(); // paid, set by the test alone
        assertEquals(RootCategoryActivity.class.getName(), shadowOf(launch(launcherIntent())).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().putInt("start_activity", 1).commit();
        assertEquals(ScanActivity.class.getName(), shadowOf(launch(launcherIntent())).getNextStartedActivity().getComponent().getClassName());
    }

    /** The review campaign as Remote Config delivers it, then the scanner opened from the feed's bottom bar. */
    private Activity scannerWithCampaign(String campaign) throws Exception {
        Activity main = launch(launcherIntent());
        Map<String, Object> config = new HashMap<>();
        // The campaign name is spliced into inline JSON, so it must not contain quotes;
        // occurScreen puts the prompt on the scanner.
        config.put("reviewBoardSettings", "{\"active\":true,\"germanyOnly\":false,\"proUsersOnly\":false,\"campaignName\":\"" + campaign
                + "\",\"occurScreen\":\"Scaner\",\"campaignStartText\":{\"en\":\"Do you like the app?\",\"de\":\"Gefällt dir die App?\"}}");
        // setDefaultsAsync completes in the background, so settle runs before the scanner opens
        // and reads the config.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        settle();
        ((BottomNavigationView) main.findViewById(R.id.navi_tabs)).setSelectedItemId(R.id.navigation_scan);
        return next(main);
    }

    @Test
    public void theReviewPromptLeadsALikeToTheStoreAndADislikeToFeedbackOncePerCampaign() throws Exception {
        Activity scanner = scannerWithCampaign("winter");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Two taps on button2: the first answers the like question, and the second, on the
        // dialog's next step, opens the store listing.
        prompt.findViewById(R.id.button2).performClick();
        prompt.findViewById(R.id.button2).performClick();
        Intent store = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));

        scannerWithCampaign("winter");
        // The same campaign shows no new dialog, so the latest dialog is still the first prompt.
        assertEquals("the campaign is asked again", prompt, ShadowDialog.getLatestDialog());

        scanner = scannerWithCampaign("spring");
        prompt = ShadowDialog.getLatestDialog();
        // button3 answers with a dislike, and button2 on the follow-up step then leads to feedback
        // instead of the store.
        prompt.findViewById(R.id.button3).performClick();
        prompt.findViewById(R.id.button2).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }
}
