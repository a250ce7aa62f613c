// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package ia;

import java.util.Collections;
import java.util.List;

/**
 * The capture session of one processed frame: what a licensed SDK hands the listener.
 */
public final class e_2 {
    private final List<ka.a_2> newlyRecognizedBarcodes;

    public e_2(List<ka.a_2> newlyRecognizedBarcodes) {
        this.newlyRecognizedBarcodes = Collections.unmodifiableList(newlyRecognizedBarcodes);
    }

    /** The barcodes recognized in this frame that the duplicate filter let through. */
    public List<ka.a_2> a() {
        return newlyRecognizedBarcodes;
    }
}
