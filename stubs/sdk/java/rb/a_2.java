// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package rb;

import com.belritra.datacapture.core.common.geometry.SizeWithUnit;

/**
 * A rectangular viewfinder; holds its size. Draws nothing.
 */
public final class a_2 {
    private SizeWithUnit size;

    public a_2() {
    }

    public void c(SizeWithUnit size) {
        this.size = size;
    }
}
