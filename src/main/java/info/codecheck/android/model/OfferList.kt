/*
 * Holds the offers and availability flags for a product. fill applies each JSON key only when it
 * is present, so repeated fills merge into the current state. resetList clears the quote list, the
 * location-related flags and the location name. resetSummary clears the direct-buy offer and the
 * price-comparison flag. Callers needing a fresh state must reset before filling.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject
import java.io.Serializable

open class OfferList : Serializable {
    @JvmField
    var hasPriceComparison = false
    @JvmField
    var hasOffersForOtherLocation = false
    @JvmField
    var hasAdditionalLocalOffers = false

    /**
     * Never null; it stays empty until a non-empty "quotesV2" arrives.
     */
    var quotes: Array<Offer> = emptyArray()
        private set

    @JvmField
    var directBuy: Offer? = null
    
    var locationName: String? = null
        private set

    open fun fill(obj: JSONObject) {
        if (obj.hasKey("quotesV2")) {
            val jsonOfferArray = obj.getJSONArray("quotesV2")
            // An empty "quotesV2" array keeps the earlier quotes. Only a non-empty one replaces
            // them, starting from an empty array and appending each parsed offer in order.
            if (jsonOfferArray.length() > 0) {
                quotes = emptyArray()
                for (i in 0 until jsonOfferArray.length()) {
                    val jo = jsonOfferArray.getJSONObject(i)
                    val offer = Offer()
                    offer.fill(jo)
                    quotes = quotes + offer
                }
            }
        }
        if (obj.hasKey("locationName")) {
            // A present key whose value reads as null leaves the earlier name unchanged.
            val temp = obj.optString("locationName", null)
            if (temp != null) {
                locationName = temp
            }
        }
        if (obj.hasKey("hasAdditionalLocalOffers")) {
            hasAdditionalLocalOffers = obj.optBoolean("hasAdditionalLocalOffers", false)
        }
        if (obj.hasKey("hasOffersForOtherLocation")) {
            hasOffersForOtherLocation = obj.optBoolean("hasOffersForOtherLocation", false)
        }
        if (obj.hasKey("directBuyV2")) {
            // When this object is null, any earlier directBuy stays in place; only resetSummary
            // clears it.
            val offer = obj.optJSONObject("directBuyV2", null)
            if (offer != null) {
                directBuy = Offer()
                directBuy!!.fill(offer)
            }
        }
        if (obj.hasKey("hasPriceComparison")) {
            hasPriceComparison = obj.optBoolean("hasPriceComparison", false)
        }
    }

    fun resetList() {
        quotes = emptyArray()
        hasOffersForOtherLocation = false
        hasAdditionalLocalOffers = false
        locationName = null
    }

    fun resetSummary() {
        directBuy = null
        hasPriceComparison = false
    }

    companion object
}
