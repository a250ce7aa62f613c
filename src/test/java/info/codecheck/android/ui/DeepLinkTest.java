/*
 * Checks the app's link routing by building VIEW intents, confirming the manifest resolves them to
 * OpenerActivity, running that activity and reading back the intents it started from the
 * application shadow. follow collects every started intent in order, and opens picks out the one
 * for a given screen so a test can check its extras. Two tests feed a second link through a new
 * intent, once with the opener running and once stopped, to check that the newer link is the one
 * routed. Another follows the rate link through to a store intent, with Play Services shadowed as
 * present.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import info.codecheck.android.AppTest;
import info.codecheck.android.model.Product;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.ui.article.NewsActivity;
import info.codecheck.android.ui.newsfeed.MainActivity;
import info.codecheck.android.ui.product.ProductActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Links from a browser or another app: a VIEW intent, resolved by the manifest, reaches OpenerActivity and its router. */
public class DeepLinkTest extends AppTest {

    /** The screens a link started, in order, after the system delivered it to the activity the manifest names. */
    private static List<Intent> follow(String uri) {
        // Resolving through the package manager exercises the manifest's intent filters, so a link
        // that only works when sent straight to OpenerActivity fails here.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity takes " + uri, target);
        assertEquals(uri, OpenerActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(OpenerActivity.class, link).setup();
        List<Intent> started = new ArrayList<>();
        // Drains the queue until it returns null, which also leaves it empty, so each follow sees
        // only its own link's intents.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(i);
        return started;
    }

    /**
     * Returns the first started intent for the screen and ignores any other screens started along
     * the way.
     */
    private static Intent opens(String uri, Class<?> screen) {
        for (Intent i : follow(uri)) {
            if (i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        throw new AssertionError(uri + " does not open " + screen.getSimpleName());
    }

    /** A link that reaches the opener while it is stopped is the one routed when it starts again. */
    @Test
    public void aLinkArrivingWhileTheOpenerIsStoppedOpensItsOwnScreen() {
        ActivityController<OpenerActivity> opener = Robolectric.buildActivity(OpenerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://catalog.example/news/701"))).setup();
        // Empties the queue of what the first link started, so only the second link's intents are
        // counted below.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        opener.pause().stop();
        // The controller delivers the second link while the opener is stopped, and restart brings
        // it back through onRestart and onStart; routing must happen then.
        opener.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://catalog.example/cat/110"))).restart();
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(i.getComponent().getClassName());
        // The category from the new link must open, and the first link's news item must not be
        // routed a second time.
        assertTrue(started.toString(), started.contains(CategoryActivity.class.getName()) && !started.contains(NewsActivity.class.getName()));
    }

    @Test
    public void eachLinkOpensItsScreenAndAnythingElseBringsTheAppToTheFront() {
        opens("codecheck://home", MainActivity.class);
        opens("https://catalog.example/my/recentlyviewed", FavoriteActivity.class);
        assertTrue(opens("https://catalog.example/my/favorites", FavoriteActivity.class).getBooleanExtra("open_favorites_from_deeplink", false));
        assertEquals(701L, ((info.codecheck.android.model.NewsItem) opens("https://catalog.example/news/701", NewsActivity.class)
                .getSerializableExtra("news-item")).id);
        opens("codecheck://news/702", NewsActivity.class);
        assertEquals(110L, ((info.codecheck.android.model.Category) opens("https://catalog.example/cat/110", CategoryActivity.class)
                .getSerializableExtra("category")).id);
        assertEquals(1001L, ((Product) opens("https://catalog.example/product/1001", ProductActivity.class).getSerializableExtra("product")).id);
        assertTrue(opens("codecheck://app/ocr_product/1002", ProductActivity.class).getBooleanExtra("from_ocr_product", false));
        assertEquals(1003L, ((Product) opens("https://catalog.example/food/muesli/id_1003/knusper.pro", ProductActivity.class)
                .getSerializableExtra("product")).id);
        // tabCurrentItem picks the main screen's tab: 3 for profile, and below 0 for news, 4 for
        // more and 1 for categories. The default of -1 makes a missing extra fail.
        assertEquals(3, opens("https://catalog.example/more/profile", MainActivity.class).getIntExtra("tabCurrentItem", -1));
        opens("https://catalog.example/more/adfree", PaywallPurchasley.class);
        assertEquals(40, opens("https://catalog.example/more/tutorial", StaticActivity.class).getIntExtra("row", -1));
        opens("https://catalog.example/scan/search", SearchActivity.class);
        // A search path with a trailing term becomes ACTION_SEARCH carrying the term as
        // SearchManager.USER_QUERY; without a term the search screen just opens.
        Intent search = opens("https://catalog.example/scan/search/milk", SearchActivity.class);
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("milk", search.getStringExtra(SearchManager.USER_QUERY));
        opens("https://catalog.example/scan", ScanActivity.class);
        assertEquals(0, opens("https://catalog.example/news", MainActivity.class).getIntExtra("tabCurrentItem", -1));
        assertEquals(4, opens("https://catalog.example/more", MainActivity.class).getIntExtra("tabCurrentItem", -1));
        assertEquals(1, opens("https://catalog.example/cat", MainActivity.class).getIntExtra("tabCurrentItem", -1));

        // An unmatched path starts exactly one screen, BringToFront, and nothing else.
        List<Intent> other = follow("https://catalog.example/some/unknown/page");
        assertEquals(1, other.size());
        assertEquals(BringToFront.class.getName(), other.get(0).getComponent().getClassName());
    }

    @Test
    public void aProductLinkArrivingWhileTheOpenerRunsOpensTheProduct() {
        OpenerActivity opener = Robolectric.buildActivity(OpenerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("codecheck://home"))).setup().get();
        // Clears what the home link started, then calls onNewIntent directly on the running
        // instance, as the system does for a link arriving while the opener is in front.
        while (shadowOf(opener).getNextStartedActivity() != null) { }
        opener.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("codecheck://product/2001")));
        Intent product = shadowOf(opener).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(2001L, ((Product) product.getSerializableExtra("product")).id);
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void theRateLinkOpensTheStoreListingWhereGooglePlayServicesAre() throws Exception {
        // Clearing the first-start flag keeps the main screen launched below from diverting to
        // onboarding.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("startFirstTime", false).commit();
        Intent main = opens("https://catalog.example/more/rate", MainActivity.class);
        assertTrue(main.getBooleanExtra("from_deeplink_rate_app", false));
        // Only the main screen acts on the rate flag, so it is launched and its next started
        // intent must be the store listing.
        android.app.Activity feed = launch(main);
        Intent store = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
    }
}
