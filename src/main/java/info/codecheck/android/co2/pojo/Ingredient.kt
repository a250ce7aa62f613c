package info.codecheck.android.co2.pojo

import k9.a_2
import k9.c_2

/**
 * Its co2Value is Int?, unlike the Long co2Value in Co2Result, so converting between the two needs
 * a widening step.
 */
class Ingredient {
    @a_2
    @c_2("id")
    var id: String? = null
    @a_2
    @c_2("names")
    var names: List<Name>? = null
    @a_2
    @c_2("amount")
    var amount: Double? = null
    @a_2
    @c_2("unit")
    var unit: String? = null
    @a_2
    @c_2("co2-value")
    var co2Value: Int? = null
    @a_2
    @c_2("bar-chart")
    var barChart: Int? = null
    @a_2
    @c_2("rating")
    var rating: String? = null
    @a_2
    @c_2("origin")
    var origin: String? = null
    @a_2
    @c_2("transport")
    var transport: String? = null
    @a_2
    @c_2("foodUnit")
    var foodUnit: Double? = null
    @a_2
    @c_2("gtin")
    var gtin: String? = null
}
