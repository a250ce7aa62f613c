/*
 * A TextView that shortens its text to fit at most two lines, ending the last visible line with an
 * ellipsis while keeping the earlier lines and their spans. setText does the work on every call.
 * onSizeChanged re-sets the current text when the width changes, so the cut is redone at the new
 * width. setMaxLines keeps the line limit that setText reads, and the constructor reads that limit
 * and an extra horizontal padding from XML attributes.
 */
package info.codecheck.android.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import info.codecheck.android.R;

public class EllipsizedTextView extends TextView {
    /**
     * Line limit read by setText: it comes from android:maxLines at construction, 1 if absent, and
     * is updated by setMaxLines.
     */
    private int maxLineCount;
    /**
     * Pixels taken off the width available to the text, from the first attribute of the
     * EllipsizedTextView styleable, 0 if unset.
     */
    private int extraPadding;

    public EllipsizedTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Skipping zero and unchanged widths keeps a height-only change from re-running the
        // ellipsizing.
        if (w > 0 && oldW != w) {
            setText(getText());
        }
    }

    @Override
    public void setMaxLines(final int maxlines) {
        super.setMaxLines(maxlines);

        maxLineCount = maxlines;
    }

    @Override
    public void setText(CharSequence text, final TextView.BufferType type) {
        // Width budget for the whole text across all allowed lines, used only when no layout
        // exists yet. For example, width 300, two lines, extraPadding 20 and 10 px compound
        // padding per side give 600 - 20 - 10 - 10 = 560.
        float availableTextWidth = getWidth() * maxLineCount - extraPadding - getCompoundPaddingLeft() - getCompoundPaddingRight();
        Layout layout = getLayout();

        // getLineCount and the layout describe the text already shown, not the new text, so the
        // cut follows the previous layout. With width 0, as during construction, with a single
        // line, or with a limit above two, the text passes through unchanged.
        if (getWidth() != 0 && getLineCount() >= 2 && maxLineCount <= 2) {
            if (layout != null) {
                // ellipsize only the last visible line, keeping the text before it
                float lineWidth = getWidth() - extraPadding - getCompoundPaddingLeft() - getCompoundPaddingRight();

                // Start of the last allowed line (line index 1 for a limit of 2), clamped so that
                // a shorter new text cannot give an index past its end.
                int lineStart = Math.min(layout.getLineStart(maxLineCount - 1), text.length());

                // Only the tail from that line start is cut, to the width of one line. With the
                // numbers above that is 300 - 20 - 10 - 10 = 260 px, ending in an ellipsis.
                CharSequence ellipsized = TextUtils.ellipsize(text.subSequence(lineStart, text.length()), getPaint(), lineWidth, TextUtils.TruncateAt.END, false, null);

                SpannableStringBuilder newText = new SpannableStringBuilder();

                // toString drops the spans from both parts, which is why they are copied back
                // below.
                newText.append(text.toString(), 0, lineStart);
                if (!TextUtils.isEmpty(ellipsized)) {
                    newText.append(ellipsized.toString());
                }

                // Spans of the original text are reattached at their original offsets, which still
                // match inside the unchanged prefix. Spans that start past the new end are
                // dropped, and the others are clipped to it.
                if (text instanceof Spanned) {
                    Spanned sText = (Spanned) text;
                    Object[] spans = sText.getSpans(0, sText.length(), Object.class);
                    int appendedLength = newText.length();
                    for (int i = 0; i < spans.length; i++) {
                        Object span = spans[i];
                        int start = sText.getSpanStart(span);
                        int end = sText.getSpanEnd(span);
                        int flags = sText.getSpanFlags(span);
                        if (start <= appendedLength) {
                            newText.setSpan(span, start, Math.min(end, appendedLength), flags);
                        }
                    }
                }

                text = newText;
            } else {
                text = TextUtils.ellipsize(text, getPaint(), availableTextWidth, TextUtils.TruncateAt.END, false, null);
            }
        }

        super.setText(text, type);
    }

    public EllipsizedTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The line limit defaults to one line when android:maxLines is not given.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines}, defStyle, 0);
        maxLineCount = a.getInteger(0, 1);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.EllipsizedTextView, defStyle, 0);
        try {
            extraPadding = a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }
}
