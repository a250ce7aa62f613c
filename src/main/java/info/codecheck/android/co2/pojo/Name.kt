package info.codecheck.android.co2.pojo

import k9.a_2
import k9.c_2

/**
 * A value paired with its language. Both fields may be null.
 */
class Name {
    @a_2
    @c_2("language")
    var language: String? = null
    @a_2
    @c_2("value")
    var value: String? = null
}
