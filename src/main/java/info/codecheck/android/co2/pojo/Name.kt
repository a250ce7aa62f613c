/*
 * One language-tagged text value, as Gson reads each entry of a names list.
 */
package info.codecheck.android.co2.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Name {
    @Expose
    @SerializedName("language")
    var language: String? = null
    @Expose
    @SerializedName("value")
    var value: String? = null
}
