/*
 * Drives the category screens end to end against the test backend: each test opens the category
 * root through the bottom bar and taps through to subcategories, then checks what is shown, which
 * activities are started with which extras, and which requests the backend recorded. Every screen
 * change is a started intent that follow launches by hand and until waits on until its text
 * appears. lastCat3 reads the backend's request log to find the cat3 call a category list made,
 * and products reaches into the list's adapter to count the rows loaded so far.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import info.codecheck.android.R;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.product.ProductActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.BackendStub;

/** The main categories, a category's subcategories and paged products, and its filters. */
public class CategoryTest extends CatalogTest {
    /**
     * Scans every recorded request and keeps overwriting, so the result is the latest cat3 call
     * for this id, or null when there was none; the trailing slash stops id 30 from matching a
     * request for 300.
     */
    private static BackendStub.Received lastCat3(long id) {
        BackendStub.Received last = null;
        for (BackendStub.Received r : backend.requests()) if (r.path.contains("/rest/cat3/id/" + id + "/")) last = r;
        return last;
    }

    /** Taps the category and waits for the shown one to show the given text. */
    private static Activity open(Activity from, String name, String shown) throws Exception {
        // Tapping only records the intent; follow launches it, and until waits for the text
        // because the list arrives from a background request.
        tap(from, name);
        Activity category = follow(from);
        until(shown, () -> shows(category, shown));
        return category;
    }

    /**
     * The cast is unchecked, so a screen whose recycler_view holds another adapter fails here with
     * a ClassCastException.
     */
    private static CategoryProductsAdapter products(Activity category) {
        return (CategoryProductsAdapter) ((RecyclerView) category.findViewById(R.id.recycler_view)).getAdapter();
    }

    /**
     * The bottom bar's categories show the local tiles and the stand-in's main categories; a
     * category shows its subcategories, a subcategory its products, and a product opens.
     */
    @Test
    public void browseToAProduct() throws Exception {
        Activity root = categories();
        // Each tile name is also the assertion message, so a failure names the missing tile.
        for (String tile : new String[] {"Product history", "My Products", "Lebensmittel", "Kosmetik", "Getränke"}) assertTrue(tile, shows(root, tile));

        Activity food = open(root, "Lebensmittel", "Müsli & Cerealien");
        assertTrue(shows(food, "Müsli & Cerealien"));
        Activity chocolate = open(food, "Schokolade", "Vollmilch Nuss Schokolade");
        tap(chocolate, "Zartbitter Schokolade 70%");
        // The product screen is only inspected as an intent and never launched, so its extras
        // carry the result: product 1001 and the id 110 of the category it was opened from.
        Intent product = shadowOf(chocolate).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(1001L, ((Product) product.getSerializableExtra("product")).id);
        assertEquals(110L, product.getLongExtra("categoryId", 0));
    }

    /** A category's products come 30 a page; scrolling to the end loads the next page. */
    @Test
    public void productsPageAsTheListScrolls() throws Exception {
        Activity drinks = open(categories(), "Getränke", "Quellwasser Nr. 01");
        assertEquals(30, products(drinks).getProductCount());
        // Only the path's end is compared, so host and prefix don't matter; the first and second
        // page requests differ in the segment before the last, 0 here and 30 below.
        assertTrue(lastCat3(300).path.endsWith("/300/11/16777216/0/31"));

        RecyclerView list = drinks.findViewById(R.id.recycler_view);
        // Scrolling to the last row triggers the next page; the 30 rows already loaded plus 5 more
        // give the 35 the wait expects.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        until("second page", () -> products(drinks).getProductCount() == 35);
        assertTrue(lastCat3(300).path.endsWith("/300/8/16777216/30/31"));
    }

