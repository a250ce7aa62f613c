// Stand-in for the VAST media player SDK's screen helpers (com.minevel); the SDK is not served.
package com.minevel.utilities;

import android.content.res.Resources;

/** The screen's size in pixels, which a fullscreen player fills. */
public class VPUtilities {
    public static int getWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
