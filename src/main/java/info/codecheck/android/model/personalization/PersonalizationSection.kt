package info.codecheck.android.model.personalization

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One section of the personalization settings, e.g. "id_section_lifestyle", with its items.
 * The two expanded flags are screen state only and are left out of the JSON.
 */
class PersonalizationSection {
    @Expose
    @SerializedName("identifier")
    var identifier: String? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("description")
    var description: String? = null

    @Expose
    @SerializedName("items")
    var items: List<PersonalizationItem>? = null

    @Transient
    var isSectionExpanded: Boolean = false

    @Transient
    var isSectionInfoExpanded: Boolean = false
}
