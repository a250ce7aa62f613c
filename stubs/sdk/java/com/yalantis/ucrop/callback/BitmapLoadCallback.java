// Stand-in for the uCrop library (com.yalantis.ucrop), which is not served: told when BitmapLoadTask has
// decoded a picture or failed to.
package com.yalantis.ucrop.callback;

import android.graphics.Bitmap;

import com.yalantis.ucrop.model.ExifInfo;

public interface BitmapLoadCallback {

    void onBitmapLoaded(Bitmap bitmap, ExifInfo exifInfo, String imageInputPath, String imageOutputPath);

    void onFailure(Exception e);
}
