/*
 * Holds one text block of ingredient information. It is filled either from a JSON object with
 * optional keys or directly from a title and text.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject
import java.io.Serializable

class IngredientDetail : Serializable {
    var rating: String? = null
    @JvmField
    var title: String? = null
    var sourceNumber: String? = null
    @JvmField
    var text: String? = null
    var sub: String? = null
    @JvmField
    var link: String? = null
    var list: String? = null
    var image: String? = null
    var hideSeparator = true
    var addBG = false

    /**
     * Each optString uses a null default, so keys that are absent leave their fields null,
     * including ones that held values before.
     */
    fun fill(data: JSONObject) {
        title = data.optString("title", null)
        text = data.optString("text", null)
        link = data.optString("link", null)
        sourceNumber = data.optString("srcNr", null)
        sub = data.optString("sub", null)
        rating = data.optString("rating", null)
        list = data.optString("list", null)
        image = data.optString("image", null)
        // The source-number check runs only when "srcNr" is present. toInt parses it as text, so
        // "4" together with the exact title "BESCHREIBUNG" appends a fixed attribution suffix to
        // the title.
        if (sourceNumber != null && title == "BESCHREIBUNG" && sourceNumber!!.toInt() == 4) {
            title += " (Udo Pollmer)"
        }
    }

    /**
     * Sets only title and text; every other field keeps its current value.
     */
    fun fillGeneral(title: String?, text: String?) {
        this.title = title
        this.text = text
    }

    companion object
}
