// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package com.belritra.datacapture.core.common.geometry;

public enum MeasureUnit {
    /** A share of the reference length: 0.75 is three quarters of it. */
    FRACTION
}
