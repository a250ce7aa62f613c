// Stand-in for the uCrop library (com.yalantis.ucrop), which is not served.
package com.yalantis.ucrop.callback;

import android.net.Uri;

/**
 * Told when the image has been written to the output Uri, or why it could not be.
 */
public interface BitmapCropCallback {

    void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onCropFailure(Throwable t);
}
