// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package ia;

/**
 * Listener of a barcode capture (ia.a_2). The callbacks run on the main thread.
 */
public interface b_2 {
    /** A frame held barcodes not reported within the duplicate filter interval: session.a(). */
    void f(a_2 barcodeCapture, e_2 session, com.belritra.datacapture.core.data.a_2 frameData);

    /** A frame was processed, with or without new barcodes. */
    void s(a_2 barcodeCapture, e_2 session, com.belritra.datacapture.core.data.a_2 frameData);

    /** The listener was added to the capture. */
    void n(a_2 barcodeCapture);

    /** The listener no longer observes the capture. */
    void e(a_2 barcodeCapture);
}
