package info.codecheck.android.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.style.ImageSpan;

/** The play symbol before the title of a video article, with space on its right. */
public class PlayButtonSpan extends ImageSpan {
    private final int padding;

    public PlayButtonSpan(Context context, int drawableRes, int paddingPx) {
        super(context, drawableRes, ImageSpan.ALIGN_BASELINE);
        this.padding = paddingPx;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return super.getSize(paint, text, start, end, fm) + padding;
    }
}
