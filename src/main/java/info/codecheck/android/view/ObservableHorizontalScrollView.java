/*
 * Horizontal scroll container that reports each change of scroll offset to a single optional
 * listener, called after the superclass has handled the change.
 */
package info.codecheck.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView
{
    public interface ScrollViewListener
    {

        void onScrolled(int x, int y, int oldx, int oldy);

    }

    /**
     * Replaced, not added to, by setScrollViewListener; null means no callback.
     */
    ScrollViewListener scrollListener;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy)
    {
        super.onScrollChanged(x, y, oldx, oldy);

        if (scrollListener != null) { scrollListener.onScrolled(x, y, oldx, oldy); }
    }

    public void setScrollViewListener(ScrollViewListener l)
    {
        this.scrollListener = l;
    }

}
