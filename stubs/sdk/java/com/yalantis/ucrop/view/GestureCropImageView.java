// Stand-in for the uCrop library (com.yalantis.ucrop), which is not served: no gestures and no cropping;
// "crop and save" writes the whole loaded image to the output Uri.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.IOException;
import java.io.OutputStream;

public class GestureCropImageView extends TransformImageView {

    public GestureCropImageView(Context context) {
        super(context);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotateEnabled(boolean enabled) {
        // The stand-in handles no gestures.
    }

    public void setScaleEnabled(boolean enabled) {
        // The stand-in handles no gestures.
    }

    /**
     * Compresses the loaded image, uncropped, to the output Uri given to setImageUri, replacing what
     * was there.
     */
    public void cropAndSaveImage(Bitmap.CompressFormat format, int quality, BitmapCropCallback callback) {
        try {
            if (bitmap == null || outputUri == null) {
                throw new IllegalStateException("No image loaded");
            }
            OutputStream out = getContext().getContentResolver().openOutputStream(outputUri, "wt");
            if (out == null) {
                throw new IOException("Cannot open " + outputUri);
            }
            try {
                if (!bitmap.compress(format, quality, out)) {
                    throw new IOException("Cannot compress image to " + outputUri);
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            callback.onCropFailure(e);
            return;
        }
        callback.onBitmapCropped(outputUri, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
