/*
 * Holds one serializable detail entry (title, text, link and source number), filled either from a
 * JSON object through fill or directly from two strings through fillGeneral.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject

import java.io.Serializable

class Detail : Serializable {
    @JvmField
    var title: String? = null
    @JvmField
    var text: String? = null
    @JvmField
    var link: String? = null
    @JvmField
    var sourceNumber: String? = null
    fun fill(data: JSONObject) {
        title = data.optString("title", null)
        text = data.optString("text", null)
        link = data.optString("link", null)
        // The JSON key for the source number is srcNr.
        sourceNumber = data.optString("srcNr", null)
    }

    /**
     * Sets only title and text; link and sourceNumber keep whatever values they already had.
     */
    fun fillGeneral(title: String?, text: String?) {
        this.title = title
        this.text = text
    }

    companion object DetailCompanion
}
