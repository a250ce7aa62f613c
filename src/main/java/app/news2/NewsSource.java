/*
 * Supplies the list of feed items for a news overview fragment.
 */
package app.news2;

import app.news.NewsOverviewFragment;

import info.codecheck.android.model.NewsItem;

import java.util.List;

public interface NewsSource {
    List<NewsItem> getNews(NewsOverviewFragment newsFragment, boolean skipAdvertorials);
}