    /**
     * Filters chosen in the panel narrow the list, are kept for the category when it is opened
     * again, and are dropped once they have expired.
     */
    @Test
    public void filtersNarrowAreKeptAndExpire() throws Exception {
        Activity food = open(categories(), "Lebensmittel", "Schokolade");
        Activity chocolate = open(food, "Schokolade", "Zartbitter Schokolade 70%");
        tap(chocolate, "Filter");
        // The panel's button reports how many products the current filters leave: 2 for the
        // unfiltered chocolate list, then 1 once Vegan is ticked.
        until("filter panel", () -> shows(chocolate, "Show 2 products"));
        tap(chocolate, "Vegan");
        until("count", () -> shows(chocolate, "Show 1 product"));
        tap(chocolate, "Show 1 product");
        until("filtered list", () -> !shows(chocolate, "Vollmilch Nuss Schokolade"));
        assertTrue(shows(chocolate, "Zartbitter Schokolade 70%"));
        assertTrue(shows(chocolate, "Filter: Vegan"));
        // The filter travels in the request body, not the path, so the last cat3 request for 110
        // is checked there.
        assertTrue(lastCat3(110).body.contains("vegan"));

        // Reopening goes through the same tap and follow, so a filter shown again must have been
        // stored for category 110 rather than held by the finished activity.
        chocolate.finish();
        Activity again = open(food, "Schokolade", "Zartbitter Schokolade 70%");
        assertTrue("filters not kept", shows(again, "Filter: Vegan") && !shows(again, "Vollmilch Nuss Schokolade"));

        again.finish();
        // Moves the stored timestamp back 1000 × 60 × 60 × 6 = 21,600,000 ms, six hours. The next
        // open must then treat the filters as expired, showing the full list and the plain Filter
        // label.
        PreferenceManager.getDefaultSharedPreferences(food).edit()
                .putLong("codecheck.filter.timestamp.cat-110", System.currentTimeMillis() - 1000L * 60 * 60 * 6).commit();
        Activity later = open(food, "Schokolade", "Zartbitter Schokolade 70%");
        assertTrue("expired filters applied", shows(later, "Vollmilch Nuss Schokolade") && shows(later, "Filter"));
    }

    /** A multi-value group is chosen on the subfilters screen, whose result (199) narrows the list. */
    @Test
    public void brandFromTheSubfilters() throws Exception {
        Activity drinks = open(categories(), "Getränke", "Quellwasser Nr. 01");
        tap(drinks, "Filter");
        until("filter panel", () -> shows(drinks, "Marke"));
        tap(drinks, "Marke");
        // The Marke group is opened for a result, and Robolectric does not deliver that result on
        // its own. The test therefore launches the subfilters screen itself and hands the result
        // back with receiveResult.
        ShadowActivity.IntentForResult sub = shadowOf(drinks).getNextStartedActivityForResult();
        assertEquals(199, sub.requestCode);
        SubfiltersActivity subfilters = (SubfiltersActivity) start(sub.intent);
        tap(subfilters, "Quellhof");
        until("count", () -> shows(subfilters, "Show 2 products"));
        tap(subfilters, "Show 2 products");
        // The confirm button sets the result and finishes; the code and intent are read from the
        // shadow before being passed back.
        assertTrue(subfilters.isFinishing());
        shadowOf(drinks).receiveResult(sub.intent, shadowOf(subfilters).getResultCode(), shadowOf(subfilters).getResultIntent());

        // The panel recomputes its count from the returned choice before the list is filtered.
        until("count", () -> shows(drinks, "Show 2 products"));
        tap(drinks, "Show 2 products");
        until("filtered list", () -> products(drinks).getProductCount() == 2);
        assertTrue(shows(drinks, "Apfelschorle naturtrüb"));
        assertTrue(shows(drinks, "Filter: Quellhof"));
    }

    /** Without a network the main categories offer a reload, which shows them once the network is back. */
    @Test
    public void categoriesReloadAfterTheNetworkIsBack() throws Exception {
        Activity main = start(launcherIntent());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network info is kept so it can be restored; a null active network is how the
        // app is made to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((BottomNavigationView) main.findViewById(R.id.navi_tabs)).setSelectedItemId(R.id.navigation_category);
        Activity root = follow(main);
        until("reload offer", () -> shows(root, "No internet connection"));
        assertFalse(shows(root, "Lebensmittel"));

        // Restoring the network alone shows nothing; the categories come only after Try again.
        shadowOf(cm).setActiveNetworkInfo(network);
        tap(root, "Try again");
        until("main categories", () -> shows(root, "Lebensmittel"));
        assertFalse(shows(root, "No internet connection"));
    }
}
