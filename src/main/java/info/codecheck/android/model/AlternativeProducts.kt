/*
 * Reads a kind id, its text and a prodList array of Product objects. kindId, kindText and prodList
 * are read with get rather than opt methods, so fill assumes all three keys are present.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject

import java.io.Serializable

class AlternativeProducts : Serializable {
    @JvmField
    var kindId: Int = 0
    @JvmField
    var kindText: String? = null
    @JvmField
    var productList: MutableList<Product>? = null

    fun fill(data: JSONObject) {
        kindId = data.getInt("kindId")
        kindText = data.getString("kindText")

        val productListArray = data.getJSONArray("prodList")
        val productListArrayLength = productListArray.length()
        productList = ArrayList<Product>()
        for (i in 0 until productListArrayLength) {
            val productJSON = productListArray.getJSONObject(i)
            val product = info.codecheck.android.model.Product()
            // Each product is filled with the fixed details value 16777216 rather than a value
            // chosen by the caller.
            product.fill(productJSON, 16777216L)
            productList!!.add(product)
        }
    }

    companion object

}
