package info.codecheck.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.news.NewsOverviewFragment;

import info.codecheck.android.model.NewsItem;
import info.codecheck.android.ui.StaticActivity;
import info.codecheck.android.ui.article.NewsActivity;
import info.codecheck.android.ui.newsfeed.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendStub;

/** The news feed on the launcher's first tab, against the backend stand-in. */
public class NewsFeedTest extends AppTest {

    /** The launcher's feed after the first start's onboarding was done. */
    static MainActivity feed() throws Exception {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        e.putBoolean("startFirstTime", false).putBoolean("user_agreed", true).commit();
        return (MainActivity) launch(launcherIntent());
    }

    static List<NewsItem> items() {
        return MainActivity.newsFeedFragment.getAdapter().items;
    }

    static List<NewsItem.Type> types() {
        List<NewsItem.Type> out = new ArrayList<>();
        for (NewsItem i : items()) out.add(i.type);
        return out;
    }

    /** The title of each feed row, null for rows that are no article. */
    static List<String> titlesAt() {
        List<String> out = new ArrayList<>();
        for (NewsItem i : items()) out.add(i.type == NewsItem.Type.Normal ? i.title : null);
        return out;
    }

    static List<String> titles() {
        List<String> out = new ArrayList<>();
        for (NewsItem i : items()) if (i.type == NewsItem.Type.Normal) out.add(i.title);
        return out;
    }

    /** The feed row at the adapter position, scrolled into view. */
    static View row(int position) {
        RecyclerView rv = MainActivity.newsFeedFragment.getView().findViewById(R.id.recycler_view);
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not laid out", h);
        return h.itemView;
    }

    static List<String> newsListRequests() {
        List<String> out = new ArrayList<>();
        for (BackendStub.Received r : backend.requests()) if (r.path.contains("rest/news/list/")) out.add(r.path);
        return out;
    }

    /** "more news" at the end of the feed appends the next page of the stand-in's articles. */
    @Test
    public void moreNewsLoadsTheNextPage() throws Exception {
        MainActivity main = feed();
        List<String> first = titles();
        assertEquals(5, first.size());
        backend.clearRequests();

        row(types().indexOf(NewsItem.Type.MoreNews)).performClick();
        settle();

        assertEquals(List.of("/WebService/rest/news/list/5/0/5/0"), newsListRequests());
        List<String> all = titles();
        assertEquals(6, all.size());
        assertEquals(first, all.subList(0, 5));
        String oldest = all.get(5);
        assertEquals("What does vegan mean?", oldest);
        row(items().size() - 2);
        assertTrue(texts(main.getWindow().getDecorView()).contains(oldest));
    }

    /**
     * Paging: a refresh starts again from the first page, and "more news" after it continues right
     * after that page.
     */
    @Test
    public void moreNewsAfterARefreshContinuesAfterTheFirstPage() throws Exception {
        feed();
        NewsOverviewFragment f = MainActivity.newsFeedFragment;
        f.loadNews(true);
        settle();
        assertEquals(5, titles().size());
        backend.clearRequests();
        f.loadNews(false);
        settle();
        assertEquals(List.of("/WebService/rest/news/list/5/0/5/0"), newsListRequests());
        assertEquals(6, titles().size());
    }

    /**
     * Free user: the top ad leads, the welcome card follows, an ad sits in every fifth row, "more
     * news" closes the list; the stand-in's ads never fill, so their rows stay hidden.
     */
    @Test
    public void adsAndTheWelcomeCardTakeTheirPlacesAndUnfilledAdsStayHidden() throws Exception {
        feed();
        List<NewsItem.Type> t = types();
        assertEquals(NewsItem.Type.AdTop, t.get(0));
        assertEquals(NewsItem.Type.Welcome, t.get(1));
        assertEquals(NewsItem.Type.AdBig1, t.get(5));
        assertEquals(NewsItem.Type.MoreNews, t.get(t.size() - 1));
        assertEquals(9, t.size());
        View top = row(0);
        assertEquals(View.GONE, top.findViewById(R.id.view_ad_container).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.ad_switch_off).getVisibility());
    }

    /** The feed reloads when the news tab is chosen 4 hours after the last load, not before. */
    @Test
    public void theNewsTabReloadsTheFeedOnlyWhenItIsFourHoursOld() throws Exception {
        MainActivity main = feed();
        backend.clearRequests();
        loadedSecondsAgo(4 * 3600 - 60);
        main.findViewById(R.id.navigation_newsfeed).performClick();
        settle();
        assertTrue(newsListRequests().isEmpty());

        loadedSecondsAgo(4 * 3600 + 60);
        main.findViewById(R.id.navigation_newsfeed).performClick();
        settle();
        assertEquals(List.of("/WebService/rest/news/list/0/5/0"), newsListRequests());
        assertEquals(5, titles().size());
    }

    /** Backdates the feed's last load, as if it had been made that long ago. */
    private static void loadedSecondsAgo(long seconds) {
        ReflectionHelpers.setField(MainActivity.newsFeedFragment, "lastRefreshTime", System.currentTimeMillis() / 1000 - seconds);
    }

    /**
     * Offline, the news tab shows the articles the app kept from its last load, without ads or
     * "more news", and a kept article opens from them.
     */
    @Test
    public void offlineTheFeedShowsTheKeptArticles() throws Exception {
        MainActivity main = feed();
        List<String> online = titles();
        offline();
        main.findViewById(R.id.navigation_newsfeed).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView rv = MainActivity.newsFeedFragment.getView().findViewById(R.id.recycler_view);
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals(online, titles());
        row(0).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(online.get(0), ((NewsItem) article.getSerializableExtra("news-item")).title);
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
    }

    /** The welcome card opens the "how it works" page, and is marked seen and gone. */
    @Test
    public void theWelcomeCardOpensHowItWorksOnce() throws Exception {
        MainActivity main = feed();
        row(types().indexOf(NewsItem.Type.Welcome)).performClick();

        StaticActivity page = (StaticActivity) next(main);
        assertEquals(40, page.getIntent().getIntExtra("row", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("news-overview-how-it-works-seen", false));
        assertFalse(types().contains(NewsItem.Type.Welcome));
    }
}
