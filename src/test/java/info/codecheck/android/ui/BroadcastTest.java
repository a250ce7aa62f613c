/*
 * Sends each broadcast the screens listen for to an already running screen and checks its visible
 * reaction: the push-message dialog, the open-screen action, a server change, an ad provider
 * change and a category refresh. openTheFeed clears the first-start flag and launches the feed
 * before every test, and the feed is kept in the shared field. Most broadcasts go through
 * LocalBroadcastManager, while ACTION_OPEN_SCREEN goes as a global broadcast limited to the app's
 * package. Results are read from the intents the screen starts or from the backend stub's request
 * log.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import info.codecheck.android.AppTest;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.article.NewsActivity;
import info.codecheck.android.ui.product.ProductActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendStub;

/** The broadcasts the screens register for, each sent as its sender would send it to a running screen. */
public class BroadcastTest extends AppTest {
    private Activity feed;

    @Before
    public void openTheFeed() throws Exception {
        // commit stores the flag synchronously, before the feed is launched.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("startFirstTime", false).commit();
        feed = launch(launcherIntent());
    }

    @Test
    public void aPushMessageAsksWhetherToOpenTheArticle() {
        NewsItem news = new NewsItem();
        news.id = 701;
        news.title = "Palm oil";
        // Only id and title are set on the news item, which is sent in the "news" extra.
        LocalBroadcastManager.getInstance(feed).sendBroadcast(new Intent(BaseActivity.ACTION_PUSH_MSG_RECEIVED).putExtra("news", news));
        // Runs the queued main-looper work so the broadcast is handled and its dialog shown.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the framework AlertDialog, unlike the appcompat dialogs the account screens use.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens NewsActivity with the pushed item under "news-item".
        Intent article = shadowOf(feed).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(701L, ((NewsItem) article.getSerializableExtra("news-item")).id);
    }

    @Test
    public void theScenarioActionOpensTheProductOrArticleItNames() {
        // setPackage keeps the broadcast within this app. The "item" extra chooses the screen and
        // "id" the entry.
        feed.sendBroadcast(new Intent(BaseActivity.ACTION_OPEN_SCREEN).setPackage(feed.getPackageName()).putExtra("item", "product").putExtra("id", 1002L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent product = shadowOf(feed).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(1002L, ((Product) product.getSerializableExtra("product")).id);

        // With "news" as the item, the same action opens the article with id 702.
        feed.sendBroadcast(new Intent(BaseActivity.ACTION_OPEN_SCREEN).setPackage(feed.getPackageName()).putExtra("item", "news").putExtra("id", 702L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(702L, ((NewsItem) shadowOf(feed).getNextStartedActivity().getSerializableExtra("news-item")).id);
    }

    @Test
    public void aServerChangeReloadsTheFeedAndAnAdProviderChangeTheAds() throws Exception {
        // Clears the log so the count below only sees requests caused by the broadcast.
        backend.clearRequests();
        LocalBroadcastManager.getInstance(feed).sendBroadcast(new Intent("change_server"));
        settle();
        int reloads = 0;
        // Counts feed list requests. Any number above zero counts as a reload.
        for (BackendStub.Received r : backend.requests()) if (r.path.contains("rest/news/list")) reloads++;
        assertTrue("the feed was not reloaded", reloads > 0);

        LocalBroadcastManager.getInstance(feed).sendBroadcast(new Intent("ad_provider_changed"));
        settle();
        // A loose check: more than two texts must remain on the feed after the ad change.
        assertTrue("the articles are gone", texts(feed.getWindow().getDecorView()).size() > 2);
    }

    @Test
    public void refreshPageReloadsTheMainCategoriesAndTheCategoryItNames() throws Exception {
        Activity root = CatalogTest.categories();
        backend.clearRequests();
        LocalBroadcastManager.getInstance(root).sendBroadcast(new Intent("refresh_page"));
        // Polls until a main-categories request reaches the stub.
        CatalogTest.until("the main categories reload", () -> requestsTo("/rest/gcat/") > 0);

        CatalogTest.tap(root, "Getränke");
        Activity drinks = CatalogTest.follow(root);
        CatalogTest.until("the drinks", () -> CatalogTest.shows(drinks, "Apfelschorle"));
        backend.clearRequests();
        // A refresh naming another category, 999, must not reload category 300.
        LocalBroadcastManager.getInstance(drinks).sendBroadcast(new Intent("refresh_page").putExtra("category_id", 999L));
        settle();
        assertEquals("another category's refresh reloads this one", 0, requestsTo("/rest/cat3/id/300/"));
        LocalBroadcastManager.getInstance(drinks).sendBroadcast(new Intent("refresh_page").putExtra("category_id", 300L));
        // A refresh naming this category's id, 300, must reload it.
        CatalogTest.until("the drinks reload", () -> requestsTo("/rest/cat3/id/300/") > 0);
    }
}
