/*
 * Exercises the scanner end to end under Robolectric. Each test reaches ScanActivity through
 * scannerIntent, which sets the camera permission, launches MainActivity and takes the intent its
 * bottom bar starts. Barcodes are then fed in through scan, and the tests assert on the next
 * started activity, dialogs, preferences and the backend's request log. The scanning helper reads
 * the private scannerState field together with the camera state, so tests can check whether a
 * dialog paused capture or a permission grant started it. Some tests switch on a subscription or a
 * login midway, splitting them into a free or logged-out half and a paying or logged-in half.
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
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belritra.datacapture.barcode.data.Symbology;
import com.belritra.datacapture.core.source.FrameSourceState;
import com.belritra.datacapture.core.source.TorchState;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import info.codecheck.android.AppTest;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.ocr.ProductNotFoundActivity;
import info.codecheck.android.ui.product.ProductActivity;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The scanning jobs, each from ScanActivity as the launcher's bottom bar opens it. The SDK
 * stand-in accepts no licence and decodes nothing, so each test hands the capture listener the
 * session a licensed SDK would report; the app's own code does the rest.
 */
public class ScanTest extends AppTest {
    private CodecheckApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (CodecheckApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("startFirstTime", false).commit();
        // Both are reset before each test, so requestsTo counts only this test's calls and no
        // earlier overload setting carries over.
        backend.overloaded = false;
        backend.clearRequests();
    }

    /** Launcher → MainActivity → bottom bar "Scan", with the camera permission as given. */
    /** The launcher's start, then the bottom bar's "Scan": the scanner, with the camera permission granted or refused. */
    static ScanActivity openScanner(boolean cameraGranted) throws Exception {
        // Robolectric only records the intent that MainActivity starts. Launching it here builds
        // the ScanActivity the tests work with.
        return (ScanActivity) launch(scannerIntent(cameraGranted));
    }

    private static Intent scannerIntent(boolean cameraGranted) throws Exception {
        // The permission is set before MainActivity launches, so both it and the scanner built
        // from the returned intent see the same grant or refusal.
        if (cameraGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Activity main = launch(launcherIntent());
        ((BottomNavigationView) main.findViewById(R.id.navi_tabs)).setSelectedItemId(R.id.navigation_scan);
        Intent scanner = shadowOf(main).getNextStartedActivity();
        // Fails early if the scan tab started anything other than ScanActivity.
        assertEquals(ScanActivity.class.getName(), scanner.getComponent().getClassName());
        return scanner;
    }

    /** The capture listener's callback, as a licensed SDK calls it for one decoded barcode. */
    private static void scan(ScanActivity scanner, Symbology symbology, String data) throws Exception {
        // The middle argument wraps one barcode built from data and symbology, and the outer two
        // are null. settle() follows, so callers assert on the finished outcome.
        scanner.f(null, new ia.e_2(Collections.singletonList(new ka.a_2(data, symbology))), null);
        settle();
    }

    /** Whether the scanner is started: its capture enabled and the camera on. */
    private static boolean scanning(ScanActivity scanner) throws Exception {
        java.lang.reflect.Field f = ScanActivity.class.getDeclaredField("scannerState");
        f.setAccessible(true);
        // Both conditions must hold: the private field's string form equals "Started" and the
        // frame source is ON. Renaming that field or its state value breaks this helper.
        return f.get(scanner).toString().equals("Started") && kb.c_2.n().getCurrentState() == FrameSourceState.ON;
    }

    @Test
    public void aKnownProductIsCountedKeptInTheHistoryAndOpened() throws Exception {
        ScanActivity scanner = openScanner(true);
        // The free-scan counter is read before the scan, so the check below expects exactly one
        // decrement, whatever the starting value.
        int freeScans = prefs.getInt("limit_scan_free_user_to_5", 0);
        scan(scanner, Symbology.EAN13_UPCA, "4012345000016");

        // One EAN lookup goes to the backend, and its single match opens ProductActivity with
        // product 1001. That product also becomes the first history entry, and the scan raises
        // SCAN_COUNT_PUSH_PERMISSION to 1.
        assertEquals(1, requestsTo("rest/prodlist/ean/"));
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1001L, ((Product) opened.getSerializableExtra("product")).id);
        assertEquals(freeScans - 1, prefs.getInt("limit_scan_free_user_to_5", 0));
        assertEquals(1, prefs.getInt("SCAN_COUNT_PUSH_PERMISSION", 0));
        assertEquals(1001L, ((Product) app.getNavigationHelper().getProducts().get(0)).id);
    }

