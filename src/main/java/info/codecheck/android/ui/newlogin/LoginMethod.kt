/*
 * Login choices, where toString returns each constant's lowercase string such as "google".
 */
package info.codecheck.android.ui.newlogin

enum class LoginMethod(private val method: String) {
    GOOGLE("google"),
    EMAIL("email"),
    NONE("none");

    override fun toString(): String {
        return method
    }
}
