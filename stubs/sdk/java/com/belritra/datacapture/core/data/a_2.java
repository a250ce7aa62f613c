// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package com.belritra.datacapture.core.data;

/**
 * One camera frame. The stand-in's context accepts no licence, so no frame is ever processed;
 * the type is only passed through the capture listener.
 */
public final class a_2 {
}
