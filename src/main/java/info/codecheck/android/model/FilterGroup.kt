/*
 * Holds one group of filters parsed from JSON: fill copies the group's type, name and label, then
 * builds one Filter per entry of the "filterList" array. The type, name and label may be null
 * because they are read with optString and a null default.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject
import java.io.Serializable

class FilterGroup : Serializable {
    @JvmField
    var groupType: String? = null
    @JvmField
    var groupName: String? = null
    @JvmField
    var groupLabel: String? = null
    @JvmField
    var filterList: Array<Filter?>? = null

    fun fill(obj: JSONObject) {
        groupType = obj.optString("groupType", null)
        groupName = obj.optString("groupName", null)
        groupLabel = obj.optString("groupLabel", null)
        // "filterList" is read with getJSONArray rather than an opt call. The array is sized to
        // match it, and each slot then gets a freshly filled Filter, so after fill no slot is left
        // null.
        val filtersJO = obj.getJSONArray("filterList")
        filterList = arrayOfNulls(filtersJO.length())
        for (i in 0 until filtersJO.length()) {
            val filter = Filter()
            filter.fill(filtersJO.getJSONObject(i))
            filterList!![i] = filter
        }
    }

    /**
     * Named group-type strings for callers; this class does not reference them itself.
     */
    companion object {
        const val TYPE_ON_OFF = "OnOff"
        const val TYPE_RADIO = "Radio"
        const val TYPE_DISCRETE_RANGE = "DiscreteRange"
        const val TYPE_MULTI_VALUE = "MultiValue"
    }
}
