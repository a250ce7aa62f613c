/*
 * Tints a decoded bitmap with one solid color inside the image pipeline. The pipeline calls
 * getPostprocessorCacheKey to cache the tinted result and process to draw the source onto the
 * destination through a color filter.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

public class ColorFilterPostprocessor extends BasePostprocessor {

        private int color;

        public ColorFilterPostprocessor(int color) {
                this.color = color;
        }

        @Override
        public String getName() {
                return "filterPostProcessor";
        }

        @Override
        public CacheKey getPostprocessorCacheKey() {
                // The key depends only on the color, so two postprocessors with the same color
                // share a cached result; for example, 0xFFFF0000 is the int -65536 and gives
                // "iconcolor--65536".
                return new SimpleCacheKey(String.format("iconcolor-%d", color));
        }

        @Override
        public void process(Bitmap destBitmap, Bitmap sourceBitmap) {
                // Marks the destination as having alpha so that transparent areas of the source
                // stay transparent after drawing.
                destBitmap.setHasAlpha(true);
                Canvas canvas = new Canvas(destBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // SRC_ATOP keeps the source's alpha and replaces its color, so every visible pixel
                // becomes the given color and the icon's shape is preserved.
                ColorFilter filter = new PorterDuffColorFilter(color , PorterDuff.Mode.SRC_ATOP);
                paint.setColorFilter(filter);
                canvas.drawBitmap(sourceBitmap, 0, 0, paint);
        }
}
