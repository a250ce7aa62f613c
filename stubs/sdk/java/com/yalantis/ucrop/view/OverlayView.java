// Stand-in for the uCrop library (com.yalantis.ucrop), which is not served: an empty overlay; it draws no
// crop frame or grid.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class OverlayView extends View {

    public OverlayView(Context context) {
        super(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFreestyleCropMode(int mode) {
        // No crop frame in the stand-in, so there is nothing to drag.
    }

    public void setShowCropGrid(boolean show) {
        // No grid is drawn in the stand-in.
    }
}
