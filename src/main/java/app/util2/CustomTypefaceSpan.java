/*
 * Text span that draws and measures text in a typeface loaded from the app's assets under
 * fonts/<name>. Typefaces are cached by name in a static LRU cache of up to 12 entries shared by
 * all instances. Both update methods set the same typeface and subpixel flag, so measured widths
 * match the drawn text.
 */
package app.util2;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class CustomTypefaceSpan extends MetricAffectingSpan {
    private Typeface typeface;

    private static LruCache<String, Typeface> cache = new LruCache<String, Typeface>(12);

    public CustomTypefaceSpan(Context context, String typefaceName) {
        Typeface useFont = cache.get(typefaceName);
        if (useFont == null) {
            useFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format("fonts/%s", typefaceName));
            cache.put(typefaceName, useFont);
        }
        this.typeface = useFont;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(this.typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        tp.setTypeface(this.typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
