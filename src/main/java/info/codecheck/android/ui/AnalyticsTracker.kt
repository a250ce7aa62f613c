package info.codecheck.android.ui

import android.content.Context

import com.clevertap.android.sdk.CleverTapAPI

import info.codecheck.android.analitics.CCFirebaseAnalitycs

/**
 * The app's CleverTap helper: events and profile properties go to CleverTap, A/B and remote
 * settings are read from Firebase Remote Config through CCFirebaseAnalitycs.
 *
 * Until init has run, or when CleverTap has no account configured, cleverTap is null and events
 * are dropped. Likewise the remote settings give the caller's default while CCFirebaseAnalitycs
 * has no remote config yet.
 */
class AnalyticsTracker private constructor() {
    private var cleverTap: CleverTapAPI? = null

    private val abTests = AbTests()
    private val remoteConfig = RemoteConfig()

    fun init(context: Context) {
        cleverTap = CleverTapAPI.getDefaultInstance(context.applicationContext)
    }

    fun logEvent(event: String, params: Map<String, Any?>) {
        cleverTap?.pushEvent(event, params)
    }

    fun trackUserProfile(profile: Map<String, Any?>) {
        cleverTap?.pushProfile(profile)
    }

    fun getAbTests(): AbTests = abTests

    fun getRemoteConfig(): RemoteConfig = remoteConfig

    /**
     * Values of an A/B test set in remote config. An absent or empty value gives the default.
     */
    class AbTests {
        /** The store product id offered at the plan position, e.g. "ab_product_id_0". */
        fun getProductId(position: Int, defaultId: String): String {
            return remoteString("ab_product_id_$position") ?: defaultId
        }

        /** One text per position, "ab_text_0", "ab_text_1", ... each falling back to its default. */
        fun getTexts(defaults: List<String>): List<String> {
            return defaults.mapIndexed { i, text -> remoteString("ab_text_$i") ?: text }
        }
    }

    /**
     * The subscription screens' remote settings. An absent or non-numeric value gives the default.
     */
    class RemoteConfig {
        fun getSliderStartPosition(defaultValue: Int): Int {
            return remoteString("more_subs_slide_number")?.toIntOrNull() ?: defaultValue
        }

        fun getProFeatureCount(defaultValue: Int): Int {
            return remoteString("more_subs_benefits_number")?.toIntOrNull() ?: defaultValue
        }
    }

    companion object {
        private val INSTANCE = AnalyticsTracker()

        @JvmStatic
        fun getInstance(): AnalyticsTracker = INSTANCE

        private fun remoteString(key: String): String? {
            val value = CCFirebaseAnalitycs.instance.getRemoteConfig()?.getString(key)
            return if (value.isNullOrEmpty()) null else value
        }
    }
}
