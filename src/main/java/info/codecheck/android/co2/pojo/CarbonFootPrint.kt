/*
 * Gson-mapped pair of the ean number and an optional Co2Result; an absent ean stays 0 and an
 * absent result stays null.
 */
package info.codecheck.android.co2.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CarbonFootPrint {
    @Expose
    @SerializedName("ean")
    var ean: Long = 0
    @Expose
    @SerializedName("co2Result")
    var co2Result: Co2Result? = null
}
