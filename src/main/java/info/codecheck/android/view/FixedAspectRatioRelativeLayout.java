/*
 * Measures itself to a width:height ratio read from attributes (4:3 by default), then measures its
 * children with exact specs for that size.
 */
package info.codecheck.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import info.codecheck.android.R;

public class FixedAspectRatioRelativeLayout extends RelativeLayout
{
	public FixedAspectRatioRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        readAttributes(context, attrs);
	}

    public FixedAspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

	private int aspectHeight;

	private int aspectWidth;

    private void readAttributes(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
        aspectWidth  = a.getInt(1, 4);
        aspectHeight = a.getInt(0, 3);
        a.recycle();
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        int wm = MeasureSpec.getMode(widthMeasureSpec), hm = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        int aw = aspectWidth, ah = aspectHeight;
        // determine the measured dimension from the mode constraints
        int mw = w, mh = h;
        // Width implied by the given height and height implied by the given width, rounded to
        // nearest; with 4:3, h = 300 gives mwA = 400 and w = 400 gives mhA = 300.
        int mwA = (int) ((double) (h * aw) / ah + 0.5);
        int mhA = (int) ((double) (w * ah) / aw + 0.5);
        // If both sides are exact, the given size is kept. Otherwise an exact side drives the
        // other. With neither exact, an AT_MOST width drives the height, else an AT_MOST height
        // drives the width, else both unspecified sizes pass through.
        if (wm != MeasureSpec.EXACTLY || hm != MeasureSpec.EXACTLY) {
            if (wm != MeasureSpec.EXACTLY) {
                if (hm != MeasureSpec.EXACTLY)
                    if      (wm == MeasureSpec.AT_MOST)  { mw = w;  mh = mhA; }
                    else if (hm == MeasureSpec.AT_MOST)  { mw = mwA; mh = h;  }
                    else                                 { mw = w;  mh = h;  }
                else { mw = mwA; mh = h; }
            } else /* hm != MeasureSpec.EXACTLY */       { mw = w;  mh = mhA; }
        }
        // measured dimension must respect the AT_MOST constraint
        if (wm == MeasureSpec.AT_MOST && mw > w) { mw = w; mh = mhA; }
        // Runs after the width check and can override it; e.g. 4:3 with width at most 400 and
        // height at most 200 first gives 400 x 300, then this gives 267 x 200.
        if (hm == MeasureSpec.AT_MOST && mh > h) { mw = mwA; mh = h; }
        // layout and measure child
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY)
        );
	}
}
