/*
 * One filter option with icon, name, label and color strings, each read with optString and a null
 * fallback; the companion holds the on and off filter values.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject

import java.io.Serializable

class Filter : Serializable {
    @JvmField
    var icon: String? = null
    @JvmField
    var name: String? = null
    @JvmField
    var label: String? = null
    @JvmField
    var color: String? = null

    companion object {
        const val FILTER_VALUE_OFF = "off"
        const val FILTER_VALUE_ON = "on"
    }

    fun fill(obj: JSONObject) {
        name = obj.optString("name", null)
        label = obj.optString("label", null)
        icon = obj.optString("icon", null)
        color = obj.optString("color", null)
    }
}
