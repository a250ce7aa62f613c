/*
 * Swaps every URLSpan in a builder for a subclass that draws the link without an underline,
 * keeping each span's URL and range.
 */
package info.codecheck.android.util;

import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan
{
    public URLSpanNoUnderline(String url) { super(url); }

    public static void replaceWithNoUnderline(SpannableStringBuilder spanned)
    {
        // getSpans returns an array up front, so removing and adding spans inside the loop does
        // not change what is iterated.
        for (URLSpan urlSpan : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            int start = spanned.getSpanStart(urlSpan), end = spanned.getSpanEnd(urlSpan);
            spanned.removeSpan(urlSpan);
            spanned.setSpan(new URLSpanNoUnderline(urlSpan.getURL()), start, end, 0);
        }
    }

    @Override
    public void updateDrawState(TextPaint drawState)
    {
        super.updateDrawState(drawState);
        drawState.setUnderlineText(false);
    }
}
