/*
 * A serializable rating read from a JSON object: fill copies the count, score, source, text and
 * type with fallbacks, then turns the optional dataSources array into IngredientDetail entries
 * through parseDetails and parseDetail. The class is open, so subclasses can override fill and
 * reuse the protected parsers.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONArray
import info.codecheck.android.json.JSONObject

import java.io.Serializable

open class Rating : Serializable {

    // Info shown under Rating
    @JvmField
    var datasources: Array<IngredientDetail?>? = null
    @JvmField
    var ingrListText: String? = null
    @JvmField
    var ratingText: String? = null

    @JvmField
    var isBanner // rating used for the banner
            = false

    // this is the rating for this analysis
    @JvmField
    var type: String? = null
    @JvmField
    var text = "nicht bewertet"
    @JvmField
    var score = 0
    @JvmField
    var count = 0
    @JvmField
    var source: String? = null

    protected fun parseDetail(d: JSONObject?): IngredientDetail? {
        // A null object yields a null entry rather than an empty detail.
        val d0 = d ?: return null
        val det = IngredientDetail()
        det.fill(d0)
        return det
    }

    protected fun parseDetails(data: JSONArray?): Array<IngredientDetail?>? {
        val d = data ?: return null
        // Sized to the JSON array so indexes match one to one; a missing array gives null, not an
        // empty array.
        val details = arrayOfNulls<IngredientDetail>(d.length())
        for (i in 0 until d.length()) details[i] = parseDetail(d.getJSONObject(i))
        return details
    }

    open fun fill(data: JSONObject) {
        count = data.optInt("rateCnt", 0)
        score = data.optInt("rateScore", 0)
        source = data.optString("rateSrc", null)
        text = data.optString("rateText", "nicht bewertet")
        type = data.optString("type", null)
        ingrListText = data.optString("ingrListText", null)
        ratingText = data.optString("ratingText", null)
        datasources = parseDetails(data.optJSONArray("dataSources", null))
    }

    /**
     * Joins type and score, e.g. type "en" with score 3 gives "en_3"; a null type prints as
     * "null".
     */
    val groupId: String
        get() = String.format("%s_%d", type, score)

    companion object {

        const val TYPE_NUTRITION = "en"
        const val TYPE_COSMETIC = "ci"
    }
}
