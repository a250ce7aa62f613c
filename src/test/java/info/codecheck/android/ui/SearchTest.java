/*
 * Drives the search screen opened from the categories screen and checks what it shows against the
 * requests the backend recorded. It covers term suggestions, hits grouped by category, paging
 * inside one hit category, the empty, short, no-hit and offline cases, and the stored search
 * history. Each UI test opens the screen through openSearch and waits with until for asynchronous
 * results before it asserts. historyOrderAndSize uses SearchHistory directly, without a screen.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.product.ProductActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Text search from the categories screen, against the backend stand-in. */
public class SearchTest extends CatalogTest {
    /**
     * Taps the product-search button on the categories screen and returns the activity that tap
     * started; the cast fails if the button starts anything other than SearchActivity.
     */
    static SearchActivity openSearch() throws Exception {
        Activity root = categories();
        root.findViewById(R.id.search_button_products).performClick();
        return (SearchActivity) follow(root);
    }

    /**
     * True when any request the backend has recorded so far has a path ending in the given suffix,
     * so earlier requests also match.
     */
    private static boolean received(String path) {
        return backend.requests().stream().anyMatch(r -> r.path.endsWith(path));
    }

    /**
     * Typing shows the stand-in's term suggestions; a suggestion searches, the hits are shown by
     * category, a hit opens its product, and the query is kept in the search history.
     */
    @Test
    public void searchSuggestHitAndHistory() throws Exception {
        SearchActivity search = openSearch();
        assertTrue(shows(search, "Popular searches"));
        // The history is still empty here, so only the popular block is listed.
        assertFalse(shows(search, "Recent searches"));

        ((SearchView) search.findViewById(R.id.search_view)).setQuery("scho", false);
        // Setting the query without submitting only asks for suggestions; the wait ends once the
        // suggested term is shown.
        until("suggestions", () -> shows(search, "schokolade"));
        assertTrue(received("rest/term/prod/scho/25"));

        // Tapping the suggestion submits it as a search; the category heading and a second product
        // are checked as well as the first hit.
        tap(search, "schokolade");
        until("hits", () -> shows(search, "Zartbitter Schokolade 70%"));
        assertTrue(received("rest/prod/gsearch/16777216/4/schokolade"));
        assertTrue(shows(search, "Schokolade"));
        assertTrue(shows(search, "Vollmilch Nuss Schokolade"));

        tap(search, "Zartbitter Schokolade 70%");
        // The hit starts the product screen with the product as a serializable extra, here id
        // 1001.
        Intent product = shadowOf(search).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(1001L, ((Product) product.getSerializableExtra("product")).id);

        // The history file is read only after finish, and the quoted query must be in it; the file
        // content is the failure message.
        search.finish();
        String stored = new String(Files.readAllBytes(new File(search.getFilesDir(), "search_hist.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("\"schokolade\""));
        SearchActivity again = openSearch();
        assertTrue(shows(again, "Recent searches"));
        assertTrue(shows(again, "schokolade"));
    }

    /** A hit category with more products than shown pages through them with "More products" (csearch, 30 a page). */
    @Test
    public void moreProductsPagesThroughACategory() throws Exception {
        SearchActivity search = openSearch();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Quellwasser", true);
        // Submitting with true runs the search at once; the wait ends when the hit category offers
        // more products than it shows.
        until("hits", () -> shows(search, "More products"));
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // header, 3 products, "more", footer
        assertEquals(6, list.getAdapter().getItemCount());

        tap(search, "More products");
        // The second page is awaited by row count and then confirmed by its csearch path;
        // scrolling to the last row brings the more row into view before it is tapped again.
        until("second page", () -> list.getAdapter().getItemCount() == 35);
        assertTrue(received("rest/prod/csearch/300/16777216/3/30/Quellwasser"));
        list.scrollToPosition(34);
        until("more shown", () -> shows(search, "More products"));

        tap(search, "More products");
        // The wait checks for the further csearch request, then for 35 rows with view type 1 at
        // position 33, and no more row may be left.
        until("last page", () -> received("rest/prod/csearch/300/16777216/32/30/Quellwasser"));
        until("all 33 products", () -> list.getAdapter().getItemCount() == 35 && list.getAdapter().getItemViewType(33) == 1);
        assertFalse("more products left after the last page", shows(search, "More products"));
    }

    /**
     * An empty query is not sent, a one-letter one asks for more input, a query without hits says
     * so, and a failing connection shows the reload screen.
     */
    @Test
    public void emptyNoHitsAndNoNetwork() throws Exception {
        SearchActivity search = openSearch();
        SearchView field = search.findViewById(R.id.search_view);
        // An empty submitted query sends no gsearch request, and a single letter only raises a
        // toast.
        field.setQuery("", true);
        assertFalse(received("/gsearch/16777216/4/"));
        field.setQuery("a", true);
        assertEquals("Please enter at least 2 characters.", ShadowToast.getTextOfLatestToast());

        field.setQuery("xyzzy", true);
        until("no hits", () -> shows(search, "No products found."));

        // Stopping the backend makes the next search fail to connect; finally restarts it for the
        // tests that follow.
        backend.stop();
        try {
            field.setQuery("Apfelschorle", true);
            ViewFlipper flipper = search.findViewById(R.id.view_switcher);
            // Child 1 of the view switcher is the reload screen.
            until("reload screen", () -> flipper.getDisplayedChild() == 1);
            assertTrue(shows(search, "No internet connection"));
        } finally {
            startBackend();
        }
    }

    /** The history keeps each query once, newest first, at most 299, and fills up with popular terms to ten. */
    @Test
    public void historyOrderAndSize() {
        SearchHistory history = new SearchHistory(RuntimeEnvironment.getApplication());
        // tee is added twice but kept once, at the front as the newest, so the recent block reads
        // tee, kaffee.
        for (String q : new String[] {"tee", "kaffee", "tee"}) history.add(new SearchHistory.SearchHistoryItem(q, new Date()));
        List<String> shown = history.buildSuggestions(RuntimeEnvironment.getApplication(), history.getItems(), "DE");
        // Two recent entries and eight popular terms make ten, each block led by a heading that
        // starts with two dashes.
        assertEquals(List.of("--Recent searches", "tee", "kaffee", "--Popular searches", "Alverde", "Nivea Polyethylen", "Belea Shampoo",
                "Methylisothiazolinone", "Edeka", "Pizza glutenfrei", "Garnier nutrisse", "Pringles Kartoffelchips"), shown);

        // After 400 more queries only 299 remain with q399 first, and a full history gets no
        // popular block.
        for (int i = 0; i < 400; i++) history.add(new SearchHistory.SearchHistoryItem("q" + i, new Date()));
        assertEquals(299, history.getItems().size());
        assertEquals("q399", ((SearchHistory.SearchHistoryItem) history.getItems().get(0)).query);
        assertFalse(history.buildSuggestions(RuntimeEnvironment.getApplication(), history.getItems(), "DE").contains("--Popular searches"));
    }
}
