// Stand-in for the Purchasely SDK (io.purchasely.ext enums and values); no real service.
package io.purchasely.ext

/** An alert the SDK asks the app to show: string resource ids for title and button, and a text. */
enum class PLYAlertMessage(val titleKey: Int, val contentMessage: String?, val buttonKey: Int) {
    InAppSuccess(android.R.string.dialog_alert_title, null, android.R.string.ok),
    InAppSuccessUnauthentified(android.R.string.dialog_alert_title, null, android.R.string.ok),
}

enum class DistributionType {
    CONSUMABLE,
    NON_CONSUMABLE,
    RENEWING_SUBSCRIPTION,
    NON_RENEWING_SUBSCRIPTION,
}

enum class PLYPresentationAction {
    PURCHASE,
    OPEN_PRESENTATION,
}

enum class PLYProductViewResult {
    PURCHASED,
    RESTORED,
}

enum class PLYUIViewType

enum class Attribute {
    FIREBASE_APP_INSTANCE_ID,
}

enum class LogLevel {
    ERROR,
}

enum class PLYRunningMode {
    Full,
}

/** A store the SDK may sell through. */
interface Store
