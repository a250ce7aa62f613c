package products

import info.codecheck.android.model.Product

/**
 * A named group of a category's products ("groupedProdMbrs"), holding at most the first few
 * products; hasMoreProducts tells that the server had more. Groups sort by name.
 */
class ProductGroup : Comparable<ProductGroup> {
    var name: String? = null
    var hasMoreProducts: Boolean = false
    var products: Array<Product?>? = null

    override fun compareTo(other: ProductGroup): Int {
        return (name ?: "").compareTo(other.name ?: "")
    }
}
