// Stand-in for the Purchasely SDK (io.purchasely.models.PLYSubscriptionData); no real service.
package io.purchasely.models

data class PLYSubscriptionData(
    val plan: PLYPlan,
)
