/*
 * Draws three dots in a row whose colors pulse between a light and a dark color in turn. A Handler
 * reposts a ticker every 50 ms that advances tick and invalidates, and onDraw derives each dot's
 * color from tick with a per-dot offset. Attach and visibility callbacks start or stop the ticker,
 * and detach stops it. Both measuring and drawing cap rad so the row fits the padded space.
 */
package info.codecheck.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import info.codecheck.android.R;

/** Three dots that cycle between a light and a dark color one at a time. */
public class DotsLoadingIndicator extends View
{
    private Handler handler;

    private Runnable ticker;

    /**
     * Animation step, kept in the range 0 to 23 by the ticker.
     */
    private int tick;

    private int rad;

    private int lightColor;

    private int darkColor;

    public DotsLoadingIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public DotsLoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Starts only when shown and no ticker exists, and stops only when hidden while one exists, so
     * repeated callbacks do not stack tickers.
     */
    private void refreshAnimation()
    {
        boolean shown = isShown();
        if (shown && ticker == null) { startAnimation(); }
        if (!shown && ticker != null) { stopAnimation(); }
    }

    private Runnable createTicker()
    {
        return new Runnable() {
            @Override
            public void run()
            {
                // Returning without reposting ends the loop once the view is no longer shown.
                if (!DotsLoadingIndicator.this.isShown()) { return; }
                tick++;
                if (tick >= 24) { tick = 0; }
                DotsLoadingIndicator.this.invalidate();
                handler.postDelayed(ticker, 50);
            }
        };
    }

    private int colorForDot(int i)
    {
        float frac = 0.05f * tick;  // one full color loop takes 1.2 seconds
        frac += 0.24f * (i + 1);    // next dot is offset by 0.24 seconds
        // One subtraction suffices because the largest value is 0.05 * 23 + 0.24 * 3 = 1.87, which
        // becomes 0.67.
        frac = frac > 1.2f ? frac - 1.2f : frac;
        // Folds 0..1.2 into a ramp that rises to 1 at 0.6 and falls back, used as the light
        // color's weight; e.g. tick 0, dot 0 gives 0.24 / 0.6 = 0.4, so 40% light and 60% dark.
        frac = frac < 0.6f ? frac / 0.6f : (1.2f - frac) / 0.6f;
        return blendColors(lightColor, darkColor, frac);
    }

    /**
     * Blends each 8-bit ARGB channel separately and rounds to nearest with + 0.5; e.g. red 0xF2
     * and 0xD0 at 0.5 give 242 * 0.5 + 208 * 0.5 = 225.
     */
    private static int blendColors(int color_1st, int color_2nd, float frac_1st)
    {
        int a1 = (color_1st >> 24) & 0xff, r1 = (color_1st >> 16) & 0xff, g1 = (color_1st >> 8) & 0xff,
            b1 = color_1st & 0xff;
        int a2 = (color_2nd >> 24) & 0xff, r2 = (color_2nd >> 16) & 0xff, g2 = (color_2nd >> 8) & 0xff,
            b2 = color_2nd & 0xff;
        float frac_2nd = 1 - frac_1st;
        int a = (int) (a1 * frac_1st + a2 * frac_2nd + 0.5f);
        int r = (int) (r1 * frac_1st + r2 * frac_2nd + 0.5f);
        int g = (int) (g1 * frac_1st + g2 * frac_2nd + 0.5f);
        int b = (int) (b1 * frac_1st + b2 * frac_2nd + 0.5f);
        return ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.dots_loading);
        float density = getResources().getDisplayMetrics().density;
        // Index 1 of the styled attributes is the light color and index 0 the dark one, with the
        // literals as fallbacks; rad is not read from attributes but is 6 scaled by screen
        // density.
        lightColor = a.getColor(1, 0xFFF2F3F4);
        darkColor = a.getColor(0, 0xFFD0D0D0);
        rad = (int) (6 * density);
        a.recycle();
    }

    public int getDarkColor() { return darkColor; }

    public int getLightColor() { return lightColor; }

    public int getRad() { return rad; }

    public void startAnimation()
    {
        tick = 0;  // or start where we are
        // The handler is created lazily and dropped in stopAnimation; a ticker that is already
        // posted is removed first, so only one loop runs.
        if (handler == null) { handler = new Handler(); }
        else if (ticker != null) { handler.removeCallbacks(ticker); }
        ticker = createTicker();
        handler.post(ticker);
    }

    public void stopAnimation()
    {
        if (handler != null && ticker != null) { handler.removeCallbacks(ticker); }
        ticker = null;
        handler = null;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        refreshAnimation();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int width = getWidth(), height = getHeight();
        int pl = getPaddingLeft(), pr = getPaddingRight(), pt = getPaddingTop(), pb = getPaddingBottom();
        int rad = this.rad;
        int cw = width - pl - pr, ch = height - pt - pb;
        // Three dots spaced 3 * rad apart span 8 * rad across and 2 * rad high, so rad is capped
        // at an eighth of the content width and half the content height; e.g. a content width of
        // 80 caps it at 10.
        int dx = cw / 8;
        int dy = ch / 2;
        rad = Math.min(rad, Math.min(dx, dy));
        int x = pl + cw / 2;
        int y = pt + ch / 2;

        Paint dotFg = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotFg.setStyle(Paint.Style.FILL);

        dotFg.setColor(colorForDot(0));
        canvas.drawCircle(x - 3 * rad, y, rad, dotFg);
        dotFg.setColor(colorForDot(1));
        canvas.drawCircle(x, y, rad, dotFg);
        dotFg.setColor(colorForDot(2));
        canvas.drawCircle(x + 3 * rad, y, rad, dotFg);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wm = MeasureSpec.getMode(widthMeasureSpec), hm = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        int pl = getPaddingLeft(), pr = getPaddingRight(), pt = getPaddingTop(), pb = getPaddingBottom();
        int rad0 = rad;
        int pw = pl + pr, ph = pt + pb;
        int rad1 = rad0;
        if (wm != MeasureSpec.UNSPECIFIED) {
            int cw = w - pw;
            int dx = cw / 8;
            rad1 = Math.min(rad0, dx);
        }
        if (hm != MeasureSpec.UNSPECIFIED) {
            int ch = h - ph;
            int dy = ch / 2;
            rad1 = Math.min(rad1, dy);
        }
        // determine measured size
        int w1 = w;
        int h1 = h;
        // Each non-exact dimension takes only what the dots need, e.g. rad1 12 with no padding
        // gives 96 by 24; an exact spec keeps its size.
        if (wm != MeasureSpec.EXACTLY) { w1 = pw + rad1 * 8; }
        if (hm != MeasureSpec.EXACTLY) { h1 = ph + rad1 * 2; }
        setMeasuredDimension(w1, h1);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        refreshAnimation();
    }

    public void setDarkColor(int color)
    {
        this.darkColor = color;
    }

    public void setLightColor(int lightColor)
    {
        this.lightColor = lightColor;
    }

    public void setRad(int rad)
    {
        this.rad = rad;
    }
}
