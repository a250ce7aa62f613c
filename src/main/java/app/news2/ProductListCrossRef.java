/*
 * Links one ProductList to one ProductBasicInfo as a row of a junction table keyed on the pair of
 * ids, so the same pair is stored only once. A list can hold many products and a product can sit
 * in many lists.
 */
package app.news2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;

@Entity(primaryKeys = {"list_id", "product_id"})
public final class ProductListCrossRef {
    private final int list_id;
    private final long product_id;


    public ProductListCrossRef(int list_id, long product_id) {
        this.list_id = list_id;
        this.product_id = product_id;
    }

    @Override
    @NonNull
    public String toString() {
        return "ProductListCrossRef(list_id=" + this.list_id + ", product_id=" + this.product_id + ")";
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.list_id);
        // For list_id 2 and product_id 5: 2*31 + Long.hashCode(5) = 62 + 5 = 67.
        return result * 31 + Long.hashCode(this.product_id);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ProductListCrossRef)) {
            return false;
        } else {
            ProductListCrossRef that = (ProductListCrossRef)other;
            if (this.list_id != that.list_id) {
                return false;
            } else {
                return this.product_id == that.product_id;
            }
        }
    }

    public final int getListId() {
        return this.list_id;
    }

    public final long getProductId() {
        return this.product_id;
    }
}
