/*
 * Plain Gson target for one CO2 result. Each @Expose field takes the JSON key named in its
 * @SerializedName, so hyphenated keys such as co2-value land in camel-case properties. Long fields
 * stay 0 and object fields stay null when their key is absent. Names and ingredients nest Name and
 * Ingredient lists, and nutrient-values nests a NutrientValues object.
 */
package info.codecheck.android.co2.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Co2Result {
    @Expose
    @SerializedName("id")
    var id: Long = 0
    @Expose
    @SerializedName("names")
    var names: List<Name>? = null
    @Expose
    @SerializedName("info-text")
    var infoText: String? = null
    @Expose
    @SerializedName("co2-value")
    var co2Value: Long = 0
    @Expose
    @SerializedName("co2-value-improvement-percentage")
    var co2ValueImprovementPercentage: Long = 0
    @Expose
    @SerializedName("co2-value-reduction-value")
    var co2ValueReductionValue: Long = 0
    /**
     * Typed Any?, so Gson stores whatever JSON shape arrives here as its generic representation
     * (map, list, string or number), and readers must check the type before use.
     */
    @Expose
    @SerializedName("conservation")
    var conservation: Any? = null
    @Expose
    @SerializedName("transport")
    var transport: String? = null
    @Expose
    @SerializedName("packaging")
    var packaging: Any? = null
    @Expose
    @SerializedName("origin")
    var origin: String? = null
    @Expose
    @SerializedName("rating")
    var rating: String? = null
    @Expose
    @SerializedName("ingredients-declaration")
    var ingredientsDeclaration: String? = null
    @Expose
    @SerializedName("processing")
    var processing: Any? = null
    @Expose
    @SerializedName("production")
    var production: Any? = null
    @Expose
    @SerializedName("gtin")
    var gtin: String? = null
    @Expose
    @SerializedName("producer")
    var producer: Any? = null
    @Expose
    @SerializedName("ingredients")
    var ingredients: List<Ingredient>? = null
    @Expose
    @SerializedName("eaternity-award")
    var eaternityAward: Boolean? = null
    @Expose
    @SerializedName("foodUnit")
    var foodUnit: Double? = null
    @Expose
    @SerializedName("nutrient-values")
    var nutrientValues: NutrientValues? = null
    var isVerified: Boolean = false
}
