/*
 * Holds a location. It can be read from two JSON layouts, one with short keys and one with
 * snake_case keys, and written back as JSON with the short keys. The companion constants name the
 * settings entries used to store a delivery location.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject
import java.io.Serializable

class Place : Serializable {
    @JvmField
    var placeId: String? = null
    @JvmField
    var countryCode: String? = null
    @JvmField
    var countryName: String? = null
    @JvmField
    var postalCode: String? = null
    @JvmField
    var cityName: String? = null
    @JvmField
    var latitude = 0.0
    @JvmField
    var longitude = 0.0

    var isCountry = false
    var locationName: String? = null

    /**
     * Missing string keys become null, and missing coordinates become 0.0.
     */
    fun fill(obj: JSONObject) {
        placeId = obj.optString("placeID", null)
        countryCode = obj.optString("cntryCode", null)
        countryName = obj.optString("cntryName", null)
        postalCode = obj.optString("postalCode", null)
        cityName = obj.optString("cityName", null)
        latitude = obj.optDouble("latitude", 0.0)
        longitude = obj.optDouble("longitude", 0.0)
    }

    /**
     * Stores the same fields as fill, but reads the snake_case key names such as "postal_code" and
     * "lat".
     */
    fun fillFromPostalCode(obj: JSONObject) {
        placeId = obj.optString("place_id", null)
        countryCode = obj.optString("country_code", null)
        countryName = obj.optString("country_name", null)
        postalCode = obj.optString("postal_code", null)
        cityName = obj.optString("city", null)
        latitude = obj.optDouble("lat", 0.0)
        longitude = obj.optDouble("lon", 0.0)
    }

    /**
     * Writes the keys that fill reads, so passing the result to fill restores these seven fields.
     * isCountry and locationName are not written.
     */
    fun fillJSONFromPlace(): JSONObject {
        val result = JSONObject()
        result.put("placeID", placeId)
        result.put("cntryCode", countryCode)
        result.put("cntryName", countryName)
        result.put("postalCode", postalCode)
        result.put("cityName", cityName)
        result.put("latitude", latitude)
        result.put("longitude", longitude)
        return result
    }

    companion object {
        const val SETTINGS_DELIVERY_LOCATION_PLACE_ID_KEY = "delivery_location_place_id"
        const val SETTINGS_DELIVERY_LOCATION_COUNTRY_CODE_KEY = "delivery_location_country_code"
        const val SETTINGS_DELIVERY_LOCATION_COUNTRY_KEY = "delivery_location_country"
        const val SETTINGS_DELIVERY_LOCATION_POSTAL_CODE_KEY = "delivery_location_postal_code"
        const val SETTINGS_DELIVERY_LOCATION_CITY_KEY = "delivery_location_city"
        const val SETTINGS_DELIVERY_LOCATION_LATITUDE_KEY = "delivery_location_latitude"
        const val SETTINGS_DELIVERY_LOCATION_LONGITUDE_KEY = "delivery_location_longitude"
    }
}
