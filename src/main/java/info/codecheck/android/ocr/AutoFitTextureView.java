package info.codecheck.android.ocr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that is,
     * calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(int width, int height) {
        // Zero is accepted and means no ratio, in which case onMeasure uses the full given size.
        if (width >= 0 && height >= 0) {
            this.ratioWidth = width;
            this.ratioHeight = height;
            // requestLayout makes the new ratio apply on the next measure pass.
            this.requestLayout();
        } else {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == this.ratioWidth || 0 == this.ratioHeight) {
            this.setMeasuredDimension(width, height);
        } else if (width < height * this.ratioWidth / this.ratioHeight) {
            this.setMeasuredDimension(width, width * this.ratioHeight / this.ratioWidth);
        } else {
            this.setMeasuredDimension(height * this.ratioWidth / this.ratioHeight, height);
        }
    }
}
