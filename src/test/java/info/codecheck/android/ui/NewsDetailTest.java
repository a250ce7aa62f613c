/*
 * Checks the article detail screen under a German configuration. Launching it with a teaser item
 * makes it fetch the full article from the backend, then show the header, the body split into
 * WebViews, a tweet link, an ad slot and the related articles. The other tests check that
 * DateFormatter uses the medium date style of the context's locale, that HtmlUtils.replaceAll
 * handles a replacement containing the searched text, and that NewsContentParser splits content
 * into typed blocks followed by a source line.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import info.codecheck.android.AppTest;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.ui.util.BannerAd;
import info.codecheck.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The older article screen, in German, started from its intent against the backend stand-in. */
@Config(qualifiers = "de")
public class NewsDetailTest extends AppTest {

    /**
     * An item from the list (no details yet) is fetched with its details and shown: header image
     * and its source, the body with its image, the tweet as its link, an empty ad slot and the
     * related articles.
     */
    @Test
    public void anArticleShowsItsBodyImagesTweetEmptyAdSlotAndRelatedItems() throws Exception {
        // Only the id and title are set, as for a list entry, so the screen has to request the
        // rest.
        NewsItem teaser = new NewsItem();
        teaser.id = 714;
        teaser.title = "Etiketten lesen";
        // Cleared first, so the check below sees only the requests this launch sent.
        backend.clearRequests();
        Activity a = launch(new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("news", teaser));

        assertTrue(backend.requests().stream().anyMatch(r -> r.path.equals("/WebService/rest/news/id/714/7")));
        List<String> seen = texts(a.getWindow().getDecorView());
        // The German header, the date in German medium style and the photo credit all come from
        // the article the backend returns.
        assertTrue(seen.toString(), seen.containsAll(List.of("Etiketten lesen", "Ratgeber \u2013 von Redaktion", "10.01.2022", "Foto: Redaktion")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_view).getVisibility());
        assertTrue(seen.toString(), seen.contains("https://twitter.com/i/web/status/1234567890"));
        assertTrue(seen.toString(), seen.containsAll(List.of("Regional einkaufen", "Was bedeutet vegan?")));

        ViewGroup body = a.findViewById(R.id.news_body);
        List<String> html = new ArrayList<>();
        BannerAd slot = null;
        // Walks the body's children: each WebView adds the HTML it loaded, and any child holding
        // the ad container gives the BannerAd.
        for (int i = 0; i < body.getChildCount(); i++) {
            View v = body.getChildAt(i);
            if (v instanceof WebView) html.add(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
            ViewGroup ad = v.findViewById(R.id.view_ad_container);
            if (ad != null) slot = (BannerAd) ad.getChildAt(0);
        }
        // Three HTML pieces: the first holds the body text and the rest/img image path, the second
        // the closing text, and the last the source line.
        assertEquals(3, html.size());
        assertTrue(html.get(0), html.get(0).contains("Das Etikett nennt alle Zutaten.") && html.get(0).contains("rest/img/id/9001/"));
        assertTrue(html.get(1).contains("Mehr lesen Sie im Ratgeber."));
        assertTrue(html.get(2).contains("Quelle: "));
        // The slot must exist yet be not ready and hidden; a body without an ad container leaves
        // slot null and fails here.
        assertTrue("the ad slot is there and stays empty", !slot.isReady() && slot.getVisibility() == View.GONE);
    }

    /** The date in the medium style of the screen's language. */
    @Test
    public void datesAreShownInTheLanguagesMediumStyle() {
        // GregorianCalendar months start at 0, so 2 is March and the date is 1 March 2024.
        Date date = new GregorianCalendar(2024, 2, 1).getTime();
        CodecheckApplication app = (CodecheckApplication) RuntimeEnvironment.getApplication();
        // The class runs with the de qualifier, so the app's own context formats the date as
        // 01.03.2024.
        assertEquals("01.03.2024", DateFormatter.format(date, app));
        // A copy of the configuration with the US locale; a context created from it gives the
        // English medium style, "Mar 1, 2024".
        android.content.res.Configuration english = new android.content.res.Configuration(app.getResources().getConfiguration());
        english.setLocale(java.util.Locale.US);
        assertEquals("Mar 1, 2024", DateFormatter.format(date, app.createConfigurationContext(english)));
    }

    /** The formatter's template text is replaced once where a value holds what it replaces. */
    @Test
    public void aValueHoldingWhatItReplacesIsInsertedOnce() throws Exception {
        // Runs on another thread with a 10-second limit, so a replace loop that kept finding the
        // "&" it had just inserted would fail by timeout instead of hanging the run.
        assertEquals("Salt &amp; pepper", java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            StringBuilder b = new StringBuilder("Salt & pepper");
            app.util2.HtmlUtils.replaceAll(b, "&", "&amp;");
            return b.toString();
        }).get(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** The parser splits tweets out of the formatter's blocks: HTML pieces, tweets, product lists, ads, attribution. */
    @Test
    public void theParserSplitsTheBodyIntoBlocks() {
        NewsItem n = new NewsItem();
        // Content made of "a", a tweet blockquote for status 42, a product list with ids 1 and 2,
        // an ad div and "b".
        n.content = "a<blockquote class=\"twitter-tweet\"><a href=\"https://twitter.com/x/status/42\">t</a></blockquote>"
                + "<div data-codecheck-product-id-list=\"1,2\"></div><div class=\"news-ad\"></div>b";
        n.source = "Quelle";
        // parse returns blocks of several types, hence List<?>.
        List<?> blocks = new NewsContentParser((CodecheckApplication) RuntimeEnvironment.getApplication()).parse(n);
        // Six blocks: "a", the tweet, the products, the ad marker, "b", and a paragraph built from
        // n.source.
        assertEquals(6, blocks.size());
        assertEquals("a", blocks.get(0));
        assertEquals(42L, ((NewsContentParser.TweetBlock) blocks.get(1)).tweetId);
        assertEquals(2, ((info.codecheck.android.model.AlternativeProducts) blocks.get(2)).productList.size());
        assertTrue(blocks.get(3) instanceof NewsContentFormatter.NewsAdMarker);
        assertEquals("b", blocks.get(4));
        assertEquals("<p>Quelle: Quelle</p>", blocks.get(5));
    }
}
