package info.codecheck.android.model.personalization

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One choice of a setting: the number sent to the server (0 means off) and its display name.
 */
class PersonalizationValue {
    @Expose
    @SerializedName("value")
    var value: Int = 0

    @Expose
    @SerializedName("name")
    var name: String? = null
}
