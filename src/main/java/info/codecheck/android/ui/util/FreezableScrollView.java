/*
 * Vertical scroll container that can be frozen by a flag. While frozen, it reports that it cannot
 * scroll vertically, consumes touches, ignores requests to bring child rectangles on screen, and
 * hides the focused view during size changes. Scroll changes reach an optional listener after the
 * superclass has handled them.
 */
package info.codecheck.android.ui.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class FreezableScrollView extends ScrollView
{
    public interface ScrollListener
    {
        void onScrolled(int x, int y, int oldx, int oldy);
    }

	private boolean frozen;

	private ScrollListener scrollListener;

	/**
	 * Nesting count of size changes handled while frozen; findFocus returns null whenever it is
	 * above zero.
	 */
	private int layoutDepth;

	public FreezableScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    public FreezableScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canScrollVertically(int direction)
    {
        return !frozen && super.canScrollVertically(direction);
    }

	@Override
	public View findFocus()
	{
		if (layoutDepth > 0) { return null; }
		return super.findFocus();
	}

    @Override
    protected void onScrollChanged(final int x, final int y, final int oldx, final int oldy)
    {
        super.onScrollChanged(x, y, oldx, oldy);

        if (scrollListener != null) { scrollListener.onScrolled(x, y, oldx, oldy); }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
    	// The count is raised only while frozen, so the superclass's size handling finds no
    	// focused view to keep in sight.
    	if (frozen) { layoutDepth++; }
    	super.onSizeChanged(w, h, oldw, oldh);
    	if (frozen) { layoutDepth--; }
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returning true while frozen reports the touch as handled without letting the superclass
		// scroll.
		return frozen || super.onTouchEvent(ev);
	}

	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate)
	{
		return frozen || super.requestChildRectangleOnScreen(child, rectangle, immediate);
	}

	public void setFrozen(boolean frozen)
	{
		this.frozen = frozen;
	}

    public void setOnScrollListener(ScrollListener l)
    {
        scrollListener = l;
    }

}
