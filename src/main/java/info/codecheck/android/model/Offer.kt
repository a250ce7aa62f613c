/*
 * Holds one merchant offer parsed from JSON. The setters of most properties are private, so fill
 * is the main way to set their values. Some getters derive display text: a formatted price joined
 * with the currency, and resolvedDeliveryCost, which picks among three delivery texts.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject
import java.io.Serializable

class Offer : Serializable {
    /**
     * Stays -1 until fill runs. After fill, a missing key gives 0, so -1 means the offer was never
     * filled.
     */
    var partnerId = -1
        private set
    @JvmField
    var merchantName = ""
    var merchantLogoUrl = ""
        private set
    var priceAsNumber: Long = -1
        private set
    var price: String? = null
        private set
    var formattedPrice = ""
        private set
        get() {
            if(price == null) return ""
            return field + " " + (currency ?: "")
        }

    var currency: String? = null
        private set

    var deliveryCost = ""
        private set
    var deliveryCostAsNumber = -1.0
        private set

    var formattedDeliveryCost = ""
        private set
        get() {
            if(deliveryCost == null) return ""
            return field
        }

    @JvmField
    var pricePerUnit = ""
    var pricePerUnitAsNumber: Long? = null
        private set
    var pricePerUnitUnit = ""
        private set
    var energyEfficiencyClass: String? = null
        private set
    var offerName = ""
        private set
    var availability = ""
        private set
    var priority: Long = -1
        private set
    @JvmField
    var link = ""

    fun fill(obj: JSONObject) {
        // optString can return null here, so "?: " turns a missing value into an empty string to
        // fit the non-null type.
        formattedPrice = obj.optString("formattedPrice", null) ?: ""
        formattedDeliveryCost = obj.optString("formattedDeliveryCost", null) ?: ""
        price = obj.optString("price", null)
        currency = obj.optString("currency", null)
        partnerId = obj.optInt("partnerId", 0)
        merchantName = obj.optString("merchantName", "")!!
        merchantLogoUrl = obj.optString("merchantLogoUrl", "")!!
        priceAsNumber = obj.optLong("priceAsNumber", 0)
        deliveryCost = obj.optString("deliveryCost", "")!!
        deliveryCostAsNumber = obj.optDouble("deliveryCostAsNumber", 0.0)
        pricePerUnit = obj.optString("pricePerUnit", "")!!
        pricePerUnitAsNumber = obj.optLong("pricePerUnitAsNumber", 0)
        pricePerUnitUnit = obj.optString("pricePerUnitUnit", "")!!
        // Unlike the strings around it, this one keeps a nullable result.
        energyEfficiencyClass = obj.optString("energyEfficiencyClass", "")
        offerName = obj.optString("offerName", "")!!
        availability = obj.optString("availability", "")!!
        priority = obj.optLong("priority", 0)
        link = obj.optString("link", "")!!
    }

    // interprets the values of deliveryCost and deliveryCostAsNumber: if deliveryCostAsNumber is positive, returns "zzgl. [formattedDeliveryCost] [currency] Versand"
    // otherwise returns deliveryCost if it is not empty, else "Versand siehe Shop"
    val resolvedDeliveryCost: String
        get() = if (deliveryCostAsNumber>0) "zzgl. $formattedDeliveryCost $currency Versand" else {
            // For example, deliveryCostAsNumber 0.0 with deliveryCost "" gives the fixed German
            // "see shop" text.
            if (deliveryCost.length == 0) "Versand siehe Shop"
            else deliveryCost
        }


    companion object
}
