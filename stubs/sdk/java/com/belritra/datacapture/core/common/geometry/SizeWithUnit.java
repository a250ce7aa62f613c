// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package com.belritra.datacapture.core.common.geometry;

/**
 * A width and a height, each with its own unit.
 */
public final class SizeWithUnit {
    private final FloatWithUnit width;
    private final FloatWithUnit height;

    public SizeWithUnit(FloatWithUnit width, FloatWithUnit height) {
        this.width = width;
        this.height = height;
    }

    public FloatWithUnit getWidth() {
        return width;
    }

    public FloatWithUnit getHeight() {
        return height;
    }
}
