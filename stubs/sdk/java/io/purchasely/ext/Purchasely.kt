// Stand-in for the Purchasely SDK (io.purchasely.ext.Purchasely); no real service, no store.
package io.purchasely.ext

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import io.purchasely.models.PLYPlan
import io.purchasely.models.PLYSubscriptionData
import java.util.Locale

/**
 * Answers as for a user who has bought nothing: start reports a configured SDK, the user has no
 * subscriptions, restoring finds nothing, and a paywall is a plain view saying the store is unavailable,
 * from which nothing can be bought. All callbacks run at once on the calling thread.
 */
object Purchasely {

    private var apiKey: String? = null
    private var language: Locale? = null
    private var paywallActionsInterceptor: ((PLYPresentationInfo?, PLYPresentationAction, PLYPresentationActionParameters, (Boolean) -> Unit) -> Unit)? = null
    private var uiListener: UIListener? = null
    private val attributes = HashMap<Attribute, String>()

    class Builder(context: Context) {
        private var apiKey: String? = null

        fun apiKey(apiKey: String): Builder {
            this.apiKey = apiKey
            return this
        }

        fun logLevel(logLevel: LogLevel): Builder = this

        fun runningMode(runningMode: PLYRunningMode): Builder = this

        fun stores(stores: List<Store>): Builder = this

        fun build() {
            Purchasely.apiKey = apiKey
        }
    }

    fun start(onInitialized: (isConfigured: Boolean, error: Throwable?) -> Unit) {
        onInitialized(true, null)
    }

    fun setLanguage(locale: Locale) {
        language = locale
    }

    /** Kept, but never called: the stand-in's paywall offers no action. */
    fun setPaywallActionsInterceptor(
        interceptor: (info: PLYPresentationInfo?, action: PLYPresentationAction, parameters: PLYPresentationActionParameters, onProcessAction: (Boolean) -> Unit) -> Unit
    ) {
        paywallActionsInterceptor = interceptor
    }

    /** Kept, but never called: the stand-in shows no alert and no view of its own. */
    fun setUiListener(listener: UIListener?) {
        uiListener = listener
    }

    /**
     * A text view saying the store is unavailable. Neither handler is ever called: nothing can be
     * bought or restored from it.
     */
    fun presentationViewForPlacement(
        context: Context,
        placementId: String,
        resultHandler: (() -> Unit)? = null,
        purchaseResultHandler: ((result: PLYProductViewResult, plan: PLYPlan?) -> Unit)? = null
    ): View {
        val view = TextView(context)
        view.text = "The store is unavailable."
        view.gravity = Gravity.CENTER
        return view
    }

    fun setAttribute(attribute: Attribute, value: String) {
        attributes[attribute] = value
    }

    fun userSubscriptions(success: (List<PLYSubscriptionData>) -> Unit, failure: (Throwable) -> Unit) {
        success(emptyList())
    }

    fun restoreAllProducts(success: (PLYPlan?) -> Unit, failure: (Throwable) -> Unit) {
        success(null)
    }
}

/** What the paywall knows about the presentation an action comes from. */
class PLYPresentationInfo(val activity: Activity?)

/** The details of a paywall action; plan is the plan a purchase is for. */
class PLYPresentationActionParameters(val plan: PLYPlan?)
