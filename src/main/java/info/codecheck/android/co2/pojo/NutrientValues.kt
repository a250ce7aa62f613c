package info.codecheck.android.co2.pojo

import k9.a_2
import k9.c_2

/**
 * Every field is nullable. Only fibersGram and alcoholVolumePercent are Any?, so callers need a
 * type check before treating them as numbers.
 */
class NutrientValues {
    @a_2
    @c_2("energy-kjoule")
    var energyKjoule: Double? = null
    @a_2
    @c_2("energy-kcal")
    var energyKcal: Double? = null
    @a_2
    @c_2("fat-gram")
    var fatGram: Double? = null
    @a_2
    @c_2("saturated-fat-gram")
    var saturatedFatGram: Double? = null
    @a_2
    @c_2("carbohydrates-gram")
    var carbohydratesGram: Double? = null
    @a_2
    @c_2("sucrose-gram")
    var sucroseGram: Double? = null
    @a_2
    @c_2("protein-gram")
    var proteinGram: Double? = null
    @a_2
    @c_2("sodium-chloride-gram")
    var sodiumChlorideGram: Double? = null
    @a_2
    @c_2("fibers-gram")
    var fibersGram: Any? = null
    @a_2
    @c_2("alcohol-volume-percent")
    var alcoholVolumePercent: Any? = null
}
