/*
 * Drives the app's monetization paths under Robolectric: ad slots in the scanner, the paywall
 * reached from the ad switch, the throttled subscription check when the feed resumes, and the
 * offline screens for free and paying users. Each test starts from the preferences and camera
 * grant that setUp leaves, and opens activities through the inherited launch and next helpers.
 * Several tests call markSubscribed midway, so the checks before that call see a free user and the
 * ones after see a subscriber.
 */
package info.codecheck.android.ui;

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
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import info.codecheck.android.AppTest;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.offline.NoInternetActivity;
import info.codecheck.android.ui.newsfeed.MainActivity;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Subscription, ads and the offline screens, with the Purchasely and ad stand-ins (unpaid, no fill). */
public class PremiumTest extends AppTest {
    private CodecheckApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (CodecheckApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() rather than apply() writes the flag before any activity reads it. The camera
        // grant means every scanner opened later starts with the permission in place.
        prefs.edit().putBoolean("startFirstTime", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Clearing the active network info makes the connectivity manager report no network to
     * everything launched afterwards in the test.
     */
    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void anAdSlotWithNoFillStaysHiddenAndASubscriberGetsNone() throws Exception {
        // With the camera granted and no ad filled, both the banner and its container must stay
        // GONE.
        ScanActivity scanner = ScanTest.openScanner(true);
        assertEquals(View.GONE, scanner.findViewById(R.id.ad_top_banner).getVisibility());
        assertEquals(View.GONE, scanner.findViewById(R.id.view_ad_container).getVisibility());

        SubscriptionManager.Companion.getInstance().markSubscribed(); // paid, set by the test alone
        // This second scanner is only created and started, never resumed, so the assertion covers
        // the state before any ad answer, now for a subscriber.
        scanner = (ScanActivity) Robolectric.buildActivity(ScanActivity.class).create().start().get();
        assertEquals("hidden before any answer", View.GONE, scanner.findViewById(R.id.ad_top_banner).getVisibility());
    }

    @Test
    public void theAdSwitchOffOpensThePaywallAndNothingCanBeBought() throws Exception {
        ScanActivity scanner = ScanTest.openScanner(true);
        // Tapping the ad switch-off must start the paywall. With no store answer the paywall shows
        // its unavailable message, and neither the subscription nor the scanner's ad-free flag
        // changes.
        scanner.findViewById(R.id.ad_switch_off).performClick();
        Activity paywall = next(scanner);
        assertTrue(paywall instanceof PaywallPurchasley);
        assertTrue(texts(paywall.getWindow().getDecorView()).contains("The store is unavailable."));
        assertFalse(SubscriptionManager.Companion.getInstance().isSubscribed());
        assertFalse(scanner.isAddfree());
    }

    @Test
    public void subscriptionsAreCheckedOnResumeAtMostEveryTwoMinutes() throws Exception {
        ActivityController<MainActivity> feed = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        settle();
        // subSaveState is forced true so that a check on resume shows up as a rewrite to false.
        // Right after setup the two-minute window has not passed, so the flag stays true.
        prefs.edit().putBoolean("subSaveState", true).commit();
        feed.pause().resume();
        assertTrue("checked again within two minutes", prefs.getBoolean("subSaveState", false));

        // lastResumeTime is read by name through reflection, so renaming that field in
        // MainActivity breaks this test.
        Field last = MainActivity.class.getDeclaredField("lastResumeTime");
        last.setAccessible(true);
        // Backdating by 3 * 60 * 1000 = 180000 ms puts the last resume three minutes ago, past the
        // two-minute limit. The next resume therefore runs the check, which writes false.
        last.set(feed.get(), new Date(System.currentTimeMillis() - 3 * 60 * 1000));
        feed.pause().resume();
        assertFalse("the store stand-in knows no subscription", prefs.getBoolean("subSaveState", true));
    }

    @Test
    public void offlineAFreeUserGetsTheNoInternetScreensAndASubscriberTheOfflineMode() throws Exception {
        // Going offline first makes the launcher's MainActivity start NoInternetActivity, whose
        // reload button finishes it.
        offline();
        Activity main = launch(launcherIntent());
        Activity noInternet = next(main);
        assertTrue(noInternet instanceof NoInternetActivity);
        noInternet.findViewById(R.id.reload_btn).performClick();
        assertTrue(noInternet.isFinishing());

        ((BottomNavigationView) main.findViewById(R.id.navi_tabs)).setSelectedItemId(R.id.navigation_scan);
        // The scan tab still opens the scanner while offline. A dialog with a reload button
        // appears, and the offline-mode layout stays hidden for a free user.
        ScanActivity scanner = (ScanActivity) next(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.reload_btn));
        assertEquals(View.GONE, scanner.findViewById(R.id.offline_mode_layout).getVisibility());

        SubscriptionManager.Companion.getInstance().markSubscribed(); // paid, set by the test alone
        // A subscriber's scanner instead shows the offline-mode layout and hides search. A fresh
        // launcher start then opens no further activity.
        scanner = (ScanActivity) launch(new Intent(app, ScanActivity.class));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.offline_mode_layout).getVisibility());
        assertEquals(View.GONE, scanner.findViewById(R.id.search_button).getVisibility());
        assertNull("no no-internet screen for a subscriber", shadowOf(launch(launcherIntent())).getNextStartedActivity());
    }
}
