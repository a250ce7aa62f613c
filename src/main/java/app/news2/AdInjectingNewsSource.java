/*
 * Builds one page of the news feed. It advances the fragment's page counter and strips earlier
 * synthetic items from the fragment's adapter. It then optionally keeps the adapter's remaining
 * items, appends this page's articles, and inserts a welcome card, ad slots and a closing
 * more-news item. Ads are inserted and loaded only when the user is not subscribed.
 */
package app.news2;

import android.preference.PreferenceManager;

import app.news.NewsFeedAdapter;
import app.news.NewsOverviewFragment;

import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.NewsList;
import info.codecheck.android.monetization.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AdInjectingNewsSource implements NewsSource {

    /**
     * When true, items still in the adapter after the purge come before this page's articles, so
     * the returned list extends what is already shown.
     */
    private boolean includeStickies;

    private NewsList baseList;

    public AdInjectingNewsSource(boolean includeStickies, NewsList list) {
        Intrinsics.checkNotNullParameter(list, "list");
        this.includeStickies = includeStickies;
        this.baseList = list;
    }

    @Override
    public List<NewsItem> getNews(NewsOverviewFragment newsFragment, boolean skipAdvertorials) {
        Intrinsics.checkNotNullParameter(newsFragment, "newsFragment");
        // The page counter grows by the number of articles in this page, not by one. Example: at
        // 20 with 10 articles it becomes 30.
        newsFragment.setCurrentPage(newsFragment.getCurrentPage() + baseList.newsList.size());
        boolean showAds = !SubscriptionManager.Companion.getInstance().isSubscribed();
        // Ad loading is requested only while the fragment is refreshing and the user is not
        // subscribed.
        if (newsFragment.getRefreshing() && showAds) newsFragment.loadAds();

        List<NewsItem> list = new ArrayList<>();
        // Synthetic items are removed from the adapter and rebuilt below
        ArrayList<NewsItem.Type> typesToDelete = new ArrayList<>();
        typesToDelete.add(NewsItem.Type.Welcome);
        typesToDelete.add(NewsItem.Type.AdTop);
        typesToDelete.add(NewsItem.Type.AdBig1);
        typesToDelete.add(NewsItem.Type.AdBig2);
        typesToDelete.add(NewsItem.Type.AdBig3);
        typesToDelete.add(NewsItem.Type.AdBig4);
        typesToDelete.add(NewsItem.Type.MoreNews);
        typesToDelete.add(NewsItem.Type.NoBookmarks);
        typesToDelete.add(NewsItem.Type.Loader);
        NewsFeedAdapter adapter = newsFragment.getAdapter();
        // Purging these types first keeps the welcome card, ads, loader and more-news item from
        // being carried over as stickies and then added a second time below.
        if (adapter != null) adapter.removeItemsOfTypes(typesToDelete);
        if (includeStickies) {
            List<NewsItem> stickies = null;
            adapter = newsFragment.getAdapter();
            if (adapter != null) stickies = adapter.getNewsItems();
            if (stickies == null) stickies = new ArrayList<>();
            list.addAll(stickies);
        }
        for (NewsItem news : baseList.newsList) {
            // An item with a positive advertorial value is dropped only when the caller asks to
            // skip advertorials.
            if (news.advertorial > 0 && skipAdvertorials) continue;
            list.add(news);
        }
        // The preference is only read here and defaults to false, so the welcome card stays at the
        // top until that key holds true.
        boolean howItWorksSeen = PreferenceManager.getDefaultSharedPreferences(newsFragment.getActivity()).getBoolean("news-overview-how-it-works-seen", false);
        if (!howItWorksSeen) {
            NewsItem news = new NewsItem();
            news.type = NewsItem.Type.Welcome;
            list.add(0, news);
        }
        // Each ad goes in after the earlier insertions, so later indexes count them, and a slot is
        // used only if the list is longer than its index. Example: the welcome card plus 20
        // articles plus AdTop make 22 items. AdBig1 lands at 5, AdBig2 at 10, AdBig3 at 15 and
        // AdBig4 at 20, giving 26 items. With 3 articles and no welcome card, the list has 4 items
        // and only AdTop is added.
        if (showAds) {
            NewsItem news1 = new NewsItem();
            news1.type = NewsItem.Type.AdTop;
            list.add(0, news1);
            if (list.size() > 5) {
                NewsItem news5 = new NewsItem();
                news5.type = NewsItem.Type.AdBig1;
                list.add(5, news5);
            }
            if (list.size() > 10) {
                NewsItem news10 = new NewsItem();
                news10.type = NewsItem.Type.AdBig2;
                list.add(10, news10);
            }
            if (list.size() > 15) {
                NewsItem news15 = new NewsItem();
                news15.type = NewsItem.Type.AdBig3;
                list.add(15, news15);
            }
            if (list.size() > 20) {
                NewsItem news20 = new NewsItem();
                news20.type = NewsItem.Type.AdBig4;
                list.add(20, news20);
            }
        }
        NewsItem newsMore = new NewsItem();
        newsMore.type = NewsItem.Type.MoreNews;
        // MoreNews always ends the list, after any ads, even when there are no articles.
        list.add(newsMore);
        return list;
    }
}
