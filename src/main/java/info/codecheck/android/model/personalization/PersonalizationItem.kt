package info.codecheck.android.model.personalization

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One setting, e.g. type "sugar" or "vegan": the values it can take and the one chosen.
 */
class PersonalizationItem {
    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("icon")
    var icon: String? = null

    @Expose
    @SerializedName("values")
    var values: List<PersonalizationValue>? = null

    @Expose
    @SerializedName("currentValue")
    var currentValue: PersonalizationValue? = null
}
