/*
 * Gson-mapped personalization settings whose updateSelectedValuesFromMap marks, in each section
 * item, the value that matches a stored selection.
 */
package info.codecheck.android.model.personalization

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PersonalizationConfig{
    @Expose
    @SerializedName("sections")
    var sections: List<PersonalizationSection>? = null

    fun updateSelectedValuesFromMap(selectionMap: Map<String?, Int?>?) {
        if (null == selectionMap) return
        if (null == sections) return
        for (sec in sections!!) {
            if (null == sec.items) continue
            for (item in sec.items!!) {
                //get key for map
                val key = item.type
                //get value
                val desiredValue = selectionMap[key] ?: continue
                for (currentValue in item.values!!) {
                    // The first value equal to the desired Int wins; if none matches, currentValue
                    // is left unchanged.
                    if (desiredValue == currentValue.value) {
                        item.currentValue = currentValue
                        break
                    }
                }
            }
        }
    }
}
