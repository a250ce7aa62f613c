/*
 * Holds the app's Firebase Remote Config handle in a lazily created singleton and reads feature
 * flags and review-prompt settings from it. initRemoteConfig has to run first; until then
 * remoteConfig is null, the fetch in loadRemoteFlags does nothing, and the review settings resolve
 * to an empty object. loadRemoteFlags fills four boolean flags from SharedPreferences and then
 * fetches remote values, storing them back so the next start begins with them. The review-board
 * getters parse the "reviewBoardSettings" JSON string again on every access and fall back to
 * built-in German texts when a key is absent.
 */
package info.codecheck.android.analitics

import android.app.Activity
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import info.codecheck.android.ui.BaseActivity

import java.util.HashMap

import kotlin.LazyThreadSafetyMode

import org.json.JSONObject

class CCFirebaseAnalitycs private constructor() {
    /**
     * Stays null until initRemoteConfig; before then every ?. call on it is skipped.
     */
    private var remoteConfig: FirebaseRemoteConfig? = null
    /**
     * These four flags are first set from preferences in loadRemoteFlags and are overwritten when
     * a fetch succeeds.
     */
    private var ratingActive: Boolean = false
    private var scanLimitActive: Boolean = false
    private var lightLimitActive: Boolean = false
    private var purchaselyActive: Boolean = false

    /**
     * Preferences are read synchronously, so the flags hold values at once, while the fetch result
     * arrives later in the listener. Because the listener is bound to the activity, it is removed
     * when the activity stops, and a result that arrives after that is neither applied nor stored.
     */
    fun loadRemoteFlags(activity: Activity) {
        val sp = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)

        // These fallbacks match the in-app defaults set in initRemoteConfig: rating true, the
        // other three false.
        ratingActive = sp.getBoolean("FIREBASE_REMOTE_CONFIG_RATING_ACTIVE_ANDROID", true)
        scanLimitActive = sp.getBoolean("FIREBASE_REMOTE_CONFIG_SCAN_LIMIT_ACTIVE_ANDROID", false)
        lightLimitActive = sp.getBoolean("FIREBASE_REMOTE_CONFIG_ING_LIGHT_LIMIT_ACTIVE_ANDROID", false)
        purchaselyActive = sp.getBoolean("FIREBASE_REMOTE_CONFIG_PURCHASELY_FIREBASE_ACTIVE_ANDROID", false)