    @Test
    public void severalMatchesShowInSearchWithoutASecondRequest() throws Exception {
        ScanActivity scanner = openScanner(true);
        // This EAN returns two matches, so the scanner opens SearchActivity with them in the
        // categories extra instead of a product page.
        scan(scanner, Symbology.EAN13_UPCA, "4012345000061");
        Intent search = shadowOf(scanner).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        Category[] found = (Category[]) search.getSerializableExtra("categories");
        assertEquals(2, found[0].productList.length);

        // Clearing the log before launching the search shows that the results render from the
        // extra, with no request matching rest/prod.
        backend.clearRequests();
        Activity results = launch(search);
        assertTrue(texts(results.getWindow().getDecorView()).contains("Apfelschorle naturtrüb"));
        assertEquals(0, requestsTo("rest/prod"));

        backend.clearRequests();
    }

    @Test
    public void anUnknownProductAsksForALoginAndThenOpensTheSubmission() throws Exception {
        ScanActivity scanner = openScanner(true);
        // An unknown EAN shows the login dialog, found through the more_app_login string used as
        // the fragment tag, and sets the app's OCR-flow flag.
        scan(scanner, Symbology.EAN13_UPCA, "4006381333931");
        assertNotNull("no login dialog", ((FragmentActivity) scanner).getSupportFragmentManager()
                .findFragmentByTag(scanner.getString(R.string.more_app_login)));
        assertTrue(app.isOcrFlow());

        // Google Play services hands back the signed-in account with its ID token.
        Intent result = AccountTest.googleSignInResult("test@example.com");
        // Request code 9001 is the one the scanner's Google sign-in uses. The wait holds until the
        // app reports a login, after which the submission screen receives the scanned EAN.
        scannerResult(scanner, 9001, result);
        CatalogTest.until("the login is answered", app::isLoggedIn);

        Intent submission = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ProductNotFoundActivity.class.getName(), submission.getComponent().getClassName());
        assertEquals("4006381333931", submission.getStringExtra("productEAN"));
    }

    /** An e-mail login that the scanner asked for an unknown product goes back to the scanner. */
    @Test
    public void anEmailLoginForAnUnknownProductGoesBackToTheScanner() throws Exception {
        ScanActivity scanner = openScanner(true);
        scan(scanner, Symbology.EAN13_UPCA, "4006381333931");
        // After an e-mail link login, the next intent returns to ScanActivity with logged_in set.
        Intent next = AccountTest.afterEmailLink(scanner);
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("logged_in", false));
    }

    /** The sign-in activity's result reaching the scanner (request 9001, as its Google sign-in starts it). */
    private static void scannerResult(ScanActivity scanner, int requestCode, Intent data) throws Exception {
        // Reflection reaches the protected onActivityResult; the result code passed here is always
        // RESULT_OK.
        java.lang.reflect.Method m = ScanActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(scanner, requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void qrCodesAndInvalidCodesShowTheResultDialogAndCancelResumesScanning() throws Exception {
        ScanActivity scanner = openScanner(true);
        // A QR code stops scanning and shows its text. A URL opens with ACTION_VIEW, while plain
        // text (below) goes to ACTION_WEB_SEARCH.
        scan(scanner, Symbology.QR, "https://example.org/page");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("https://example.org/page", ((TextView) dialog.findViewById(R.id.qr_text)).getText().toString());
        assertFalse(scanning(scanner));
        dialog.findViewById(R.id.open_button).performClick();
        Intent browser = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/page", browser.getDataString());

        // Each case reopens the scanner, so every dialog and started intent belongs to a fresh
        // activity.
        scanner = openScanner(true);
        scan(scanner, Symbology.QR, "just some text");
        ShadowDialog.getLatestDialog().findViewById(R.id.open_button).performClick();
        assertEquals(Intent.ACTION_WEB_SEARCH, shadowOf(scanner).getNextStartedActivity().getAction());

        scanner = openScanner(true);
        // This EAN differs from the unknown one only in its last digit. The scanner shows the
        // invalid-barcode dialog and sends no lookup, and cancel restarts capture.
        scan(scanner, Symbology.EAN13_UPCA, "4006381333932");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(scanner.getString(R.string.scan_invalid_barcode), shadowOf(dialog).getTitle());
        assertEquals(0, requestsTo("rest/prodlist/ean/"));
        dialog.findViewById(R.id.cancel_button).performClick();
        assertTrue(scanning(scanner));
    }

    @Test
    public void withTheScanLimitOnAndNoScansLeftAFreeUserGetsThePaywall() throws Exception {
        ScanActivity scanner = openScanner(true);
        // With the limit on, no free scans and no paid scans, the scan opens the paywall and sends
        // no lookup.
        prefs.edit().putBoolean("FIREBASE_REMOTE_CONFIG_SCAN_LIMIT_ACTIVE_ANDROID", true)
                .putInt("limit_scan_free_user_to_5", 0).putInt("paidScan", 0).commit();
        scan(scanner, Symbology.EAN13_UPCA, "4012345000016");
        assertEquals(PaywallPurchasley.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, requestsTo("rest/prodlist/ean/"));

        // One paid scan lets the lookup through and is consumed, which leaves paidScan at 0.
        prefs.edit().putInt("paidScan", 1).commit();
        scan(scanner, Symbology.EAN13_UPCA, "4012345000016");
        assertEquals(ProductActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, prefs.getInt("paidScan", -1));

        // A subscriber's scan of another EAN opens the product even with both counters at 0.
        SubscriptionManager.Companion.getInstance().markSubscribed(); // paid, set by the test alone
        scan(scanner, Symbology.EAN13_UPCA, "4012345000023");
        assertEquals("a subscriber scans without limit", ProductActivity.class.getName(),
                shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedCameraOffersTheAppSettingsAndAGrantedOneStartsTheScanner() throws Exception {
        // With the rationale flag set and the camera refused, the scanner shows its permission
        // view. open_setting opens this app's details settings through a package: URI, and capture
        // stays off.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ScanActivity scanner = openScanner(false);
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.camera_permission_view).getVisibility());
        scanner.findViewById(R.id.open_setting).performClick();
        Intent settings = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(scanning(scanner));

        // A second scanner opened with the grant hides that view and starts capture.
        scanner = openScanner(true);
        assertEquals(View.GONE, scanner.findViewById(R.id.camera_permission_view).getVisibility());
        assertTrue(scanning(scanner));
    }

    @Test
    public void theRecentlyViewedCarouselShowsTheHistoryAndOpensWhatItOffers() throws Exception {
        CodecheckService service = new CodecheckService(app.getSession());
        // Visits are added oldest first: five products by EAN, a locally built product 9001, then
        // the EAN with two matches. The test expects that last visit at position 0.
        for (long ean : new long[] {4012345000016L, 4012345000023L, 4012345000030L, 4012345000047L, 4012345000054L}) {
            app.getNavigationHelper().addVisit(service.getProductsByEan(ean, 0x1000000L)[0]);
        }
        Product earlier = new Product();
        earlier.id = 9001;
        earlier.name = "Earlier product";
        app.getNavigationHelper().addVisit(earlier);
        app.getNavigationHelper().addVisit(service.getProductsByEan(4012345000061L, 0x1000000L)[0]);
        ScanActivity scanner = openScanner(true);
        List<String> shown = texts(scanner.findViewById(R.id.recycler_view));
        // shown.toString() is the failure message, so a mismatch prints every text in the
        // carousel.
        assertEquals(shown.toString(), "Apfelschorle", shown.get(0));

        RecyclerView list = scanner.findViewById(R.id.recycler_view);
        // Position 0 is the latest visit, and tapping it opens product 3001.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent product = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(3001L, ((Product) product.getSerializableExtra("product")).id);

        // Scrolling first makes the RecyclerView bind position 5, the "more products" item, which
        // opens FavoriteActivity.
        list.scrollToPosition(5);
        settle();
        View more = list.findViewHolderForAdapterPosition(5).itemView;
        assertEquals(scanner.getString(R.string.scan_more_products), texts(more).get(0));
        more.performClick();
        assertEquals(FavoriteActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void torchAndBeepFollowTheSettingsOnResume() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, scannerIntent(true)).setup();
        ScanActivity scanner = controller.get();
        // setup runs the scanner through resume with default settings, so the torch starts OFF.
        // After both preferences are committed, only a pause and resume make the scanner read them
        // again.
        assertEquals(TorchState.OFF, kb.c_2.n().getDesiredTorchState());
        prefs.edit().putBoolean("scanner_light_on_off_setting", true).putBoolean("scanner_sound_on_off_setting", true).commit();
        controller.pause().resume();
        assertEquals(TorchState.ON, kb.c_2.n().getDesiredTorchState());
        // barcodeCapture is read through reflection; a non-null success sound shows that the beep
        // setting took effect.
        java.lang.reflect.Field f = ScanActivity.class.getDeclaredField("barcodeCapture");
        f.setAccessible(true);
        assertNotNull(((ia.a_2) f.get(scanner)).n().getSuccess().getSound());
    }

    @Test
    public void theSearchButtonOpensTheSearch() throws Exception {
        ScanActivity scanner = openScanner(true);
        // The search button starts SearchActivity with ACTION_SEARCH.
        scanner.findViewById(R.id.search_button).performClick();
        Intent search = shadowOf(scanner).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
    }

    @Test
    public void theProfileTabOpensTheLoginWhenLoggedOutAndTheProfileWhenLoggedIn() throws Exception {
        ScanActivity scanner = openScanner(true);
        ((BottomNavigationView) scanner.findViewById(R.id.navi_tabs)).setSelectedItemId(R.id.navigation_profile);
        // executePendingTransactions makes the committed login fragment findable at once. While
        // logged out, no activity is started.
        scanner.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(scanner.getSupportFragmentManager().findFragmentByTag(scanner.getString(R.string.more_app_login)));
        assertNull(shadowOf(scanner).getNextStartedActivity());

        // Setting the login hash from a password login makes the same tab open
        // PersonalizationSettingsActivity instead.
        SessionManager.getInstance().setLoginHash(new CodecheckService(app.getSession()).loginWithPassword("test@example.com", "secret", null));
        ((BottomNavigationView) scanner.findViewById(R.id.navi_tabs)).setSelectedItemId(R.id.navigation_profile);
        assertEquals(PersonalizationSettingsActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOverloadedServerIsMarkedAndNoNetworkOpensNothing() throws Exception {
        ScanActivity scanner = openScanner(true);
        // An overloaded backend sets the app's overload flag, and the scan opens nothing.
        backend.overloaded = true;
        scan(scanner, Symbology.EAN13_UPCA, "4012345000016");
        assertTrue(app.isServerOverloaded());
        assertNull(shadowOf(scanner).getNextStartedActivity());

        backend.overloaded = false;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With the backend back to normal but no active network, the scan clears the flag, still
        // opens nothing and shows no toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        scan(scanner, Symbology.EAN13_UPCA, "4012345000016");
        assertFalse(app.isServerOverloaded());
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }
}
