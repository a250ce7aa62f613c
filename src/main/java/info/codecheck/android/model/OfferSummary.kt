/*
 * Extends the offer list parsing with an optional direct-buy offer and three availability flags,
 * each defaulting to false when absent from the JSON.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject

import java.io.Serializable

class OfferSummary : OfferList(), Serializable {

    companion object OfferSummaryCompanion

    override fun fill(obj: JSONObject) {
        // Base fields are filled first, and the steps below only add to them.
        super.fill(obj)
        if (obj.hasKey("directBuy")) {
            val offer = Offer()
            // Attached before filling, so the offer stays on the summary even if its fill stops
            // partway.
            directBuy = offer
            offer.fill(obj.getJSONObject("directBuy"))
        }
        hasPriceComparison = obj.optBoolean("hasPriceComparison", false)
        hasAdditionalLocalOffers = obj.optBoolean("hasAdditionalLocalOffers", false)
        hasOffersForOtherLocation = obj.optBoolean("hasOffersForOtherLocation", false)
    }
}
