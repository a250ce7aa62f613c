/*
 * Maps a relative Rect to an android.graphics.Rect in pixels.
 */
package app.extensions;

import android.graphics.Rect;

import kotlin.jvm.internal.Intrinsics;

public abstract class RectMappingKt {
    // Scales the relative rect coordinates onto the pixel range from start to end.
    public static final Rect toAndroidRect(com.belritra.datacapture.core.common.geometry.Rect rect, int start, int end) {
        Intrinsics.checkNotNullParameter(rect, "<this>");
        // Both axes share the same offset and scale: origin (0.25, 0.5), size (0.5, 0.25), start
        // 100 and end 300 give scale 200 and edges (150, 200, 250, 250).
        float offset = start;
        float scale = end - start;
        Rect androidRect = new Rect(kotlin.math.MathKt.roundToInt((rect.getOrigin().getX() * scale) + offset), kotlin.math.MathKt.roundToInt((rect.getOrigin().getY() * scale) + offset), kotlin.math.MathKt.roundToInt((rect.getOrigin().getX() * scale) + offset + (rect.getSize().getWidth() * scale)), kotlin.math.MathKt.roundToInt((rect.getOrigin().getY() * scale) + offset + (rect.getSize().getHeight() * scale)));
        // sort puts the edges back in order when the size is negative or end is below start.
        androidRect.sort();
        return androidRect;
    }
}
