/*
 * Gson target for nutrient figures keyed by hyphenated JSON names such as energy-kcal. Each
 * numeric field is a nullable Double, so missing values stay null instead of 0.
 */
package info.codecheck.android.co2.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NutrientValues {
    @Expose
    @SerializedName("energy-kjoule")
    var energyKjoule: Double? = null
    @Expose
    @SerializedName("energy-kcal")
    var energyKcal: Double? = null
    @Expose
    @SerializedName("fat-gram")
    var fatGram: Double? = null
    @Expose
    @SerializedName("saturated-fat-gram")
    var saturatedFatGram: Double? = null
    @Expose
    @SerializedName("carbohydrates-gram")
    var carbohydratesGram: Double? = null
    @Expose
    @SerializedName("sucrose-gram")
    var sucroseGram: Double? = null
    @Expose
    @SerializedName("protein-gram")
    var proteinGram: Double? = null
    @Expose
    @SerializedName("sodium-chloride-gram")
    var sodiumChlorideGram: Double? = null
    /**
     * Any? rather than Double, so Gson keeps whatever JSON type arrives, and readers must check it
     * before treating it as a number.
     */
    @Expose
    @SerializedName("fibers-gram")
    var fibersGram: Any? = null
    @Expose
    @SerializedName("alcohol-volume-percent")
    var alcoholVolumePercent: Any? = null
}
