// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package ia;

import com.belritra.datacapture.barcode.data.Symbology;

import java.util.EnumSet;
import java.util.Set;

/**
 * Barcode capture settings: the symbologies to read and the duplicate filter interval. No
 * symbology is enabled at first, and without a filter every recognition is reported.
 */
public final class g_2 {
    private final Set<Symbology> enabledSymbologies = EnumSet.noneOf(Symbology.class);
    private lb.a_2 codeDuplicateFilter;

    public g_2() {
    }

    /** Enables or disables reading one symbology. */
    public synchronized void b(Symbology symbology, boolean enabled) {
        if (enabled) {
            enabledSymbologies.add(symbology);
        } else {
            enabledSymbologies.remove(symbology);
        }
    }

    /** Sets how long the same code (same data and symbology) is not reported again. */
    public synchronized void c(lb.a_2 codeDuplicateFilter) {
        this.codeDuplicateFilter = codeDuplicateFilter;
    }
}
