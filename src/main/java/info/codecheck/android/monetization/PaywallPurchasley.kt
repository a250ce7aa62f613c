/*
 * Hosts a Purchasely paywall for a placement taken from the launching intent and reacts to its
 * purchase flow. onCreate logs a view event, sets the paywall language and inserts the
 * presentation view into the container, then registers an action interceptor and a UI listener.
 * The interceptor records the plan of a purchase in currentPlan, which showPurchaseAlert and
 * coinsForPlan read later to choose the success message. The purchase result handler credits scans
 * or marks the subscription through SubscriptionManager. Closing any dialog, or the presentation's
 * own result, clears the container and finishes the activity.
 */
package info.codecheck.android.monetization

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import app.ui.LocaleHelper
import info.codecheck.android.CodecheckApplication
import info.codecheck.android.R
import info.codecheck.android.ui.BaseActivity

import io.purchasely.ext.DistributionType
import io.purchasely.ext.PLYAlertMessage
import io.purchasely.ext.PLYPresentationAction
import io.purchasely.ext.PLYProductViewResult
import io.purchasely.ext.PLYUIViewType
import io.purchasely.ext.Purchasely
import io.purchasely.ext.UIListener
import io.purchasely.models.PLYPlan

import java.util.Locale

class PaywallPurchasley : AppCompatActivity() {

