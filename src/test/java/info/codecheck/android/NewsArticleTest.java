/*
 * Opens articles from MainActivity's feed, built with NewsFeedTest's helpers and German resources,
 * and checks what NewsActivity requests, shows and starts. open finds the item by title in the
 * adapter's list, clicks the row at the same position and launches the activity the feed started.
 * Each click is followed at once by reading its intent with getNextStartedActivity, which takes
 * started intents off the queue one at a time, so the product, related-article and browser intents
 * are read in the order they were started.
 */
package info.codecheck.android;

import static info.codecheck.android.NewsFeedTest.feed;
import static info.codecheck.android.NewsFeedTest.items;
import static info.codecheck.android.NewsFeedTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.news.NewsRepository;

import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.Product;
import info.codecheck.android.offline.NoInternetActivity;
import info.codecheck.android.ui.ApplicationSelectorReceiverNews;
import info.codecheck.android.ui.article.NewsActivity;
import info.codecheck.android.ui.newsfeed.MainActivity;
import info.codecheck.android.ui.product.ProductActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;

/** An article opened from the feed, in German, against the backend stand-in. */
@Config(qualifiers = "de")
public class NewsArticleTest extends AppTest {
    /**
     * open and the offline test look this title up in the German feed; if it is not there, open
     * throws.
     */
    static final String TITLE = "Schokolade im Vergleich";

    /** Taps the feed item with the title and opens the article it starts. */
    static NewsActivity open(MainActivity main, String title) throws Exception {
        // Indices in the adapter's items list are adapter positions, so row(i) is the row of
        // items.get(i).
        List<NewsItem> items = items();
        for (int i = 0; i < items.size(); i++) {
            if (title.equals(items.get(i).title)) {
                row(i).performClick();
                // The cast fails if the click started anything other than NewsActivity.
                return (NewsActivity) next(main);
            }
        }
        throw new AssertionError(title + " not in the feed");
    }

    /**
     * Only direct children of the body are collected, in layout order, which the index-based block
     * checks rely on.
     */
    private static List<WebView> webViews(ViewGroup body) {
        List<WebView> out = new ArrayList<>();
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof WebView) out.add((WebView) body.getChildAt(i));
        }
        return out;
    }

    /**
     * The article's body is fetched with its details and shown with its product slider and
     * related news; a product, a related article and a link open where they lead.
     */
    @Test
    public void aFeedItemOpensItsArticleWithProductsAndRelatedNews() throws Exception {
        // Requests are cleared after the feed has loaded, so get(0) below is the first request the
        // article makes.
        MainActivity main = feed();
        backend.clearRequests();
        NewsActivity article = open(main, TITLE);
        assertEquals("/WebService/rest/news/id/706/7", backend.requests().get(0).path);

        // texts skips views that are not shown, so a title found here is actually on screen.
        List<String> seen = texts(article.getWindow().getDecorView());
        assertTrue(seen.contains(TITLE));
        assertTrue(seen.contains("Test · Redaktion"));
        // Passing the list as the message prints every shown text when the check fails.
        assertTrue(seen.toString(), seen.contains("Zartbitter Schokolade 70%"));
        assertTrue(seen.contains("Vollmilch Nuss Schokolade"));
        assertTrue(seen.contains("Ähnliche Artikel"));
        assertTrue(seen.contains("Palmöl: Was steckt dahinter?"));
        List<WebView> blocks = webViews(article.findViewById(R.id.newsBody));
        assertEquals(3, blocks.size());
        assertTrue(shadowOf(blocks.get(0)).getLastLoadDataWithBaseURL().data.contains("Wir haben zwei Schokoladen verglichen."));
        assertTrue(shadowOf(blocks.get(1)).getLastLoadDataWithBaseURL().data.contains("Mehr zu Kakao"));
        assertTrue(shadowOf(blocks.get(2)).getLastLoadDataWithBaseURL().data.contains("Quelle: <a href=\"https://www.example.org/schokolade\">Redaktion</a>"));
        assertEquals("the unfilled ad stays hidden", View.GONE, article.findViewById(R.id.view_ad_container).getVisibility());

        // findText gives back the product name's TextView; the click goes to its parent tile, as a
        // user would tap it.
        View tile = findText(article.getWindow().getDecorView(), "Zartbitter Schokolade 70%");
        ((View) tile.getParent()).performClick();
        Intent product = shadowOf(article).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(1001, ((Product) product.getSerializableExtra("product")).id);

        ((View) findText(article.getWindow().getDecorView(), "Palmöl: Was steckt dahinter?").getParent().getParent()).performClick();
        // Here the related article's row is the name's grandparent, one level deeper than the
        // product tile.
        Intent related = shadowOf(article).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), related.getComponent().getClassName());
        assertEquals(701, ((NewsItem) related.getSerializableExtra("news-item")).id);

        WebView body = blocks.get(0);
        // True means the app handles the link itself and the WebView does not load it; the app
        // sends it out as ACTION_VIEW.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "https://www.example.org/kakao"));
        Intent browser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.org/kakao"), browser.getData());
    }

    /**
     * Depth-first, exact-text search that returns the first match or null; the callers click the
     * result without a null check, so a missing text fails with a NullPointerException.
     */
    private static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Offline: an article the app kept nothing of shows the no-internet screen. */
    @Test
    public void offlineAnArticleNotKeptShowsNoInternet() throws Exception {
        MainActivity main = feed();
        // The app is given an empty list to keep before it goes offline, so nothing of TITLE is
        // available without a network.
        NewsRepository.keep(new ArrayList<>());
        NewsFeedTest.offline();
        // titlesAt keeps a null for each row that is no article, so indexOf gives the adapter
        // position; titles() would shift it by the ad and welcome rows.
        row(NewsFeedTest.titlesAt().indexOf(TITLE)).performClick();
        assertEquals(NoInternetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Share opens the chooser with the article's title and link; the chosen app is reported to the receiver. */
    @Test
    public void shareOpensTheChooserWithTheArticle() throws Exception {
        NewsActivity article = open(feed(), TITLE);
        article.findViewById(R.id.newsShare).performClick();

        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a blank line and the article's link.
        assertEquals(TITLE + "\n\nhttps://www.news-portal.example/n/706", send.getStringExtra(Intent.EXTRA_TEXT));
        // The system reports the app the user picked to this sender; it must wrap a broadcast to
        // ApplicationSelectorReceiverNews for the choice to be recorded.
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        PendingIntent report = ((RoboIntentSender) chosen).getPendingIntent();
        assertTrue(shadowOf(report).isBroadcast());
        assertEquals(ApplicationSelectorReceiverNews.class.getName(), shadowOf(report).getSavedIntent().getComponent().getClassName());
    }
}
