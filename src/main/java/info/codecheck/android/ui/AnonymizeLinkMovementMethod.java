/*
 * Intercepts touches on links in a TextView so that a link whose URL is the literal string
 * "anonymize.ip" switches the application's analytics to anonymized IPs instead of behaving as a
 * normal link. Every other touch goes to the standard LinkMovementMethod handling. One shared
 * instance is created lazily and reused.
 */
package info.codecheck.android.ui;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import info.codecheck.android.CodecheckApplication;

public class AnonymizeLinkMovementMethod extends LinkMovementMethod {
    private static AnonymizeLinkMovementMethod instance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static MovementMethod getInstance() {
        if (instance == null) instance = new AnonymizeLinkMovementMethod();
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the press is inspected, so the anonymize action runs as the finger goes down rather
        // than on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts the touch point from view coordinates into layout coordinates by removing
            // padding and adding scroll; for example, x=50 with 10 px left padding and no scroll
            // becomes layout x=40.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // An empty start and end range returns the clickable spans that cover the touched
            // character offset.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                if (link[0] instanceof URLSpan) {
                    URLSpan urlSpan = (URLSpan) link[0];
                    if ("anonymize.ip".equals(urlSpan.getURL())) {
                        ((CodecheckApplication) widget.getContext().getApplicationContext()).anonymiseAnalyticsIp();
                        // Returns without calling super, so this press is not passed to the link
                        // movement handling.
                        return false;
                    }
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
