// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package com.belritra.datacapture.core.data;

/**
 * One camera frame: width × height pixels, row by row, each pixel as ARGB (the layout of
 * Bitmap.getPixels).
 */
public final class a_2 {
    private final int width;
    private final int height;
    private final int[] pixels;

    public a_2(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getPixels() {
        return pixels;
    }
}