        remoteConfig?.fetchAndActivate()?.addOnCompleteListener(activity) { task: Task<Boolean> ->
            if (task.isSuccessful) {
                task.result
                // After activation, getBoolean returns the server value, or the default from
                // initRemoteConfig if the server does not set the key; the ?: false applies only
                // when remoteConfig is null.
                ratingActive = remoteConfig?.getBoolean("rating_active_android") ?: false
                scanLimitActive = remoteConfig?.getBoolean("scan_limit_active_android") ?: false
                lightLimitActive = remoteConfig?.getBoolean("ing_light_limit_active_android") ?: false
                purchaselyActive = remoteConfig?.getBoolean("purchasely_firbase_active_android") ?: false

                // Each flag gets its own edit and apply, which writes to disk asynchronously.
                sp.edit().putBoolean("FIREBASE_REMOTE_CONFIG_RATING_ACTIVE_ANDROID", ratingActive).apply()
                sp.edit().putBoolean("FIREBASE_REMOTE_CONFIG_SCAN_LIMIT_ACTIVE_ANDROID", scanLimitActive).apply()
                sp.edit().putBoolean("FIREBASE_REMOTE_CONFIG_ING_LIGHT_LIMIT_ACTIVE_ANDROID", lightLimitActive).apply()
                sp.edit().putBoolean("FIREBASE_REMOTE_CONFIG_PURCHASELY_FIREBASE_ACTIVE_ANDROID", purchaselyActive).apply()
            } else {
                // On a failed fetch the stored flags are reset to their defaults rather than kept,
                // while the in-memory fields keep what was read from preferences above.
                sp.edit().putBoolean("FIREBASE_REMOTE_CONFIG_RATING_ACTIVE_ANDROID", true).apply()
                sp.edit().putBoolean("FIREBASE_REMOTE_CONFIG_SCAN_LIMIT_ACTIVE_ANDROID", false).apply()
                sp.edit().putBoolean("FIREBASE_REMOTE_CONFIG_ING_LIGHT_LIMIT_ACTIVE_ANDROID", false).apply()
                sp.edit().putBoolean("FIREBASE_REMOTE_CONFIG_PURCHASELY_FIREBASE_ACTIVE_ANDROID", false).apply()
            }

        }


    }

    fun getRemoteConfig(): FirebaseRemoteConfig? {
        return remoteConfig
    }

    /**
     * The 2-second minimum fetch interval makes nearly every fetchAndActivate go to the server
     * instead of serving cached values. Both setters are asynchronous, and their tasks are not
     * awaited.
     */
    fun initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings =
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(2)
                .build()

        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings)

        // getBoolean returns these values for keys the server leaves unset.
        val defaultValues = HashMap<String, Any>()
        defaultValues["rating_active_android"] = true
        defaultValues["scan_limit_active_android"] = false
        defaultValues["ing_light_limit_active_android"] = false
        defaultValues["purchasely_firbase_active_android"] = false
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaultValues)
    }

    /**
     * An absent key counts as true here and in isProUsersOnly but as false in isActive. For
     * example, {"active":true} gives true for all three.
     */
    val isGermanyOnly: Boolean
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            return if (reviewBoardSettings.has("germanyOnly")) {
                reviewBoardSettings.getBoolean("germanyOnly")
            } else true
        }
    val isProUsersOnly: Boolean
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            return if (reviewBoardSettings.has("proUsersOnly")) {
                reviewBoardSettings.getBoolean("proUsersOnly")
            } else true
        }

    /**
     * Remote Config returns an empty string for an unset key, and JSONObject("") throws, so an
     * unset or malformed value yields an empty object. Every getter then takes its fallback.
     */
    fun getReviewBoardSettings(): JSONObject {
            val getStuff = remoteConfig?.getString("reviewBoardSettings");
            return try {
                JSONObject(getStuff)
            } catch (e: Exception) {
                JSONObject()
            }
        }

    val isActive: Boolean
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            return if (reviewBoardSettings.has("active")) {
                reviewBoardSettings.getBoolean("active")
            } else false
        }

    /**
     * Returns null when the settings have no campaignName.
     */
    val campaignName: String?
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            return if (reviewBoardSettings.has("campaignName")) {
                reviewBoardSettings.getString("campaignName")
            } else null
        }

    /**
     * Each campaign text is stored as an object keyed by "de" and "en", chosen by
     * BaseActivity.isGerman(). For example,
     * {"campaignNegativeRightBtnText":{"de":"Nein","en":"No"}} gives "No" for a non-German user.
     * These lookups have no try, so a value that is not an object, or that lacks the chosen
     * locale, throws JSONException to the caller.
     */
    val campaignNegativeRightBtnText: String?
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            val locale = if (BaseActivity.isGerman()) "de" else "en"
            if (reviewBoardSettings.has("campaignNegativeRightBtnText")) {
                val jsonObject = reviewBoardSettings.getJSONObject("campaignNegativeRightBtnText")
                return jsonObject.getString(locale) ?: ""
            }
            // The built-in fallback is German whatever the locale, here and in the other text
            // getters.
            return "Jetzt nicht"
        }

    val campaignNegativeLeftBtnText: String?
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            val locale = if (BaseActivity.isGerman()) "de" else "en"
            if (reviewBoardSettings.has("campaignNegativeLeftBtnText")) {
                val jsonObject = reviewBoardSettings.getJSONObject("campaignNegativeLeftBtnText")
                return jsonObject.getString(locale) ?: ""
            }
            return "Ja, gerne"
        }

    val campaignNegativeText: String?
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            val locale = if (BaseActivity.isGerman()) "de" else "en"
            if (reviewBoardSettings.has("campaignNegativeText")) {
                val jsonObject = reviewBoardSettings.getJSONObject("campaignNegativeText")
                return jsonObject.getString(locale) ?: ""
            }
            return "Bitte lass uns wissen, was wir in Zukunft verbessern können!"
        }

    /**
     * The positive dialog uses the same fallback button texts as the negative one.
     */
    val campaignPositiveRightBtnText: String?
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            val locale = if (BaseActivity.isGerman()) "de" else "en"
            if (reviewBoardSettings.has("campaignPositiveRightBtnText")) {
                val jsonObject = reviewBoardSettings.getJSONObject("campaignPositiveRightBtnText")
                return jsonObject.getString(locale) ?: ""
            }
            return "Jetzt nicht"
        }

    val campaignPositiveLeftBtnText: String?
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            val locale = if (BaseActivity.isGerman()) "de" else "en"
            if (reviewBoardSettings.has("campaignPositiveLeftBtnText")) {
                val jsonObject = reviewBoardSettings.getJSONObject("campaignPositiveLeftBtnText")
                return jsonObject.getString(locale) ?: ""
            }
            return "Ja, gerne"
        }

    val campaignPositiveText: String?
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            val locale = if (BaseActivity.isGerman()) "de" else "en"
            if (reviewBoardSettings.has("campaignPositiveText")) {
                val jsonObject = reviewBoardSettings.getJSONObject("campaignPositiveText")
                return jsonObject.getString(locale) ?: ""
            }
            return "Wir würden uns freuen, wenn du uns im Play Store bewerten würdest!"
        }

    /**
     * The stored name goes through screenFrom, and an absent or unknown name gives scan. For
     * example, "Product" gives product, while "Home" gives scan. Calling screenFrom on more only
     * reaches the method; its result does not depend on the receiver.
     */
    val occurScreen: CodecheckAppScreen
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            return if (reviewBoardSettings.has("occurScreen")) {
                CodecheckAppScreen.more.screenFrom(
                    reviewBoardSettings.getString("occurScreen") ?: ""
                ) ?: CodecheckAppScreen.scan
            } else CodecheckAppScreen.scan
        }

    /**
     * The start dialog is the only one whose fallback right button reads "Nein".
     */
    val campaignStartRightBtnText: String?
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            val locale = if (BaseActivity.isGerman()) "de" else "en"
            if (reviewBoardSettings.has("campaignStartRightBtnText")) {
                val jsonObject = reviewBoardSettings.getJSONObject("campaignStartRightBtnText")
                return jsonObject.getString(locale) ?: ""
            }
            return "Nein"
        }

    val campaignStartLeftBtnText: String?
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            val locale = if (BaseActivity.isGerman()) "de" else "en"
            if (reviewBoardSettings.has("campaignStartLeftBtnText")) {
                val jsonObject = reviewBoardSettings.getJSONObject("campaignStartLeftBtnText")
                return jsonObject.getString(locale) ?: ""
            }
            return "Ja, gefällt mir"
        }

    val campaignStartText: String?
        get() {
            val reviewBoardSettings = getReviewBoardSettings()
            val locale = if (BaseActivity.isGerman()) "de" else "en"
            if (reviewBoardSettings.has("campaignStartText")) {
                val jsonObject = reviewBoardSettings.getJSONObject("campaignStartText")
                return jsonObject.getString(locale) ?: ""
            }
            return "Gefällt dir die ProductScout App?"
        }


    /**
     * screenName and screenFrom convert between constants and the names used in the remote
     * settings. They are exact inverses for every constant except none, which maps to "", and
     * screenFrom("") gives null.
     */
    enum class CodecheckAppScreen {
        none, scan, more, newsfeed, article, mainCategory, subCategory, product, ingredientList, ingredientDetail, productData, allergyList, allergyDetail, labelDetail, comments, profile, carbonDetail;

        /**
         * Every branch returns a non-null string, with "" only for none.
         */
        fun screenName(): String? {
            if (this === scan) {
                return "Scaner"
            } else if (this === more) {
                return "More"
            } else if (this === newsfeed) {
                return "Newsfeed"
            } else if (this === article) {
                return "Article"
            } else if (this === mainCategory) {
                return "MainCategory"
            } else if (this === subCategory) {
                return "SubCategory"
            } else if (this === product) {
                return "Product"
            } else if (this === ingredientList) {
                return "IngredientList"
            } else if (this === ingredientDetail) {
                return "IngredientDetail"
            } else if (this === productData) {
                return "ProductData"
            } else if (this === allergyList) {
                return "AllergyList"
            } else if (this === allergyDetail) {
                return "AllergyDetail"
            } else if (this === labelDetail) {
                return "LabelDetail"
            } else if (this === comments) {
                return "Comments"
            } else if (this === profile) {
                return "Profile"
            } else if (this === carbonDetail) {
                return "CarbonDetail"
            }
            return ""
        }

        /**
         * Matching is exact and case-sensitive, so "product" or "Scanner" gives null.
         */
        fun screenFrom(name: String): CodecheckAppScreen? {

            return when (name) {

                "Scaner" -> scan
                "MainCategory" -> mainCategory
                "AllergyList" -> allergyList
                "SubCategory" -> subCategory
                "IngredientList" -> ingredientList
                "Comments" -> comments
                "IngredientDetail" -> ingredientDetail
                "More" -> more
                "ProductData" -> productData
                "Article" -> article
                "CarbonDetail" -> carbonDetail
                "AllergyDetail" -> allergyDetail
                "LabelDetail" -> labelDetail
                "Product" -> product
                "Profile" -> profile
                "Newsfeed" -> newsfeed
                else -> null
            }
        }
    }

    companion object {
        /**
         * Created on first access. SYNCHRONIZED ensures that concurrent first callers all get the
         * same object, and the private constructor makes this the only way to obtain one.
         */
        val instance: CCFirebaseAnalitycs by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CCFirebaseAnalitycs() }
    }
}
