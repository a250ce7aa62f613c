// Stand-in for the uCrop library (com.yalantis.ucrop), which is not served: the largest bitmap side worth
// decoding for this screen.
package com.yalantis.ucrop.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class BitmapLoadUtils {

    /** The screen's diagonal in pixels, so a decoded picture is never larger than the screen can show. */
    public static int calculateMaxBitmapSize(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return (int) Math.sqrt((double) m.widthPixels * m.widthPixels + (double) m.heightPixels * m.heightPixels);
    }
}
