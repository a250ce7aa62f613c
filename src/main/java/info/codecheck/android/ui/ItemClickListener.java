package info.codecheck.android.ui;

import info.codecheck.android.model.NewsItem;

/** Told which news row of the older news list the user tapped. */
public interface ItemClickListener {
    void onItemClick(NewsItem item);
}
