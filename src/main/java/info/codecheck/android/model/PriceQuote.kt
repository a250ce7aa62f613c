/*
 * Models one shop's price quote, parsed from JSON by fill: price and currency, shop identity and
 * type, opening hours per weekday, coordinates and a postal address. The virtualId comes from the
 * constructor, and fill never changes it. getPostalCountryCode turns the stored country code into
 * a short postal prefix.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject

import java.io.Serializable

class PriceQuote(var virtualId: Int) : Serializable {
    var price = 0.0
    var currency: String? = null
    var shopName: String? = null
    var productUrl: String? = null
    var shippingCountryCodes: String? = null
    var organizationImageId = 0
    var organizationAbout: String? = null
    var openWeekday: Array<String?>? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var postalOfficeBox: String? = null
    var streetAddress: String? = null
    var postalCode: String? = null
    var city: String? = null
    var countryCode: String? = null
    var country: String? = null
    @JvmField
    var shopType: ShopType? = null

    fun fill(obj: JSONObject) {
        // A missing price reads as 0.0.
        price = obj.optDouble("price", 0.0)
        currency = obj.optString("ccy", null)
        shopName = obj.optString("shopName", null)
        productUrl = obj.optString("productUrl", null)
        shippingCountryCodes = obj.optString("shipCntryCodes", null)
        // The shop counts as online only when isOnlineShop is present and true; a missing key and
        // false both give BrickMortar.
        shopType = if (obj.hasKey("isOnlineShop") && obj.getBoolean("isOnlineShop")) ShopType.Online else ShopType.BrickMortar
        organizationImageId = obj.optInt("organizationImgId", 0)
        organizationAbout = obj.optString("organizationAbout", null)
        val weekdayKeys = arrayOf(
                "openMonday",
                "openTuesday",
                "openWednesday",
                "openThursday",
                "openFriday",
                "openSaturday",
                "openSunday"
        )
        // Index 0 is Monday and index 6 is Sunday, matching the order of weekdayKeys; a day with
        // no entry stays null.
        openWeekday = arrayOfNulls(7)
        for (d in 0..6) {
            openWeekday!![d] = obj.optString(weekdayKeys[d], null)
        }
        // When a coordinate key is absent, the field is left as it was (null on a fresh object)
        // rather than set to 0.0.
        if (obj.hasKey("latitude")) latitude = obj.getDouble("latitude")
        if (obj.hasKey("longitude")) longitude = obj.getDouble("longitude")
        postalOfficeBox = obj.optString("poBox", null)
        streetAddress = obj.optString("streetAddr", null)
        postalCode = obj.optString("postalCode", null)
        city = obj.optString("city", null)
        countryCode = obj.optString("cntryCode", null)
        country = obj.optString("cntry", null)
    }

    fun getPostalCountryCode(): String? {
        // For example DE gives D and AT gives A; any other code, including null, is returned
        // unchanged.
        return if (countryCode == "DE") "D" else if (countryCode == "AT") "A" else countryCode
    }

    enum class ShopType {
        Online, BrickMortar
    }

    companion object
}
