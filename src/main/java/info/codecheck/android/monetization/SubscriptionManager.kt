/*
 * Tracks whether the user has paid access and credits purchased scans, as one shared instance that
 * must be given a context through initialize before other members are used. initialize loads the
 * cached subscription flag, builds the scan quota from default preferences and starts Purchasely.
 * A successful start enables restorePurchases, which restores products and then queries user
 * subscriptions, so applySubscriptions either marks the user subscribed or stores false.
 * isSubscribed combines the session user's premium state with the cached flag.
 */
package info.codecheck.android.monetization

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import app.ui.ScanQuota
import io.purchasely.ext.Attribute
import io.purchasely.ext.Purchasely
import io.purchasely.google.GoogleStore
import io.purchasely.models.PLYPlan
import io.purchasely.models.PLYSubscriptionData
import info.codecheck.android.model.SessionManager

class SubscriptionManager private constructor() {
    /**
     * Set only in initialize and markSubscribed; writing false to the stored flag leaves this
     * field unchanged until the next initialize.
     */
    private var hasSubscription = false
    /**
     * Blocks overlapping restores; each success and failure path of the restore chain clears it.
     */
    private var restoreInProgress = false
    /**
     * Becomes true only after Purchasely starts without error, so restorePurchases returns early
     * until then.
     */
    private var purchaseCompleted = false

    /**
     * Reading either lateinit property before initialize throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var limitManager: ScanQuota

    val subSaveStateKey = "subSaveState"
    private val subsKey = "subs"

    val recharge5ProductId = "codecheck.consumables.scans.recharge5"
    val recharge10ProductId = "codecheck.consumables.scans.recharge10"
    val recharge25ProductId = "codecheck.consumables.scans.recharge25"
    val recharge50ProductId = "codecheck.consumables.scans.recharge50"

    fun getDefaultPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    fun getPreferencesEditor(context: Context): SharedPreferences.Editor =
        getDefaultPreferences(context).edit()

    fun sendFirebaseAppInstanceId(applicationContext: Context) {
        try {
            // Receiving Firebase App Instance ID
            val firebaseInstanceIdTask = FirebaseAnalytics.getInstance(applicationContext).appInstanceId
            // The attribute is set only if the task succeeds, and a null ID is sent as an empty
            // string.
            firebaseInstanceIdTask.addOnSuccessListener { firebaseAppInstanceId ->
                Purchasely.setAttribute(
                    attribute = Attribute.FIREBASE_APP_INSTANCE_ID,
                    value = firebaseAppInstanceId ?: "",
                )
            }
        } catch (e: Exception) {
            e.message
        }
    }

    companion object {
        /**
         * SYNCHRONIZED mode makes concurrent first accesses share a single instance.
         */
        private val instanceLazy: Lazy<SubscriptionManager> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SubscriptionManager() }

        val instance: SubscriptionManager
            get() = instanceLazy.value
    }

    fun initialize(applicationContext: Context) {
        context = applicationContext
        val sharedPreferences = getDefaultPreferences(applicationContext)
        limitManager = ScanQuota(sharedPreferences)
        // Defaults to false when nothing has been stored yet.
        hasSubscription = sharedPreferences.getBoolean(subSaveStateKey, false)

        Purchasely.Builder(applicationContext)
            .apiKey("YOUR_PURCHASELY_API_KEY")
            .logLevel(io.purchasely.ext.LogLevel.ERROR)
            .runningMode(io.purchasely.ext.PLYRunningMode.Full)
            .stores(listOf(GoogleStore()))
            .build()

        // A restore runs only when configuration succeeded with no error.
        Purchasely.start { isConfigured, error ->
            if (error == null && isConfigured) {
                purchaseCompleted = true
                restorePurchases()
            }
        }
    }

    /**
     * The null checks run before isPremium is called; if any link in the session chain is null,
     * only the cached flag counts.
     */
    val isSubscribed: Boolean
        get() = (
            (SessionManager.getInstance() != null) &&
                (SessionManager.getInstance().session != null) &&
                (SessionManager.getInstance().session.user != null))
        .let { if (it) SessionManager.getInstance().session.user.isPremium() else false } || hasSubscription

    fun checkUserSubscriptions() {
        Purchasely.userSubscriptions(
            success = { subscriptions: List<PLYSubscriptionData> ->
                restoreInProgress = false
                if (subscriptions.isNotEmpty()) {
                    applySubscriptions(subscriptions)
                } else {
                    restoreInProgress = false
                    // An empty subscription list persists false.
                    getPreferencesEditor(context)
                        .putBoolean(subSaveStateKey, false)
                        .apply()
                }
            },
            failure = {
                restoreInProgress = false
            },
        )
    }

    fun applySubscriptions(subscriptions: List<PLYSubscriptionData>) {
        restoreInProgress = false
        // The first matching plan decides the result; plans of other types are skipped, so
        // [consumable, renewing] still marks the user subscribed.
        for (subscription in subscriptions) {
            // A lifetime purchase also stores a separate addfree_lifetime flag before marking the
            // subscription.
            if (subscription.plan.type == io.purchasely.ext.DistributionType.NON_CONSUMABLE) {
                getPreferencesEditor(context)
                    .putBoolean("addfree_lifetime", true)
                    .apply()
                markSubscribed()
                return
            }
            if (subscription.plan.type == io.purchasely.ext.DistributionType.RENEWING_SUBSCRIPTION ||
                subscription.plan.type == io.purchasely.ext.DistributionType.NON_RENEWING_SUBSCRIPTION
            ) {
                markSubscribed()
                return
            }
        }

        // Reached only when no plan in the list matched.
        getPreferencesEditor(context)
            .putBoolean(subSaveStateKey, false)
            .apply()
    }

    fun addScansForPlan(plan: PLYPlan?) {
        // A null plan or null product ID returns without crediting anything.
        val productId = plan?.store_product_id ?: return
        // Product IDs must match exactly; for example recharge25 adds 25 paid scans, and any other
        // ID adds none.
        when (productId) {
            recharge5ProductId -> limitManager.addPaidScans(5)
            recharge10ProductId -> limitManager.addPaidScans(10)
            recharge25ProductId -> limitManager.addPaidScans(25)
            recharge50ProductId -> limitManager.addPaidScans(50)
        }
    }

    fun markSubscribed() {
        // commit writes synchronously, unlike apply elsewhere, so the flag is stored before the
        // in-memory field is set.
        getPreferencesEditor(context)
            .putBoolean(subSaveStateKey, true)
            .commit()
        hasSubscription = true
    }

    fun restorePurchases() {
        if (restoreInProgress || !purchaseCompleted) {
            return
        }
        restoreInProgress = true
        Purchasely.restoreAllProducts(
            success = { plan: PLYPlan? ->
                if (plan != null) {
                    checkUserSubscriptions()
                } else {
                    restoreInProgress = false
                    getPreferencesEditor(context)
                        .putBoolean(subSaveStateKey, false)
                        .apply()
                }
            },
            failure = {
                restoreInProgress = false
                print("oo")
            },
        )
    }
}
