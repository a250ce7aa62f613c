/*
 * Rating subtype read from the app's own JSONObject. fill first lets Rating read its own fields,
 * then takes the name, two explanation texts and an optional desc array of IngredientDetail
 * entries.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONArray
import info.codecheck.android.json.JSONObject

class Allergy() : Rating() {
    @JvmField
    var details: Array<IngredientDetail?>? = null
    var name: String? = null
    @JvmField
    var ratingExplanation: String? = null
    @JvmField
    var ratingText2: String? = null

    /**
     * Exact, case-sensitive matches on name; a null name makes all four false.
     */
    val isGluten: Boolean get() = "Gluten" == name
    val isVegan: Boolean get() = "Vegan" == name
    val isVeggie: Boolean get() = "Veggie" == name
    val isLactose: Boolean get() = "Laktose" == name

    override fun fill(data: JSONObject) {
        super.fill(data)
        name = data.optString("name", null)
        ratingExplanation = data.optString("ratingExpl", null)
        ratingText2 = data.optString("rateText2", null)

        // Without desc, details keeps whatever it held before this fill.
        if (data.hasKey("desc")) {
            val detailArray: JSONArray = data.getJSONArray("desc")
            val detailArrayLength: Int = detailArray.length()
            // Sized to the JSON array and filled index by index, so every slot ends up non-null.
            details = arrayOfNulls(detailArrayLength)

            for (i in 0 until detailArrayLength) {
                val detail = IngredientDetail()
                detail.fill(detailArray.getJSONObject(i))
                details!![i] = detail
            }
        }
    }

    companion object

}
