// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package com.belritra.datacapture.barcode.data;

/**
 * The barcode types a capture can be set to read.
 */
public enum Symbology {
    EAN13_UPCA,
    EAN8,
    UPCE,
    QR,
    CODE128,
    CODE39,
    DATA_MATRIX,
    INTERLEAVED_TWO_OF_FIVE
}
