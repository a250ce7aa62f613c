/*
 * Gson target for one ingredient nested in Co2Result, with its localized names, amount and unit,
 * CO2 figure, rating, origin and transport. Every field is nullable, so a key missing from the
 * JSON leaves null rather than a default.
 */
package info.codecheck.android.co2.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Ingredient {
    @Expose
    @SerializedName("id")
    var id: String? = null
    @Expose
    @SerializedName("names")
    var names: List<Name>? = null
    @Expose
    @SerializedName("amount")
    var amount: Double? = null
    @Expose
    @SerializedName("unit")
    var unit: String? = null
    /**
     * Int here, while Co2Result keeps its co2Value as Long.
     */
    @Expose
    @SerializedName("co2-value")
    var co2Value: Int? = null
    @Expose
    @SerializedName("bar-chart")
    var barChart: Int? = null
    @Expose
    @SerializedName("rating")
    var rating: String? = null
    @Expose
    @SerializedName("origin")
    var origin: String? = null
    @Expose
    @SerializedName("transport")
    var transport: String? = null
    @Expose
    @SerializedName("foodUnit")
    var foodUnit: Double? = null
    @Expose
    @SerializedName("gtin")
    var gtin: String? = null
}
