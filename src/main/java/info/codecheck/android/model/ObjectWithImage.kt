/*
 * Adds an image id, 0 by default, and an optional image URL.
 */
package info.codecheck.android.model

open class ObjectWithImage : BaseObject() {
    @JvmField
    var imageId: Long = 0
    @JvmField
    var imageUrl: String? = null
    companion object
}
