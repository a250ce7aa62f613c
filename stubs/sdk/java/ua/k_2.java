// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package ua;

/**
 * A feedback sound. The stand-in plays nothing.
 */
public final class k_2 {
    private static final k_2 DEFAULT = new k_2();

    private k_2() {
    }

    /** The default sound. */
    public static k_2 a() {
        return DEFAULT;
    }
}
