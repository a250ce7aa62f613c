/*
 * A serializable tag whose fill copies the id (0 if absent) and the name (null if absent) from a
 * JSON object.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject

import java.io.Serializable

class Tag : Serializable {
    @JvmField
    var id: Int = 0
    @JvmField
    var name: String? = null
    fun fill(
        data: JSONObject
    ) {
        id = data.optInt("id", 0)
        name = data.optString("name", null)
    }
}
