package info.codecheck.android.co2.pojo

import k9.a_2
import k9.c_2

/**
 * Count fields such as co2Value are plain Long values that start at 0, while the other fields are
 * nullable and start null.
 */
class Co2Result {
    @a_2
    @c_2("id")
    var id: Long = 0
    @a_2
    @c_2("names")
    var names: List<Name>? = null
    @a_2
    @c_2("info-text")
    var infoText: String? = null
    @a_2
    @c_2("co2-value")
    var co2Value: Long = 0
    @a_2
    @c_2("co2-value-improvement-percentage")
    var co2ValueImprovementPercentage: Long = 0
    @a_2
    @c_2("co2-value-reduction-value")
    var co2ValueReductionValue: Long = 0
    /**
     * Typed Any?, so callers must check the runtime type before reading it, as with packaging,
     * processing, production and producer.
     */
    @a_2
    @c_2("conservation")
    var conservation: Any? = null
    @a_2
    @c_2("transport")
    var transport: String? = null
    @a_2
    @c_2("packaging")
    var packaging: Any? = null
    @a_2
    @c_2("origin")
    var origin: String? = null
    @a_2
    @c_2("rating")
    var rating: String? = null
    @a_2
    @c_2("ingredients-declaration")
    var ingredientsDeclaration: String? = null
    @a_2
    @c_2("processing")
    var processing: Any? = null
    @a_2
    @c_2("production")
    var production: Any? = null
    @a_2
    @c_2("gtin")
    var gtin: String? = null
    @a_2
    @c_2("producer")
    var producer: Any? = null
    @a_2
    @c_2("ingredients")
    var ingredients: List<Ingredient>? = null
    @a_2
    @c_2("eaternity-award")
    var eaternityAward: Boolean? = null
    @a_2
    @c_2("foodUnit")
    var foodUnit: Double? = null
    @a_2
    @c_2("nutrient-values")
    var nutrientValues: NutrientValues? = null
    /**
     * The only field here without the annotations the other fields carry.
     */
    var isVerified: Boolean = false
}
