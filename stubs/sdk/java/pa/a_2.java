// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package pa;

import com.belritra.datacapture.core.ui.DataCaptureView;

/**
 * The overlay of a barcode capture on a DataCaptureView, holding its viewfinder. Draws nothing.
 */
public final class a_2 {
    private final ia.a_2 barcodeCapture;
    private final DataCaptureView view;
    private rb.a_2 viewfinder;

    private a_2(ia.a_2 barcodeCapture, DataCaptureView view) {
        this.barcodeCapture = barcodeCapture;
        this.view = view;
    }

    /** Creates an overlay for the capture on the view; the caller adds it with view.l(..). */
    public static a_2 c(ia.a_2 barcodeCapture, DataCaptureView view) {
        return new a_2(barcodeCapture, view);
    }

    public void d(rb.a_2 viewfinder) {
        this.viewfinder = viewfinder;
    }
}
