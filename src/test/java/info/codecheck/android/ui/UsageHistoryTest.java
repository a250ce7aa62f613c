/*
 * Checks the ordering, EAN de-duplication and size cap of UsageHistory by adding visits of
 * generated products and reading the list back.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;

import info.codecheck.android.model.Product;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history of viewed products that the scanner's carousel shows. */
@RunWith(RobolectricTestRunner.class)
public class UsageHistoryTest {

    /**
     * Only id, EAN and name are set; the 999 case shows that a visit with a known EAN replaces the
     * older entry.
     */
    private static Product product(long id, long ean) {
        Product p = new Product();
        p.id = id;
        p.ean = ean;
        p.name = "P" + id;
        return p;
    }

    @Test
    public void theNewestVisitComesFirstOnceAndTheHistoryKeeps300() {
        UsageHistory history = new UsageHistory(RuntimeEnvironment.getApplication());
        // 305 visits overflow the cap of 300, revisiting 200 moves it to the front, and 999 takes
        // 201's place, so the list reads 999, 200, 305 and has no 201.
        for (int i = 1; i <= 305; i++) history.addVisit(product(i, 4000000000000L + i));
        history.addVisit(product(200, 4000000000200L));
        history.addVisit(product(999, 4000000000201L)); // same EAN as product 201: replaces it

        List products = history.getProducts();
        assertEquals(300, products.size());
        assertEquals(999L, ((Product) products.get(0)).id);
        assertEquals(200L, ((Product) products.get(1)).id);
        assertEquals(305L, ((Product) products.get(2)).id);
        long seen201 = products.stream().filter(p -> ((Product) p).id == 201L).count();
        assertEquals(0, seen201);
    }
}
