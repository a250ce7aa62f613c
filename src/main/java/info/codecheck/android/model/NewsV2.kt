/*
 * Parses one news feed item from JSON into a serializable model whose populated fields depend on
 * its type string: a product, a list of categories, or an article length. fill reads the type
 * first, fills only the matching branch, then reads the footer. Any exception is caught and
 * printed, so fields set before the failure stay in place.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONArray
import info.codecheck.android.json.JSONObject

import java.io.Serializable

class NewsV2 : Serializable {
    var newsItemType: String? = null
    var footer: String? = null
    var articleLength: Int? = null
    var categories: ArrayList<Category>? = null
    var product: Product? = null

    companion object NewsV2Companion {
        const val TYPE_PRODUCT = "PRODUCT"
        const val TYPE_CATEGORY = "CATEGORY_LIST"
        const val TYPE_NEWS = "NEWS_V1"
    }

    fun fill(data: JSONObject) {
        try {
            newsItemType = data.getString("news_item_type")
            // A type matching none of the constants fills no branch field but still reads the
            // footer.
            when (newsItemType) {
                TYPE_PRODUCT -> {
                    //get PRODUCT object
                    val product = Product()
                    this.product = product
                    // The product is attached before it is filled, so a failure inside its fill
                    // leaves a partly filled product on this item.
                    product.fill(data.getJSONObject("product"), 0L)
                }
                TYPE_CATEGORY -> {
                    // Each fill replaces the list with a new one; if one entry fails, the entries
                    // added before it remain.
                    categories = ArrayList<Category>()
                    //get Category infos
                    val cat: JSONArray = data.getJSONArray("categories")
                    for (index in 0 until cat.length()) {
                        val catItem = cat.getJSONObject(index)
                        categories!!.add(Category().apply {
                            id = catItem.getLong("id")
                            name = catItem.getString("name")
                            imageId = catItem.getLong("imgId")
                            productCount = catItem.getInt("recrsProdCnt")
                            newProductCount = catItem.getInt("recrsNewProdCnt")
                        })
                    }
                }
                TYPE_NEWS -> articleLength = data.getInt("article_length")
            }
            //Footer
            footer = data.getString("footer")
        } catch (e: Exception) {
            // Errors are only printed, and the footer stays unset whenever an earlier read threw.
            e.printStackTrace()
        }
    }
}
