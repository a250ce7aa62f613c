package info.codecheck.android.co2.pojo

import k9.a_2
import k9.c_2

/**
 * Holds one product's carbon result keyed by its EAN. The ean field starts at 0 and co2Result
 * starts null until they are set.
 */
class CarbonFootPrint {
    @a_2
    @c_2("ean")
    var ean: Long = 0
    @a_2
    @c_2("co2Result")
    var co2Result: Co2Result? = null
}
