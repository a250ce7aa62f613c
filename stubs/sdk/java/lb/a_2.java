// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package lb;

/**
 * A time interval.
 */
public final class a_2 {
    private final long millis;

    private a_2(long millis) {
        this.millis = millis;
    }

    /** An interval of the given milliseconds. */
    public static a_2 b(long millis) {
        return new a_2(millis);
    }
}
