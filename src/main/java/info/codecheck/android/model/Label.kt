/*
 * Holds a label that is also a Rating. fill sends the nested "bestRating" object to Rating's own
 * fill, so the label's inherited rating fields describe its best rating. It then builds separate
 * arrays of Rating and IngredientDetail from the optional "ratings" and "details" arrays.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONArray
import info.codecheck.android.json.JSONObject

class Label : Rating() {
    @JvmField
    var name: String? = null
    @JvmField
    var scope: String? = null
    @JvmField
    var ratings: Array<Rating?>? = null
    @JvmField
    var details: Array<IngredientDetail>? = null

    /**
     * Every key except "name" is guarded by hasKey. A missing "scope", "ratings" or "details" key
     * leaves the existing value in place instead of clearing it.
     */
    override fun fill(data: JSONObject) {
        name = data.optString("name", null)
        if (data.hasKey("scope")) {
            scope = data.optString("scope", null)
        }
        if (data.hasKey("bestRating")) {
            val ratingJO = data.getJSONObject("bestRating")
            super.fill(ratingJO)
        }

        // Reused for both the "ratings" and the "details" arrays.
        var jsonRatingsArray: JSONArray
        if (data.hasKey("ratings")) {
            jsonRatingsArray = data.getJSONArray("ratings")
            ratings = arrayOfNulls(jsonRatingsArray.length())
            for (i in 0..jsonRatingsArray.length() - 1) {
                val rating = Rating()
                val ratingJO = jsonRatingsArray.getJSONObject(i)
                rating.fill(ratingJO)
                ratings?.set(i, rating)
            }
        }

        if (data.hasKey("details")) {
            jsonRatingsArray = data.getJSONArray("details")
            // The array is first filled with blank placeholders because its element type is
            // non-null. The loop below then replaces each one with a filled detail.
            details = Array(jsonRatingsArray.length(), {IngredientDetail() })
            for (i in 0..jsonRatingsArray.length() - 1) {
                val detail = IngredientDetail()
                val detailJO = jsonRatingsArray.getJSONObject(i)
                detail.fill(detailJO)
                details!![i] = detail
            }
        }
    }

    companion object
}
