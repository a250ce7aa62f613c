/*
 * Pairs a product list with a set of basic product infos as a value object. Both parts must be
 * non-null. Equality, hashing and text output are all built from these two parts alone.
 */
package app.news2;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class ListWithProducts {
    private final ProductList productList;

    /**
     * Being a Set, it holds each product info at most once by that type's equals. This object's
     * equality therefore follows the set's own equals.
     */
    private final Set<ProductBasicInfo> products;

    public ListWithProducts(ProductList productList, Set<ProductBasicInfo> products) {
        Intrinsics.checkNotNullParameter(productList, "productList");
        Intrinsics.checkNotNullParameter(products, "products");
        this.productList = productList;
        this.products = products;
    }

    public final ProductList getProductList() {
        return this.productList;
    }

    public final Set<ProductBasicInfo> getProducts() {
        return this.products;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof ListWithProducts)) return false;

        ListWithProducts that = (ListWithProducts) other;
        if (!Intrinsics.areEqual(this.productList, that.productList)) return false;
        if (!Intrinsics.areEqual(this.products, that.products)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two parts in the same order as equals, so equal pairs hash equally: the
        // list hash times 31, plus the set hash.
        return (this.productList.hashCode() * 31) + this.products.hashCode();
    }

    @Override
    public String toString() {
        return "ListWithProducts("
                + "productList=" + this.productList
                + ", products=" + this.products
                + ")";
    }
}
