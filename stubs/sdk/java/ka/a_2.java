// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package ka;

import com.belritra.datacapture.barcode.data.Symbology;

/**
 * A recognized barcode.
 */
public final class a_2 {
    private final String data;
    private final Symbology symbology;

    public a_2(String data, Symbology symbology) {
        this.data = data;
        this.symbology = symbology;
    }

    /** The decoded text, e.g. the 13 digits of an EAN-13. */
    public String c() {
        return data;
    }

    public Symbology d() {
        return symbology;
    }
}
