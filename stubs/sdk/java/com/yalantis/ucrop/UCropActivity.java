// Stand-in for the uCrop library (com.yalantis.ucrop), which is not served: only the constant the app reads.
package com.yalantis.ucrop;

import android.graphics.Bitmap;

/**
 * The app never starts this screen; it only takes the default format for saving a crop.
 */
public final class UCropActivity {

    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    private UCropActivity() {
    }
}
