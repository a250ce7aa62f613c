// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package kb;

/**
 * Camera settings. The stand-in camera has nothing to set, so this carries no values.
 */
public final class d_2 {
    public d_2() {
    }
}
