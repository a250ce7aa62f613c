package info.codecheck.android.model

import info.codecheck.android.json.JSONObject
import java.io.Serializable

class FilterGroup : Serializable {
    var groupType: String? = null
        private set
    var groupName: String? = null
        private set
    var groupLabel: String? = null
        private set
    var filterList: Array<Filter?>? = null
        private set

    fun fill(obj: JSONObject) {
        groupType = obj.optString("groupType", null)
        groupName = obj.optString("groupName", null)
        groupLabel = obj.optString("groupLabel", null)
        val filtersJO = obj.getJSONArray("filterList")
        // The array is sized from the JSON array and the loop fills every slot, so no null entries
        // remain despite the nullable element type.
        filterList = arrayOfNulls(filtersJO.length())
        for (i in 0 until filtersJO.length()) {
            val filter = Filter()
            filter.fill(filtersJO.getJSONObject(i))
            filterList!![i] = filter
        }
    }

    companion object {
        /**
         * Known groupType values; fill stores whatever string arrives without checking it against
         * these.
         */
        const val TYPE_ON_OFF = "OnOff"
        const val TYPE_RADIO = "Radio"
        const val TYPE_DISCRETE_RANGE = "DiscreteRange"
        const val TYPE_MULTI_VALUE = "MultiValue"
    }
}
