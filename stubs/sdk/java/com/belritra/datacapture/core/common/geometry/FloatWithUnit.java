// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package com.belritra.datacapture.core.common.geometry;

/**
 * A length given as a value in a unit.
 */
public final class FloatWithUnit {
    private final float value;
    private final MeasureUnit unit;

    public FloatWithUnit(float value, MeasureUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public float getValue() {
        return value;
    }

    public MeasureUnit getUnit() {
        return unit;
    }
}
