/*
 * Holds one user comment on a product. It is filled from JSON through opt getters with explicit
 * fallbacks, and its timestamp is turned into a day.month.year string.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class Comment : Serializable {
    var isAdvantage: Boolean = true
    @JvmField
    var date: String? = null
    var dir: Int = 0
    @JvmField
    var id: Int = 0
    @JvmField
    var mayDelete: Boolean = false
    @JvmField
    var noCount: Int = 0

    var productId: Int = 0

    @JvmField
    var sentiment: Boolean? = null
    @JvmField
    var text: String = ""
    var tried: Boolean = false
    @JvmField
    var userVoteDirection: Int = 0
    @JvmField
    var yesCount: Int = 0

    private fun formatDate(ms: Long): String {
        // Creates a new formatter on each call, using the German locale; a missing date arrives as
        // 0 ms and still yields a formatted day rather than null.
        val fmt = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN)
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(ms)
        return fmt.format(cal.getTime())
    }

    fun fill(data: JSONObject) {
        id = data.optInt("id", 0)
        productId = data.optInt("productId", 0)
        userVoteDirection = data.optInt("voteDirection", 0)
        text = data.optString("text", "")
        yesCount = data.optInt("yesCount", 0)
        noCount = data.optInt("noCount", 0)
        mayDelete = data.optBoolean("mayDelete", false)
        dir = data.optInt("dir", 0)
        date = formatDate(data.optLong("date", 0))
        // Any exception from getBoolean leaves null, so sentiment can be true, false or null.
        sentiment = try {data.getBoolean("sentiment")} catch (ignore: Exception) {null}
        tried = data.optBoolean("tried", false)
    }

    companion object
}
