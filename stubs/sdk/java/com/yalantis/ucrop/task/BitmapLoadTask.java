// Stand-in for the uCrop library (com.yalantis.ucrop), which is not served: decodes a picture from a file or
// content Uri off the main thread with Android's BitmapFactory, halving its size until it fits the
// requested width and height, and reads its EXIF orientation.
package com.yalantis.ucrop.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.yalantis.ucrop.callback.BitmapLoadCallback;
import com.yalantis.ucrop.model.ExifInfo;

import java.io.InputStream;

public class BitmapLoadTask extends AsyncTask<Void, Void, Object> {

    private final Context context;
    private final Uri inputUri;
    private final Uri outputUri;
    private final int requiredWidth;
    private final int requiredHeight;
    private final BitmapLoadCallback callback;
    private ExifInfo exifInfo;

    public BitmapLoadTask(Context context, Uri inputUri, Uri outputUri, int requiredWidth, int requiredHeight,
                          BitmapLoadCallback loadCallback) {
        this.context = context;
        this.inputUri = inputUri;
        this.outputUri = outputUri;
        this.requiredWidth = requiredWidth;
        this.requiredHeight = requiredHeight;
        this.callback = loadCallback;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This task reads the input Uri in place, unlike uCrop's BitmapLoadTask, which first
            // downloads an http or https input Uri into outputUri and then decodes that copy.
            try (InputStream in = context.getContentResolver().openInputStream(inputUri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > requiredWidth
                    || options.outHeight / options.inSampleSize > requiredHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(inputUri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) return new IllegalArgumentException("Bitmap could not be decoded from " + inputUri);
            int orientation;
            try (InputStream in = context.getContentResolver().openInputStream(inputUri)) {
                orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            // The EXIF orientation is only reported here; the returned bitmap is not turned,
            // unlike uCrop, which rotates the decoded bitmap by that orientation before handing it
            // to the callback.
            exifInfo = new ExifInfo(orientation, degrees);
            return bitmap;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Bitmap) {
            callback.onBitmapLoaded((Bitmap) result, exifInfo, inputUri.getPath(), outputUri == null ? null : outputUri.getPath());
        } else {
            callback.onFailure((Exception) result);
        }
    }
}
