/*
 * Gets the localized news list from a new NewsRepository on each call and returns that list's
 * items directly. Unlike the ad-injecting source, it adds no synthetic items.
 */
package app.news2;

import app.news.NewsOverviewFragment;
import app.news.NewsRepository;

import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.NewsList;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteNewsSource implements NewsSource {

    @Override
    public List<NewsItem> getNews(NewsOverviewFragment newsFragment, boolean skipAdvertorials) {
        Intrinsics.checkNotNullParameter(newsFragment, "newsFragment");
        NewsList list = new NewsRepository().localizedNewsList();
        return list.newsList;
    }
}
