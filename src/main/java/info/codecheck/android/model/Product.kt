/*
 * Holds one product's data as parsed from a JSON object, plus helpers that read that data. The
 * central method is fill, which uses a bit mask to choose which sections of the JSON to read, and
 * can be called again with other bits to add sections later. Ingredients from several sections are
 * merged into one ingredientsList, grouped by ingredient type. That list feeds the lookup,
 * filtering and colour-grouped summary methods. Other methods copy the product or reduce it to a
 * smaller JSON or ProductBasicInfo form.
 */
package info.codecheck.android.model

import app.news2.ProductBasicInfo
import app.ui.RatingUtils
import info.codecheck.android.json.JSONArray
import info.codecheck.android.json.JSONObject
import info.codecheck.android.parsers.IngredientParser
import tallies.RatingTally
import java.util.Date

class Product : ObjectWithImage() {

    companion object

    /**
     * Each product gets its own parser; fill uses it for the ingredient list, palm oil, fish,
     * polymer and nanoparticle sections.
     */
    val parser = IngredientParser()
    @JvmField
    var userRoles: String? = null
    @JvmField
    var productEditable: Boolean = false
    @JvmField
    var status = 0
    @JvmField
    var additionalInfo: String? = null
    @JvmField
    var quantitySize: String? = null
    @JvmField
    var ingredients: String? = null
    @JvmField
    var badge: JSONObject? = null
    @JvmField
    var warnings: JSONObject? = null
    var lowestPriceQuotes: JSONObject? = null
    @JvmField
    var alternativeProducts: AlternativeProducts? = null

    @JvmField
    var isFavorite = false
    @JvmField
    var isBadProduct = false
    @JvmField
    var manufacturer: String? = null
    @JvmField
    var gs1Manufacturer: String? = null
    @JvmField
    var categoryName: String? = null
    @JvmField
    var categoryId = 0
    @JvmField
    var label: String? = null
    @JvmField
    var brand: String? = null
    @JvmField
    var ean: Long = 0
    @JvmField
    var ingredientsList: Array<Ingredient> = emptyArray()
    @JvmField
    var ingredientsDescription: JSONArray? = null
    @JvmField
    var lastChange: Date? = null
    @JvmField
    var lastVisit: Date? = null
    @JvmField
    var trafficLight: JSONObject? = null
    var categoryPath: Array<String?>? = null
    @JvmField
    var comments: Array<Comment?>? = null
    @JvmField
    var labelSummary: Array<Label?>? = null
    @JvmField
    var labelList: Array<Label?>? = null
    @JvmField
    var origin: String? = null
    @JvmField
    var name: String? = null
    @JvmField
    var nutritionTable: JSONObject? = null

    @JvmField
    var allergySummaryList: Array<Allergy?>? = null
    @JvmField
    var allergyDetailList: Array<Allergy?>? = null
    @JvmField
    var allergyDetailAllergensList: Array<Allergy?>? = null
    @JvmField
    var palmOilSummary: Ingredient? = null
    @JvmField
    var offerList = OfferList()
    @JvmField
    var region: Int = 0
    @JvmField
    var version = 0
    @JvmField
    var rootCatName: String? = null
    private var abstractFlag = false
    @JvmField
    var subtitle: String? = null
    @JvmField
    var starRating = 0f
    @JvmField
    var starRatingCount = 0
    @JvmField
    var isFoodProduct: Boolean = false

    /**
     * A missing "palmOilSumm" key clears any earlier summary, so a later details parse in fill
     * cannot reuse stale summary text.
     */
    private fun loadPalmOilSummary(jobj: JSONObject) {
        if (jobj.hasKey("palmOilSumm")) {
            val palmIng = jobj.getJSONObject("palmOilSumm")
            palmOilSummary = parser.palmOilFrom(palmIng, null)
        } else {
            palmOilSummary = null
        }
    }

    /**
     * An empty JSON object is stored as null, so callers only need a null check to know whether
     * there is traffic light data.
     */
    private fun setTrafficLight(json: JSONObject?) {
        if (json == null || json.length() == 0) {
            trafficLight = null
        } else {
            trafficLight = json
        }
    }

