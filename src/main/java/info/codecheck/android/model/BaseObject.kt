/*
 * Holds an id and a details bit mask; hasDetails is true only when all bits of flags are set in
 * details, so flags 0 always passes.
 */
package info.codecheck.android.model

import java.io.Serializable

open class BaseObject : Serializable {
    @JvmField
    var details: Long = 0
    @JvmField
    var id: Long = 0

    fun hasDetails(flags: Long) : Boolean {
        return details and flags == flags
    }

    companion object

}
