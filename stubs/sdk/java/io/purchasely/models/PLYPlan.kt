// Stand-in for the Purchasely SDK (io.purchasely.models.PLYPlan); no real service.
package io.purchasely.models

import io.purchasely.ext.DistributionType

data class PLYPlan(
    val type: DistributionType? = null,
    val store_product_id: String? = null,
)
