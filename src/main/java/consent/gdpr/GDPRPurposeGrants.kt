/*
 * Serializable vendor grant, read from the "vendorGrant" key, plus per-purpose grant flags;
 * missing fields default to ungranted.
 */
package consent.gdpr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GDPRPurposeGrants(
    @SerialName("vendorGrant") val granted: Boolean = false,
    val purposeGrants: Map<String, Boolean> = emptyMap(),
)
