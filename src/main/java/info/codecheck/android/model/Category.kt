/*
 * Builds a product category from JSON in one fill pass: child categories recursively, product
 * groups capped at three products each, a product list capped by listSize, the path names after
 * the first, and filter groups. The details mask inherited from BaseObject gains the size bits on
 * each fill, and requestedDetails is passed down to every Product.fill. addProducts later appends
 * paged results onto productList. hasMoreProducts records whether the source held more products
 * than were kept.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONArray
import info.codecheck.android.json.JSONObject

import java.util.Arrays

import products.ProductGroup

/**
 * The Category class represents a products category.
 */

class Category : ObjectWithImage() {
    @JvmField
    var categories: Array<Category?>? = null
    var categoryPath: Array<String?>? = null
    @JvmField
    var filterGroups: Array<FilterGroup?>? = null
    @JvmField
    var filteredProductCount: Int = 0
    @JvmField
    var hasMoreProducts: Boolean = false
    @JvmField
    var name: String? = null
    var newProductCount: Int = 0
    var productCount: Int = 0
    var productGroupList: Array<ProductGroup?>? = null
    @JvmField
    var productList: Array<Product?>? = null

    /**
     * Treats a page of 30 or more as a sign that more follow and keeps only the first 29. For
     * example, 30 products set hasMoreProducts and append 29, while 12 clear it and append all 12.
     */
    fun addProducts(products: Array<Product>) {
        var productCount = products.size
        hasMoreProducts = productCount >= 30

        if (productCount >= 30)
            productCount = 29

        // Copies the old entries first and the new ones after them, so existing order is kept and
        // the array grows by exactly the kept count.
        if (productList != null) {
            val productListSize = productList!!.size
            val newProductList = arrayOfNulls<Product>(productListSize + productCount)
            System.arraycopy(productList, 0, newProductList, 0, productListSize)
            System.arraycopy(products, 0, newProductList, productListSize, productCount)
            productList = newProductList
        } else {
            productList = arrayOfNulls(productCount)
            System.arraycopy(products, 0, productList, 0, productCount)
        }
    }

    fun fill(data: JSONObject, size: Int, requestedDetails: Long, listSize: Int) {
        id = data.getInt("id").toLong()
        // ORs rather than assigns, so bits from earlier fills stay set.
        details = details or size.toLong()
        name = data.getString("name")
        imageId = data.optInt("imgId", 0).toLong()

        if (data.hasKey("catMbrs")) {
            val categoryArray: JSONArray = data.getJSONArray("catMbrs")
            val categoryArrayLength: Int = categoryArray.length()

            if (categoryArrayLength > 0) {
                categories = arrayOfNulls(categoryArrayLength)
                var i = 0

                // Children are filled with zero size, details and listSize, so any prodMbrs they
                // carry produce an empty productList.
                for (lObj in categoryArray) {
                    val category = Category()
                    category.fill(lObj as JSONObject, 0, 0, 0)
                    categories!![i] = category
                    i++
                }
            }
        }

        if (data.hasKey("groupedProdMbrs")) {
            val productGroups: JSONObject = data.getJSONObject("groupedProdMbrs")
            val productGroupsLength: Int = productGroups.length()
            productGroupList = arrayOfNulls(productGroupsLength)
            var i = 0

            // Each key of groupedProdMbrs becomes one ProductGroup named after that key.
            for (group in productGroups.getKeys()) {
                val productGroup = ProductGroup()
                productGroup.name = group
                productGroupList!![i] = productGroup
                i++
                val productsArray: JSONArray = productGroups.getJSONArray(group)
                var productsArrayLength: Int = productsArray.length()
                // Keeps at most three products per group; a group of 5 keeps 3 and sets
                // hasMoreProducts.
                productGroup.hasMoreProducts = productsArrayLength > 3

                if (productsArrayLength > 3)
                    productsArrayLength = 3
                productGroup.products = arrayOfNulls<Product>(productsArrayLength)

                for (j in 0 until productsArrayLength) {
                    val product = Product()
                    val productObj: JSONObject = productsArray.getJSONObject(j)
                    product.fill(productObj, requestedDetails)
                    productGroup.products!![j] = product
                }
            }

            // Sorts by ProductGroup's natural ordering, which Arrays.sort on an object array
            // requires.
            Arrays.sort(productGroupList)
        }

        if (data.hasKey("prodMbrs")) {
            val productArray: JSONArray = data.getJSONArray("prodMbrs")
            val productArrayLength: Int = productArray.length()
            // Example: listSize 20 with 25 entries keeps 20 and sets hasMoreProducts; with 12
            // entries it keeps 12 and clears it.
            hasMoreProducts = productArrayLength > listSize
            var productArrayLength1: Int = listSize
            
            if (productArrayLength <= listSize)
                productArrayLength1 = productArrayLength

            productList = arrayOfNulls(productArrayLength1)

            for (i in 0 until productArrayLength1) {
                val product = Product()
                val productObj: JSONObject = productArray.getJSONObject(i)
                product.fill(productObj, requestedDetails)
                productList!![i] = product
            }
        }

        if (data.hasKey("catPath")) {
            val catPathArray = data.getJSONArray("catPath")
            val catPathArrayLength = catPathArray.length()

            if (catPathArrayLength > 0) {
                // The first path entry is skipped, so 3 entries give 2 names taken from indexes 1
                // and 2; an empty catPath leaves categoryPath unchanged.
                categoryPath = arrayOfNulls(catPathArrayLength - 1)

                for (i in 0 until catPathArrayLength - 1)
                    categoryPath!![i] = catPathArray.getJSONObject(i + 1).getString("name")

            }
        }

        if (data.hasKey("filterGroups"))
            fillFilters(data)

        // Left unchanged when the key is absent.
        if (data.hasKey("filteredProdCnt"))
            filteredProductCount = data.getInt("filteredProdCnt")

    }

    /**
     * Checks for filterGroups itself, so it can also be called on its own to refresh filters;
     * without the key, filterGroups keeps its old value.
     */
    fun fillFilters(data: JSONObject) {
        if (data.hasKey("filterGroups")) {
            val filterGroupsArray: JSONArray = data.getJSONArray("filterGroups")
            filterGroups = arrayOfNulls(filterGroupsArray.length())
            val filterGroupsLength = filterGroupsArray.length()

            for (i in 0 until filterGroupsLength) {
                val filterGroup = FilterGroup()
                val filterGroupObj = filterGroupsArray.getJSONObject(i)
                filterGroup.fill(filterGroupObj)
                filterGroups!![i] = filterGroup
            }
        }
    }

    companion object

}