    /**
     * Set only by the interceptor on a PURCHASE action, and null until then.
     */
    private var currentPlan: PLYPlan? = null
    private var placementId: String = defaultPlacement

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paywall)


        // An absent or empty extra keeps defaultPlacement.
        intent.getStringExtra(placementIDKey)?.let { id ->
            if (id.isNotEmpty()) {
                placementId = id
            }
        }

        // The cast throws if the application is not a CodecheckApplication; the error is only
        // printed, and tracking then uses whatever codecheckApp already holds.
        try {
            BaseActivity.codecheckApp = application as CodecheckApplication
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        trackPaywallView()


        // Any locale other than German falls back to English.
        val langCode = if (LocaleHelper.isGerman(this)) "de" else "en"
        Purchasely.setLanguage(Locale(langCode))


        val paywallView = buildPaywallView(placementId)
        val container = findViewById<FrameLayout>(R.id.container)
        container.addView(paywallView)

        findViewById<View>(R.id.progressBar).visibility = View.GONE

        // Actions that arrive without an activity are dropped without calling onProcessAction.
        Purchasely.setPaywallActionsInterceptor { info, action, parameters, onProcessAction ->
            if (info?.activity == null) return@setPaywallActionsInterceptor
            when (action) {
                PLYPresentationAction.PURCHASE -> {
                    // Stored before proceeding so the success alert can later tell consumables
                    // from subscriptions.
                    currentPlan = parameters.plan
                    onProcessAction(true)
                }

                PLYPresentationAction.OPEN_PRESENTATION -> {
                    // Swaps the current presentation for one built from another placement, and
                    // passes false to onProcessAction, unlike every other branch.
                    findViewById<FrameLayout>(R.id.container).removeAllViews()
                    val secondPaywall = buildPaywallView("test_purpose_scan_buy")
                    findViewById<FrameLayout>(R.id.container).addView(secondPaywall)
                    onProcessAction(false)
                }

                else -> {
                    onProcessAction(true)
                }
            }
        }
        Purchasely.setUiListener(object : UIListener {
            override fun getActivity(): Activity {
                return this@PaywallPurchasley
            }


            override fun onAlert(alert: PLYAlertMessage) {
                // Both success variants go to showPurchaseAlert; other alerts show their own title
                // and button keys, with an empty message if theirs is null.
                if (alert == PLYAlertMessage.InAppSuccess) {
                    showPurchaseAlert(alert)
                } else if (alert == PLYAlertMessage.InAppSuccessUnauthentified) {
                    showPurchaseAlert(alert)
                } else {
                    showAlertDialog(
                        alert.titleKey,
                        alert.contentMessage ?: "",
                        alert.buttonKey
                    )
                }
            }

            override fun onView(view: View, type: PLYUIViewType) {
                TODO("Not yet implemented")
            }
        })
    }

    private fun showPurchaseAlert(alert: PLYAlertMessage) {
        // Reference equality works for enum constants. With no plan recorded, neither type branch
        // matches and the alert's own texts are shown.
        if (currentPlan?.type === DistributionType.CONSUMABLE) {
            showAlertDialog(
                R.string.TitleIAPSuccesTitle,
                String.format(resources.getString(R.string.TitleIAPSuccesMSG), coinsForPlan),
                R.string.TitleIAPSuccesButton
            )
        } else if (currentPlan?.type === DistributionType.NON_RENEWING_SUBSCRIPTION || currentPlan?.type === DistributionType.RENEWING_SUBSCRIPTION) {
            showAlertDialog(
                R.string.TitleSubscriptionSuccesTitle,
                resources.getString(R.string.TitleSubscriptionSuccesMSG),
                R.string.TitleSubscriptionSuccesButton
            )
        } else {
            showAlertDialog(
                alert.titleKey, alert.contentMessage ?: "", alert.buttonKey
            )
        }
    }

    /**
     * Both the button and any dismissal clear the container and finish the activity, so every
     * dialog ends the paywall.
     */
    private fun showAlertDialog(titleRes: Int, messageText: String, buttonText: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(titleRes)
        builder.setMessage(messageText)
        builder.setPositiveButton(buttonText) { _, _ ->
            findViewById<FrameLayout>(R.id.container).removeAllViews()
            supportFinishAfterTransition()
        }
        builder.setOnDismissListener {
            findViewById<FrameLayout>(R.id.container).removeAllViews()
            supportFinishAfterTransition()
        }
        builder.create().show()
    }


    private fun buildPaywallView(placementId: String): View {
        // Also updates the stored placementId, so it reflects the most recent presentation.
        this.placementId = placementId
        return Purchasely.presentationViewForPlacement(
            context = this,
            placementId = placementId,
            resultHandler = {
                findViewById<FrameLayout>(R.id.container).removeAllViews()
                supportFinishAfterTransition()
            },
            purchaseResultHandler = { result, plan ->
                when (result) {
                    PLYProductViewResult.PURCHASED -> {
                        // A consumable purchase adds scans for the plan; any other purchased type,
                        // including a null plan, marks the user subscribed.
                        if (plan?.type === DistributionType.CONSUMABLE) {
                            SubscriptionManager.Companion.instance.addScansForPlan(plan)
                        } else {
                            SubscriptionManager.Companion.instance.markSubscribed()
                        }
                    }

                    PLYProductViewResult.RESTORED -> {
                        // A restore marks a subscription only for subscription plans; restored
                        // consumables and all other results change nothing.
                        if (plan?.type === DistributionType.NON_RENEWING_SUBSCRIPTION || plan?.type === DistributionType.RENEWING_SUBSCRIPTION) {
                            SubscriptionManager.Companion.instance.markSubscribed()
                        }
                    }

                    else -> {}
                }
            }
        )
    }


    private fun trackPaywallView() {
        // Nothing is logged if codecheckApp is null; otherwise screen, login method and
        // subscription duration are added to the map from connectionParams before the event is
        // sent.
        BaseActivity.codecheckApp?.let {
            //collect details
            val eventParams = it.connectionParams
            eventParams.put("app_screen", "AdFree Intro Activity")
            eventParams.put(
                "login_method",
                BaseActivity.codecheckApp.getLoginMethod().toString()
            )
            eventParams.put(
                "subscription_status", BaseActivity.codecheckApp.getPurchasedSubscriptionDuration().toString()
            )

            //send event
            BaseActivity.codecheckApp.logEventWithMapAndConnection("Sub_pg_view", eventParams)
        }
    }


    private val coinsForPlan: Int
        get() {
            // Maps the plan's store product ID to a coin count and assumes the 5-coin product when
            // there is no plan; e.g. recharge25ProductId gives 25, and any unmatched ID gives 5.
            val prodId = currentPlan?.store_product_id
                ?: SubscriptionManager.Companion.instance.recharge5ProductId
            if (prodId == SubscriptionManager.Companion.instance.recharge10ProductId) {
                return 10
            } else if (prodId == SubscriptionManager.Companion.instance.recharge25ProductId) {
                return 25
            } else if (prodId == SubscriptionManager.Companion.instance.recharge50ProductId) {
                return 50
            }
            return 5
        }

    companion object {

        @JvmStatic
        fun createIntent(context: Context?, placementID: String?): Intent {
            val intent = Intent(context, PaywallPurchasley::class.java)
            intent.putExtra(placementIDKey, placementID)
            return intent
        }

        private const val placementIDKey = "placementIDKey"
        /**
         * Mutable, so callers can change the placement used when the intent carries none.
         */
        @JvmField
        var defaultPlacement: String = "test_purpose_placement"

    }
}