    /**
     * Drops every current entry of the given type and appends the new ones at the end, keeping the
     * other types in their original order. Example: with [A(fish), B(palmOil)] and new [C(fish)],
     * the result is [B, C]. An empty input array simply removes that type.
     */
    fun addIngredients(type: IngredientType, ingredients: Array<Ingredient>) {
        var ilist: Array<Ingredient> = emptyArray()
        //remove existing items
        for (i in ingredientsList) {
            if (i.ingredientType !== type) {
                ilist = ilist + i//append
            }
        }
        //add new ingredients
        for (i in ingredients) {
            ilist = ilist + i
        }
        ingredientsList = ilist

    }

    /**
     * Returns true only when badge exists, has the key, and its value is exactly 600. A missing
     * badge or key gives false.
     */
    fun containsGluten(): Boolean {
        badge?.also {
            if (it.hasKey("glutenScore")) {
                if (it.getInt("glutenScore") == 600) {
                    return true
                }
            }
        }
        return false
    }

    fun containsLactose(): Boolean {
        badge?.also {
            if (it.hasKey("lactoseScore")) {
                if (it.getInt("lactoseScore") == 600) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Field-by-field copy into a new Product. Arrays, JSON objects and offerList are assigned by
     * reference, so the copy shares them with the original, and changing an element in one is
     * visible in the other.
     */
    fun duplicate(): Product {
        val p = Product()
        p.apply {
            region = this@Product.region

            id = this@Product.id
            name = this@Product.name
            ean = this@Product.ean
            details = this@Product.details
            subtitle = this@Product.subtitle
            abstractFlag = this@Product.abstractFlag
            additionalInfo = this@Product.additionalInfo
            categoryId = this@Product.categoryId
            categoryName = this@Product.categoryName
            lastChange = this@Product.lastChange
            gs1Manufacturer = this@Product.gs1Manufacturer
            ingredients = this@Product.ingredients
            label = this@Product.label
            manufacturer = this@Product.manufacturer
            origin = this@Product.origin
            brand = this@Product.brand
            quantitySize = this@Product.quantitySize
            lastVisit = this@Product.lastVisit
            ingredientsDescription = this@Product.ingredientsDescription
            ingredientsList = this@Product.ingredientsList
            trafficLight = this@Product.trafficLight
            region = this@Product.region
            labelList = this@Product.labelList
            labelSummary = this@Product.labelSummary
            nutritionTable = this@Product.nutritionTable
            palmOilSummary = this@Product.palmOilSummary
            allergyDetailList = this@Product.allergyDetailList
            allergySummaryList = this@Product.allergySummaryList
            categoryPath = this@Product.categoryPath
            lowestPriceQuotes = this@Product.lowestPriceQuotes
            alternativeProducts = this@Product.alternativeProducts
            badge = this@Product.badge
            warnings = this@Product.warnings
            productEditable = this@Product.productEditable
            status = this@Product.status
            // comments,offers will be taken from orginal

            comments = this@Product.comments
            offerList = this@Product.offerList
            isFavorite = this@Product.isFavorite
            isBadProduct = this@Product.isBadProduct
            starRating = this@Product.starRating
            starRatingCount = this@Product.starRatingCount
            allergyDetailAllergensList = this@Product.allergyDetailAllergensList

        }
        return p
    }

    /**
     * Builds one Ingredient per map entry, with the map key as its rateText. The output order
     * follows the HashMap's iteration order, which is unspecified.
     */
    fun extractIngredients(keys: HashMap<String, RatingTally>): Array<Ingredient> {
        var array: Array<Ingredient> = emptyArray()

        for ((key, value) in keys) {
            val ig = Ingredient(value.ingredientType)
            ig.count = value.count
            ig.ratingScore = value.ratingScore
            ig.rateText = key
            array = array + ig
        }
        return array
    }

    // depth is a bit mask selecting which sections of data are parsed
    fun fill(data: JSONObject, depth: Long) {
        // basic
        details = details or depth or 0x200000000L
        // With the 0x400000000L bit clear, id and name are read with getLong and getString; with
        // it set, both are optional (defaulting to 0 and null) and lastVisit is also read.
        if (depth and 0x400000000L == 0.toLong()) {
            id = data.getLong("id")
            name = data.getString("name")
        } else {
            id = data.optLong("id", 0)
            name = data.optString("name", null)
            lastVisit = data.optIsoDateTime("lastVisit", null)
        }
        region = data.optInt("region", 0)
        subtitle = data.optString("subtit", null)
        ean = data.optLong("ean", 0)
        imageId = data.optLong("imgId", 0)
        imageUrl = data.optString("imgUrl", null)
        abstractFlag = data.optInt("abstr", 0) != 0
        isFavorite = data.optBoolean("favorite", false)
        isBadProduct = data.optBoolean("bad", false)
        categoryId = data.optInt("catId", 0)
        categoryName = data.optString("catName", null)
        productEditable = data.optBoolean("editable", false)
        region = data.optInt("region", 0)
        starRating = data.optFloat("starRating", 0f)
        starRatingCount = data.optInt("starRatingCount", 0)
        userRoles = data.optString("updatingRole", null)
        rootCatName = data.optString("catPathName", null)
        version = data.optInt("version", 1)
        isFoodProduct = data.optBoolean("foodProduct", false)

        if (depth and 0x1000000L != 0.toLong()) {
            badge = data.optJSONObject("badge", null)
            warnings = data.optJSONObject("warnings", null)
        }

        if (depth and 0x400000000L != 0.toLong()) {
            lastVisit = data.optIsoDateTime("lastVisit", null)
        }

        // Bit 0x1 gates the descriptive text fields and status. Line breaks in addInfo are
        // normalised: "\r\n" first, then any lone '\r', become '\n'.
        if (depth and 0x1L != 0.toLong()) {
            data.optString("addInfo", null)?.let {
                additionalInfo = it.replace("\r\n", "\n").replace('\r', '\n')
            }
            lastChange = data.optIsoDateTime("chgDate", null)
            gs1Manufacturer = data.optString("gs1Manu", null)
            ingredients = data.optString("ingr", null)
            label = data.optString("label", null)
            manufacturer = data.optString("manu", null)
            origin = data.optString("orig", null)
            quantitySize = data.optString("quant", null)
            brand = data.optString("brand", null)
            status = data.optInt("status", 0)
        }

        // clear offers for status 1
        if (status == 1) {
            offerList = OfferList()
        }

        if (depth and 0x2L != 0.toLong()) {
            ingredientsDescription = data.optJSONArray("ingrDesc", null)
        }

        // Replaces the whole list, which also drops palm oil, fish, polymer and nanoparticle
        // entries added earlier. They come back in this call only if their bits are set, because
        // those blocks run after this one.
        if (depth and 0x4L != 0.toLong()) {
            val array = data.optJSONArray("ingrList", null)
            if (array == null) {
                ingredientsList = emptyArray()
            } else {
                val len = array.length()
                ingredientsList = emptyArray()
                for (i in 0 until len) {
                    val item = array.getJSONObject(i)
                    val ingr = parser.ingredientFrom(item)
                    ingredientsList = ingredientsList + ingr
                }
            }
        }

        if (depth and 0x400L != 0.toLong()) {
            setTrafficLight(data.optJSONObject("trafficLight", null))
        }

        // An empty "labelSumm" array gives a zero-length array, while an empty "labelList" below
        // gives null.
        if (depth and 0x800000L != 0.toLong()) {
            val a = data.optJSONArray("labelSumm", null)
            if (a == null) {
                labelSummary = null
            } else {
                val len = a.length()
                labelSummary = arrayOfNulls(len)
                for (i in 0 until len) {
                    val label = Label()
                    val item = a.getJSONObject(i)
                    label.fill(item)
                    labelSummary!![i] = label
                }
            }
        }

        if (depth and 0x8L != 0.toLong()) {
            val a = data.optJSONArray("labelList", null)
            if (a != null && a.length() > 0) {
                val len = a.length()
                labelList = arrayOfNulls(len)
                for (i in 0 until len) {
                    val label = Label()
                    val item = a.getJSONObject(i)
                    label.fill(item)
                    labelList!![i] = label
                }
            } else {
                labelList = null
            }
        }

        if (depth and 0x200L != 0.toLong()) {
            nutritionTable = data.optJSONObject("nutriTable", null)
        }

        // The summary is loaded before the details block so the details can copy its rateText,
        // title and datasource. If only 0x4000 is set, the summary left over from an earlier fill
        // is used.
        if (depth and 0x2000L != 0.toLong()) {
            loadPalmOilSummary(data)
        }
        if (depth and 0x4000L != 0.toLong()) {
            // When "palmOilDetails" is absent, existing palm oil entries in ingredientsList are
            // left as they are.
            val infoObj = data.optJSONObject("palmOilDetails", null)
            // do not flush summary details intentionally
            if (infoObj != null) {
                val ing = parser.palmOilFrom(infoObj, palmOilSummary)
                if (palmOilSummary != null) {
                    ing.rateText = palmOilSummary!!.rateText
                    ing.title = palmOilSummary!!.title ?: ""
                    // override if details are only available in summary
                    if (ing.datasource.size == 0) {
                        ing.datasource = palmOilSummary!!.datasource ?: emptyArray()
                    }
                }

                addIngredients(IngredientType.palmOil, arrayOf(ing))
            }
            // extra fish
            val arr = data.optJSONArray("fishDetails", null)
            if (arr != null) {
                var aGABA: Array<Ingredient> = emptyArray()
                val aLen = arr.length()
                for (i in 0 until aLen) {
                    val aItem = arr.getJSONObject(i)
                    val ig = parser.fishFrom(aItem, null)
                    aGABA = aGABA + ig
                }
                addIngredients(IngredientType.fish, aGABA)
            }
        }
        if (depth and 0x1000000000L != 0.toLong()) {
            val obj = data.optJSONObject("polymerDetails", null)
            if (obj != null) {
                val ing = parser.polymerFrom(obj, null)
                addIngredients(IngredientType.polymore, arrayOf(ing))
            }
        }
        if (depth and 0x100L != 0.toLong()) {
            val arr = data.optJSONArray("catPath", null)
            if (arr != null) {
                val len = arr.length()
                // The first path entry is skipped, so 4 entries give 3 names, taken from indices 1
                // to 3. A zero-length array gives size 0 from maxOf, and the loop over 0 until -1
                // does not run.
                categoryPath = arrayOfNulls(maxOf(len - 1, 0))
                // skip the first entry
                for (i in 0 until len - 1)
                    categoryPath!![i] = arr.getJSONObject(i + 1).getString("name")
            } else {
                categoryPath = null
            }
        }

        if (depth and 0x8000L != 0.toLong()) {
            lowestPriceQuotes = data.optJSONObject("lowestQuotes", null)
        }
        // A new AlternativeProducts is created on each call that has the key, so no alternatives
        // from an earlier fill carry over.
        if (depth and 0x400000L != 0.toLong()) {
            if (data.hasKey("altProducts")) {
                alternativeProducts = AlternativeProducts()
                val altProducts = data.getJSONObject("altProducts")
                alternativeProducts?.fill(altProducts)
            } else {
                alternativeProducts = null
            }
        }

        if (depth and 0x2000000L != 0.toLong()) {
            val a = data.optJSONArray("allergySumm", null)
            if (a != null) {
                val aLen = a.length()
                allergySummaryList = arrayOfNulls(aLen)
                for (i in 0 until aLen) {
                    val allergy = Allergy()
                    val item = a.getJSONObject(i)
                    allergy.fill(item)
                    allergySummaryList!![i] = allergy
                }
            } else {
                allergySummaryList = null
            }
        }

        // One bit controls two independent arrays; each is set to null if its own key is absent.
        if (depth and 0x4000000L != 0.toLong()) {
            val a = data.optJSONArray("allergyDetails", null)
            if (a != null) {
                val aLen = a.length()
                allergyDetailList = arrayOfNulls(aLen)
                for (i in 0 until aLen) {
                    val allergy = Allergy()
                    val item = a.getJSONObject(i)
                    allergy.fill(item)
                    allergyDetailList!![i] = allergy
                }
            } else {
                allergyDetailList = null
            }

            val a2 = data.optJSONArray("allergyDetailsAllergens", null)
            if (a2 != null) {
                val aLen = a2.length()
                allergyDetailAllergensList = arrayOfNulls(aLen)
                for (i in 0 until aLen) {
                    val allergy = Allergy()
                    val item = a2.getJSONObject(i)
                    allergy.fill(item)
                    allergyDetailAllergensList!![i] = allergy
                }
            } else {
                allergyDetailAllergensList = null
            }
        }

        if (depth and 0x10000000L != 0.toLong()) {
            val a = data.optJSONArray("comments", null)
            if (a != null) {
                val aLen = a.length()
                comments = arrayOfNulls(aLen)
                for (i in 0 until aLen) {
                    val c = Comment()
                    val item = a.getJSONObject(i)
                    c.fill(item)
                    comments!![i] = c
                }
            } else {
                comments = null
            }
        }

        // The summary part of the offer list is reset only when both the bit and the object are
        // present. Otherwise the existing summary stays.
        val offerSum = if (data.hasKey("offerSummary")) data.getJSONObject("offerSummary") else null
        if (depth and 0x20000000L != 0.toLong() && offerSum != null) {
            offerList.resetSummary()
            fillOffers(offerSum)
        }

        // The same rule applies to the list part: it is reset and refilled only when both the
        // 0x40000000L bit and the "offerList" object are present.
        val jobjOLList = if (data.hasKey("offerList")) data.getJSONObject("offerList") else null
        if (depth and 0x40000000L != 0.toLong() && jobjOLList != null) {
            offerList.resetList()
            fillOffers(jobjOLList)
        }
        // Nanoparticle
        if (depth and 0x100000000L != 0.toLong()) {
            val obj = data.optJSONObject("nanopartDetails", null)
            if (obj != null) {
                val ing = parser.nanoparticleFrom(obj, null)
                addIngredients(IngredientType.nanoparticles, arrayOf(ing))
            }
        }
    }

    //Basic values
    fun fillFrom(pbi: ProductBasicInfo) {
        this.id = pbi.productId
        this.name = pbi.name
        this.ean = pbi.ean ?: 0L
        this.imageId = pbi.imageId ?: 0L
        this.imageUrl = pbi.imageUrl
        this.details = 0x1000000L
        this.subtitle = pbi.subtitle
    }

    /**
     * Passes the JSON to the shared offerList. fill calls resetSummary or resetList before this so
     * that the new data replaces the old part.
     */
    fun fillOffers(data: JSONObject) {
        offerList.fill(data)
    }

    /**
     * Keeps ingredients whose score is in the range (scoreMin, scoreMax], where a null score
     * counts as 0. Example: with 0 and 300, a score of 300 is kept, while 0 and 301 are not.
     */
    fun filterIng(arr: Array<Ingredient>, scoreMin: Int, scoreMax: Int): Array<Ingredient> {
        var array2: Array<Ingredient> = emptyArray()
        for (i in arr) {
            val score = i.ratingScore ?: 0
            if (score > scoreMin && score <= scoreMax) {
                array2 = array2 + i
            }
        }
        return array2
    }

    /**
     * Returns the first ingredient whose title exactly equals the name (case-sensitive), or null.
     */
    fun findIngredientByName(ingrName: String): Ingredient? {
        for (i in ingredientsList) {
            if (ingrName == i.title) {
                return i
            }
        }
        return null
    }

    /**
     * Filters ingredientsList by type, keeping list order. The result is a new array, so changing
     * it does not change the product.
     */
    fun ingredient(type: IngredientType): Array<Ingredient> {
        var array: Array<Ingredient> = emptyArray()
        for (i in ingredientsList) {
            if (i.ingredientType === type) {
                array = array + i
            }
        }
        return array
    }

    /**
     * Builds three score bands in order: (300,600] first, then (0,300], then a group of score 0
     * (including null scores) together with (600,900]. Each band becomes one tallied entry per
     * distinct rateText. Scores below 0 or above 900 appear in no band.
     */
    fun ingredientSummary(): Array<Ingredient> {
        var arrayFinal: Array<Ingredient> = emptyArray()
        val orangeSett = uniqeRatingTexts(filterIng(ingredientsList, 300, 600))
        val orangeSet = extractIngredients(orangeSett)
        arrayFinal = arrayFinal + orangeSet

        val yellowSett = uniqeRatingTexts(filterIng(ingredientsList, 0, 300))
        val yellowSet = extractIngredients(yellowSett)
        arrayFinal = arrayFinal + yellowSet

        val greySett = uniqeRatingTexts(filterIng(ingredientsList, -1, 0) + filterIng(ingredientsList, 600, 900))
        val greySet = extractIngredients(greySett)
        arrayFinal =  arrayFinal + greySet
        return arrayFinal
    }

    /**
     * Public read and write view of the flag that fill sets from a non-zero "abstr" value.
     */
    var isAbstract: Boolean
        get() = abstractFlag
        set(abstr) {
            abstractFlag = abstr
        }

    /**
     * Uses the same keys that fill reads. Read back with the 0x400000000L bit, it restores id,
     * name and lastVisit; it also needs 0x1000000L for badge and 0x1 for status. Zero ids and null
     * texts are left out.
     */
    fun jsonForHistory(): JSONObject {
        val json = JSONObject()
        if (id != 0L) json.put("id", id)
        if (ean != 0L) json.put("ean", ean)
        if (name != null) json.put("name", name)
        if (subtitle != null) json.put("subtit", subtitle)
        if (imageId != 0L) json.put("imgId", imageId)
        if (imageUrl != null) json.put("imgUrl", imageUrl)
        if (badge != null) json.put("badge", badge)
        if (status != 0) json.put("status", status)
        json.putIsoDateTime("lastVisit", lastVisit)
        json.put("bad", isBadProduct)
        json.put("starRating", starRating)
        json.put("starRatingCount", starRatingCount)
        return json
    }

    fun notVegan(): Boolean {
        badge?.also {
            if (it.hasKey("veganScore")) {
                if (it.getInt("veganScore") == 600) {
                    return true
                }
            }
        }
        return false
    }

    fun notVeggie(): Boolean {
        badge?.also {
            if (it.hasKey("veggieScore")) {
                if (it.getInt("veggieScore") == 600) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Converts product to productbasic info exclude offerlist data
     *
     */
    fun toProdBasicInfo(): ProductBasicInfo {
        // A null donut value from RatingUtils becomes 0.0 for the ProductBasicInfo constructor.
        val sCode = RatingUtils.getDonut(badge)
        val emptySCode = RatingUtils.getEmptyDonut(badge)
        val ratingScore = RatingUtils.getMaxWarningScore(this).toInt()
        val doubleScore = sCode ?: 0.0

        return ProductBasicInfo(id, "",
                imageId, imageUrl,
                name, subtitle, ean,
                categoryName, isBadProduct, doubleScore,
                emptySCode, ratingScore)
    }

    /**
     * Map into which we can store the texts i.e Not Good, Not Bad etc as keys
     * and their counts as values
     */
    fun uniqeRatingTexts(redItems: Array<Ingredient>):HashMap<String,RatingTally> {
        val map = HashMap<String,RatingTally>()
        for (item in redItems) {
            val score = item.ratingScore ?: 0
            val rateingText = item.rateText ?: ""
            val existingTally = map[rateingText]
            if (existingTally != null) {
                val count = existingTally.count + 1
                map.put(rateingText, RatingTally(count, score, item.ingredientType))
            } else
                map.put(rateingText, RatingTally(1, score,item.ingredientType))
        }
        return map
    }
}
