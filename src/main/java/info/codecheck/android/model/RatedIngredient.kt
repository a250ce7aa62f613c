/*
 * Extends Rating with an ingredient's id, names and groups of detail entries parsed from JSON.
 * fill reads the base rating fields first, then prefers the detailsNew array over details. It
 * records which of the two was used in a private flag that isNewDetails reads and setNewDetails
 * writes.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject

class RatedIngredient : Rating() {
    @JvmField
    var id: String? = null
    @JvmField
    var name: String? = null
    var allNames: String? = null
    @JvmField
    var details: Array<IngredientDetail?>? = null
    @JvmField
    var functions: Array<IngredientDetail?>? = null
    @JvmField
    var problematic: IngredientDetail? = null
    private var newDetails = false

    companion object RatedIngredientCompanion
override fun fill(data: JSONObject) {
        super.fill(data)
        // name and id are required reads here, unlike the later fields, which are guarded by
        // hasKey or given a null fallback.
        name = data.getString("name")
        id = data.getString("id")
        if (data.hasKey("allNames")) {
            allNames = data.getString("allNames")
        }
        //Get details of the ingredient
        if (data.hasKey("detailsNew")) {
            details = parseDetails(data.optJSONArray("detailsNew", null))
            setNewDetails(true)
        } else {
            // Without detailsNew, the details array is read directly with no fallback.
            details = parseDetails(data.getJSONArray("details"))
            setNewDetails(false)
        }

        // When functions or problematic is absent, the field gets whatever the parser returns for
        // a null input.
        functions = parseDetails(data.optJSONArray("functions", null))
        if (data.hasKey("datasources")) {
            // datasources is replaced only when the key exists; otherwise its earlier value is
            // kept.
            datasources = parseDetails(data.optJSONArray("datasources", null))
        }
        problematic = parseDetail(data.optJSONObject("problematic", null))

    }

    fun isNewDetails(): Boolean {
        return newDetails
    }

    fun setNewDetails(newDetails: Boolean) {
        this.newDetails = newDetails
    }
}
