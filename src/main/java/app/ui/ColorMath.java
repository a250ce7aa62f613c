package app.ui;

import androidx.core.graphics.ColorUtils;

public final class ColorMath {

    private ColorMath() {
    }

    /**
     * The color with its alpha replaced, alpha 0-255: withAlpha(0xFFFF0000, 229) gives 0xE5FF0000.
     */
    public static int withAlpha(int color, int alpha) {
        return ColorUtils.setAlphaComponent(color, alpha);
    }
}
