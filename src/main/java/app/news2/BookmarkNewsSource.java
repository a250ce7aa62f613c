/*
 * Turns stored bookmark previews into feed items, one per bookmark in list order. When there are
 * no bookmarks, it returns a single NoBookmarks placeholder instead. Unlike the ad-injecting
 * source, it adds no ads, welcome card or more-news item.
 */
package app.news2;

import app.news.NewsOverviewFragment;

import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.NewsList;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class BookmarkNewsSource implements NewsSource {
    /**
     * Held by reference, so changes made to the passed list after construction appear in later
     * getNews calls.
     */
    private List<ArticlePreview> bookmarks;

    public BookmarkNewsSource(List<ArticlePreview> bookmarks) {
        Intrinsics.checkNotNullParameter(bookmarks, "bookmarks");
        this.bookmarks = bookmarks;
    }

    @Override
    public List<NewsItem> getNews(NewsOverviewFragment newsFragment, boolean skipAdvertorials) {
        Intrinsics.checkNotNullParameter(newsFragment, "newsFragment");

        NewsList list = new NewsList();
        // The NewsList only serves as a holder; its inner list is what gets returned.
        list.newsList = new ArrayList<>();

        if (bookmarks.isEmpty()) {
            NewsItem item = new NewsItem();
            item.type = NewsItem.Type.NoBookmarks;
            list.newsList.add(item);
        } else {
            for (ArticlePreview bookmark : bookmarks) {
                NewsItem newItem = new NewsItem();
                // Each item takes its data from the preview through fill, so the returned items
                // mirror the bookmarks one to one.
                newItem.fill(bookmark);
                list.newsList.add(newItem);
            }
        }

        return list.newsList;
    }
}
