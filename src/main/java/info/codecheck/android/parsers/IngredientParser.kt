/*
 * Turns ingredient JSON objects into Ingredient models for five kinds: regular ingredients, fish,
 * palm oil, nanoparticles and polymers. Every public *From builder follows the same path: it
 * creates an Ingredient of one type with a fixed sortOrder, reads id, count, rating and headline
 * fields, and builds an ordered details array from IngredientDetail helpers. It then attaches
 * functions, a problematic entry and data sources, and finishes with applyDefaultRating. The fish,
 * palm oil, nanoparticle and polymer builders take an optional summary Ingredient and use its data
 * sources when the JSON gives none, and palm oil also uses the summary's rating. Fish ratings come
 * from fixed rating phrases, and colorForScore maps those scores to color resources.
 */
package info.codecheck.android.parsers

import info.codecheck.android.R
import info.codecheck.android.json.JSONArray
import info.codecheck.android.json.JSONObject
import info.codecheck.android.model.Ingredient
import info.codecheck.android.model.IngredientDetail
import info.codecheck.android.model.IngredientType
import java.io.Serializable

/**
 * Holds no fields, so one instance can be shared and its methods called in any order; each builder
 * call returns a new Ingredient.
 */
class IngredientParser:Serializable{
    /**
     * Returns null when there is no link value, so callers can skip the entry. A missing title
     * becomes the empty string, so a link detail always has a non-null title.
     */
    private fun createLinkDetail(value:String?, titleOpt:String?): IngredientDetail?{
        val title = titleOpt?:""
        if(null != value){
            val detail = IngredientDetail()
            detail.title = title
            detail.link = value
            return detail
        }
        return null
    }

    /**
     * The third argument wins over the second when choosing the title. A literal fallback such as
     * "Designations" therefore replaces the JSON title, and a JSON title is shown only when the
     * caller passes null as the third argument. A null value returns null, so the caller adds
     * nothing.
     */
    private fun createTextDetail(value:String?, optionalValue:String?, title:String?):IngredientDetail?{
        if(null!= value){
            val detail = IngredientDetail()
            detail.title = title?:optionalValue
            detail.text = value
            return detail
        }
        return null
    }

    /**
     * The same string is stored as both image and text, and the title is the fixed word "image". A
     * null image yields null.
     */
    fun appendImage(image:String?):IngredientDetail?{
        if(null != image){
            val imageDetail = IngredientDetail()
            imageDetail.title = "image"
            imageDetail.image = image
            imageDetail.text = image
            return imageDetail
        }
        return null
    }

    /**
     * Applied last by every builder, so it only acts when no rate text came from the JSON or, for
     * palm oil, from the summary. In that case it also sets the score to 0, replacing a score
     * parsed earlier: palm oil with rateScore 300 but no rate text ends with score 0 and "not
     * rated".
     */
    private fun applyDefaultRating(ingredient: Ingredient){
        if(null == ingredient.rateText){
            ingredient.rateText = "not rated"
            ingredient.ratingScore = 0
        }
    }

    /**
     * Converts each element of the array into a detail through fill and marks it with list "1". A
     * null array gives an empty array, which the builders take as "no data sources" when deciding
     * whether to use the summary's sources.
     */
    private fun createDataSourceDetails(data:JSONArray?):Array<IngredientDetail>{
        var results:Array<IngredientDetail> = emptyArray()
        if(null != data){
            val sourceDetails = IngredientDetail()
            sourceDetails.title="Data sources"
            sourceDetails.addBG = true
            val length = data.length()
            // When length is 0 the range 0..-1 is empty and no element is read; the same holds for
            // the other loops written this way.
            for(i in 0..length-1){
                val singleDetail = IngredientDetail()
                val sourceJson = data.getJSONObject(i)
                singleDetail.fill(sourceJson)
                singleDetail.list="1"
                results = results + singleDetail
            }
        }
        return results
    }

    /**
     * Builds one detail per function entry, in array order. A null array or an empty array gives
     * an empty result.
     */
    private fun createFunctionDetails(data:JSONArray?):Array<IngredientDetail>{
        var results:Array<IngredientDetail> = emptyArray<IngredientDetail>()
        if(null!=data){
            val functionDetails = IngredientDetail()
            functionDetails.title="Functions"
            val length = data.length()
            for(i in 0..length-1){
                val function = IngredientDetail()
                val functionJson = data.getJSONObject(i)
                function.fill(functionJson)
                // Entries whose title is still null after fill are dropped. For kept entries the
                // text is copied into sub, so both fields carry the same description.
                if(null != function.title){
                    function.sub = function.text
                    function.title = function.title
                    results = results + function
                }
            }
        }
        return results
    }

    /**
     * Both title and text must be present. If either is missing, or the object itself is null, the
     * ingredient gets no problematic entry at all.
     */
    private fun createProblematicDetail(data:JSONObject?):IngredientDetail?{
        if(null== data){
            return null
        }
        val problematic = IngredientDetail()
        val title = data.optString("title", null)
        val text = data.optString("text", null)
        if(null == title || null== text){
            return null
        }
        problematic.title = title
        problematic.text = text
        problematic.hideSeparator = false
        return problematic
    }

    /**
     * Builds a fish Ingredient with sortOrder 5. The details are appended in a fixed order that
     * sets their display order: image, designations, summary link, general information, then the
     * "noch vertretbar", "nicht vertretbar" and "immer vertretbar" sections.
     */
    fun fishFrom(json:JSONObject, fishSummary:Ingredient?):Ingredient{
        val fish = Ingredient(IngredientType.fish)
        fish.sortOrder = 5
        fish.ingredientId = json.optString("id",null)
        val rateText = json.optString("ratingText", null)
        // A recognised rating phrase takes priority over the numeric rateScore. For example,
        // ratingText "noch vertretbar" gives 400, which replaces any rateScore, while an unknown
        // phrase gives 0 and the rateScore field (default 0) is used instead.
        val fishScore = if(null != rateText) scoreForFish(rateText) else 0
        val ratingScore = json.optInt("rateScore", 0)
        fish.ratingScore = if(fishScore>0) fishScore else ratingScore
        val labeling = json.optString("labeling", null)
        if(null != labeling){
            fish.headline = labeling
            val subtitle = json.optString("subtitle", null)
            if(null != subtitle){
                // The subtitle is appended only when labeling exists, so "Salmon" with subtitle
                // "farmed" becomes "Salmon (farmed)". A subtitle without labeling is ignored.
                fish.headline = fish.headline + " ("+subtitle+")"
            }
        }
        if(null != rateText){
            fish.rateText = rateText
        }
        // The title is never null here: a missing labeling gives "", while the headline stays
        // unset in that case.
        fish.title = json.optString("labeling", "")


        var imageDetail:IngredientDetail?
        var details:Array<IngredientDetail> = emptyArray<IngredientDetail>()
        val image = json.optString("image", null)
        // The image detail comes first in the list and is the only fish detail that sets
        // hideSeparator to true.
        imageDetail = if(null != image) appendImage(image) else null
        if(null != imageDetail){
            details = details + imageDetail
            imageDetail.hideSeparator = true
        }

        val scientificNameTitle = json.optString("scientificNameTitle", null)
        val scientificName = json.optString("scientificName", null)
        // Because "Designations" is passed as the preferred title, scientificNameTitle from the
        // JSON is never used as the title here. The same applies to generalInfoTitle below.
        var textDetail = createTextDetail(scientificName, scientificNameTitle, "Designations")
        if(null != textDetail){
            details = details + textDetail
            textDetail.hideSeparator = false
        }

        val summaryLinkTitle = json.optString("summaryLinkTitle", null)
        val summaryLink = json.optString("summaryLink", null)
        // The imageDetail variable is reused for non-image details from here on; it simply holds
        // whichever detail was built last.
        imageDetail = createLinkDetail(summaryLink, summaryLinkTitle)
        if(null != imageDetail){
            details = details + imageDetail
            imageDetail.hideSeparator = false
        }

        val generalInfoTitle = json.optString("generalInfoTitle", null)
        val generalInfo = json.optString("generalInfo", null)
        textDetail = createTextDetail(generalInfo, generalInfoTitle, "General information")
        if(null != textDetail){
            details = details + textDetail
            textDetail.hideSeparator = false
        }

        var barelyPassableTitle = json.optString("barelyPassableTitle", null)
        var barelyPassable1 = json.optString("barelyPassable1", null)
        var barelyPassable2 = json.optString("barelyPassable2", null)
        var barelyPassable3 = json.optString("barelyPassable3", null)
        var barelyPassable4 = json.optString("barelyPassable4", null)
        var barelyPassableRating = json.optString("barelyPassableRating", null)
        // The five values are joined in key order, with the rating text last. The section is
        // skipped when its title is missing or when all five values are missing.
        imageDetail = appendFishSection("barelyPassable", "noch vertretbar", barelyPassableTitle, arrayOf(barelyPassable1, barelyPassable2, barelyPassable3, barelyPassable4, barelyPassableRating))
        if(null != imageDetail){
            details = details + imageDetail
            imageDetail.hideSeparator = false
        }

        val notPassableTitle = json.optString("notPassableTitle", null)
        val notPassable1 = json.optString("notPassable1", null)
        val notPassable2 = json.optString("notPassable2", null)
        val notPassable3 = json.optString("notPassable3", null)
        val notPassable4 = json.optString("notPassable4", null)
        val notPassableRating = json.optString("notPassableRating", null)
        imageDetail = appendFishSection("notPassable", "nicht vertretbar", notPassableTitle, arrayOf(notPassable1, notPassable2, notPassable3, notPassable4, notPassableRating))
        if(null != imageDetail){
            details = details + imageDetail
            imageDetail.hideSeparator = false
        }

        val passableTitle = json.optString("passableTitle", null)
        val passable1 = json.optString("passable1", null)
        val passable2 = json.optString("passable2", null)
        val passable3 = json.optString("passable3", null)
        val passable4 = json.optString("passable4", null)
        val passableRating = json.optString("passableRating", null)
        imageDetail = appendFishSection("passable", "immer vertretbar", passableTitle, arrayOf(passable1, passable2, passable3, passable4, passableRating))
        if(null != imageDetail){
            details = details + imageDetail
            imageDetail.hideSeparator = false
        }

        // Assigned once after all sections, so details holds only the entries whose source fields
        // were present.
        fish.details = details

        val functionArray = json.optJSONArray("functions", null)
        fish.functions = createFunctionDetails(functionArray)

        val problematicJson = json.optJSONObject("problematic", null)
        fish.problematic = createProblematicDetail(problematicJson)

        val dataSourceJson = json.optJSONArray("datasources", null)
        val mainDataSources = createDataSourceDetails(dataSourceJson)
        fish.datasource = mainDataSources
        // fall back to the summary's data sources when none were given
        val summaryDataSourcesCount = fishSummary?.datasource?.size ?: 0
        // For example, a summary with 2 data sources and a JSON with no "datasources" array gives
        // the fish the summary's 2 entries. If the JSON has even one source, the summary is
        // ignored.
        if(summaryDataSourcesCount>0 && mainDataSources.size == 0){
            fish.datasource = fishSummary?.datasource ?: emptyArray<IngredientDetail>()
        }

        applyDefaultRating(fish)

        return fish
    }

    /**
     * Builds a palm oil Ingredient with sortOrder 2. The rate text, score and data sources fall
     * back to the summary, and a long chain of text details follows in a fixed order. Each of
     * those details is omitted when its value key is missing.
     */
    fun palmOilFrom(json:JSONObject, palmOilSummary:Ingredient?):Ingredient{
        val palmFat = Ingredient(IngredientType.palmOil)
        palmFat.sortOrder = 2

        // -1 is the "absent" fallback, so only counts of 0 or more are stored; the other builders
        // treat rateCnt the same way.
        val rateCount = json.optInt("rateCnt", -1)
        if(rateCount>=0){
            palmFat.count = rateCount
        }

        palmFat.ingredientId = json.optString("id", null)
        val rateText = json.optString("rateText", null)
        if(null != rateText){
            palmFat.rateText = rateText
        }
        // fall back to the summary's rating text
        if(palmFat.rateText == null && palmOilSummary?.rateText != null){
            // Runs only when the JSON had no rateText, so a JSON value always beats the summary.
            palmFat.rateText = palmOilSummary?.rateText
        }

        // The headline defaults to "", while the title defaults to "Palm oil". A missing
        // ingrListText therefore gives an empty headline but a readable title.
        palmFat.headline = json.optString("ingrListText","")
        val rateScore = json.optInt("rateScore", -1)
        if(rateScore >= 0){
            palmFat.ratingScore = rateScore
        }else if(palmOilSummary?.ratingScore?:-1 >= 0){
            palmFat.ratingScore = palmOilSummary?.ratingScore
        }
        palmFat.title = json.optString("ingrListText", "Palm oil")


        var oleiferousPlantTitle = json.optString("explanationTitle", null)
        var oleiferousPlantValue = json.optString("explanation", null)
        // Only this detail and the "Problematic" one below have a literal fallback title. All
        // later calls pass null, so their title is the JSON "...Title" value, which may itself be
        // null.
        var plantTextDetail = createTextDetail(oleiferousPlantValue, oleiferousPlantTitle, "Explanation")
        var details:Array<IngredientDetail> = emptyArray<IngredientDetail>()
        if(plantTextDetail != null){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        val problematicTitle = json.optString("summaryTitle", null)
        val problematicValue = json.optString("summary", null)
        plantTextDetail = createTextDetail(problematicValue, problematicTitle, "Problematic")
        // Unlike most neighbours, this detail does not set hideSeparator, so it keeps whatever the
        // IngredientDetail has by default; several other entries in this chain follow the same
        // pattern.
        if(null != plantTextDetail){
            details = details + plantTextDetail
        }

        val summaryLinkTitle = json.optString("summaryLinkTitle", null)
        val summaryLinkValue = json.optString("summaryLink", null)
        // Link fields are built as text details, not with createLinkDetail, so the URL ends up in
        // text rather than in link.
        plantTextDetail = createTextDetail(summaryLinkValue, summaryLinkTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        val damageTitle = json.optString("damageTitle", null)
        val damageValue = json.optString("damage", null)
        plantTextDetail = createTextDetail(damageValue, damageTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
        }

        val damageLinkTitle = json.optString("damageLinkTitle", null)
        val damageLinkValue = json.optString("damageLink", null)
        plantTextDetail = createTextDetail(damageLinkValue, damageLinkTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        val bioDiversityLinkTitle = json.optString("bioDiversityLinkTitle", null)
        val bioDiversityLinkValue = json.optString("bioDiversityLink", null)
        plantTextDetail = createTextDetail(bioDiversityLinkValue, bioDiversityLinkTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        val climateTitle = json.optString("climateTitle", null)
        val climateValue = json.optString("climate", null)
        plantTextDetail = createTextDetail(climateValue, climateTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
        }

        val climateLinkTitle = json.optString("climateLinkTitle", null)
        val climateLinkValue = json.optString("climateLink", null)
        plantTextDetail = createTextDetail(climateLinkValue, climateLinkTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        val socialConflictsTitle = json.optString("socialConflictsTitle", null)
        val socialConflictsValue = json.optString("socialConflicts", null)
        plantTextDetail = createTextDetail(socialConflictsValue, socialConflictsTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
        }

        val socialConflictsLinkTitle = json.optString("socialConflictsLinkTitle", null)
        val socialConflictsLinkValue = json.optString("socialConflictsLink", null)
        plantTextDetail = createTextDetail(socialConflictsLinkValue, socialConflictsLinkTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        val usageTitle = json.optString("usageTitle", null)
        val usageValue = json.optString("usage", null)
        plantTextDetail = createTextDetail(usageValue, usageTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        val noDutyOfDeclarationTitle = json.optString("noDutyOfDeclarationTitle", null)
        val noDutyOfDeclarationValue = json.optString("noDutyOfDeclaration", null)
        plantTextDetail = createTextDetail(noDutyOfDeclarationValue, noDutyOfDeclarationTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        val sustPalmOilTitle = json.optString("sustPalmOilTitle", null)
        val sustPalmOilValue = json.optString("sustPalmOil", null)
        plantTextDetail = createTextDetail(sustPalmOilValue, sustPalmOilTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
        }

        val sustPalmOilLinkTitle = json.optString("sustPalmOilLinkTitle", null)
        val sustPalmOilLinkValue = json.optString("sustPalmOilLink", null)
        plantTextDetail = createTextDetail(sustPalmOilLinkValue, sustPalmOilLinkTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        val bioPalmOilTitle = json.optString("bioPalmOilTitle", null)
        val bioPalmOilValue = json.optString("bioPalmOil", null)
        plantTextDetail = createTextDetail(bioPalmOilValue, bioPalmOilTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        val whatCanIDoTitle = json.optString("whatCanIDoTitle", null)
        val whatCanIDoValue = json.optString("whatCanIDo", null)
        plantTextDetail = createTextDetail(whatCanIDoValue, whatCanIDoTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
        }

        val whatCanIDoLinkTitle = json.optString("whatCanIDoLinkTitle", null)
        val whatCanIDoLinkValue = json.optString("whatCanIDoLink", null)
        plantTextDetail = createTextDetail(whatCanIDoLinkValue, whatCanIDoLinkTitle, null)
        if(null != plantTextDetail){
            details = details + plantTextDetail
            plantTextDetail.hideSeparator = false
        }

        // Set in one assignment, in the order the details were appended above.
        palmFat.details = details

        val functionArray = json.optJSONArray("functions", null)
        palmFat.functions = createFunctionDetails(functionArray)

        val problematicJson = json.optJSONObject("problematic",null)
        palmFat.problematic = createProblematicDetail(problematicJson)

        val dataSourceJson = json.optJSONArray("datasources", null)
        val mainDataSources = createDataSourceDetails(dataSourceJson)
        palmFat.datasource = mainDataSources
        val summaryDataSourcesCount = palmOilSummary?.datasource?.size ?: 0
        if(summaryDataSourcesCount>0 && mainDataSources.size == 0){
            palmFat.datasource = palmOilSummary?.datasource ?: emptyArray<IngredientDetail>()
        }

        // Runs after the summary fallbacks, so a rate text taken from the summary prevents the
        // "not rated" default.
        applyDefaultRating(palmFat)

        return palmFat
    }

    /**
     * Builds a regular ingredient with sortOrder 0. Unlike the other builders it takes no summary,
     * so it has no fallback for rating or data sources.
     */
    fun ingredientFrom(json:JSONObject):Ingredient{
        val ingredient = Ingredient(IngredientType.regular)
        ingredient.sortOrder = 0
        ingredient.ingredientId = json.optString("id", null)
        val rateCount = json.optInt("rateCnt", -1)
        if(rateCount >= 0){
            ingredient.count = rateCount
        }
        ingredient.headline = json.optString("name", "")
        val rateText = json.optString("rateText", null)
        if(null != rateText){
            ingredient.rateText = rateText
        }
        // The raw type is stored, and the headline gets a domain suffix: name "Glycerin" with type
        // "ci" becomes "Glycerin; Cosmetics". Any other type leaves the headline unchanged.
        val type = json.optString("type", null)
        if(null != type) {
            ingredient.type = type
            if (type.equals("en")) {
                ingredient.headline = ingredient.headline + "; Foods"
            } else if (type.equals("ci")) {
                ingredient.headline = ingredient.headline + "; Cosmetics"
            }
        }
        val rateScore = json.optInt("rateScore", -1)
        if(rateScore >= 0){
            ingredient.ratingScore = rateScore
        }
        ingredient.title = json.optString("name", "")
        // "detailsNew" is preferred, but an array that is missing or empty falls back to
        // "details". If both are absent, ingredient.details is not assigned here.
        var details = json.optJSONArray("detailsNew", null)
        if (details == null || details.length() == 0) {
            details = json.optJSONArray("details", null)
        }
        if(null != details){
            ingredient.details = emptyArray<IngredientDetail>()
            val length = details.length()
            for(i in 0..length-1){
                val detail = IngredientDetail()
                val currentDetailJson = details.getJSONObject(i)
                // Each JSON entry is filled into a detail as is, with no filtering, so the order
                // and count of details match the JSON array.
                detail.fill(currentDetailJson)
                ingredient.details = ingredient.details + detail
            }
        }

        val functionArray = json.optJSONArray("functions", null)
        ingredient.functions = createFunctionDetails(functionArray)

        val problematicJson = json.optJSONObject("problematic", null)
        ingredient.problematic = createProblematicDetail(problematicJson)

        val dataSourceJson = json.optJSONArray("datasources", null)
        ingredient.datasource = createDataSourceDetails(dataSourceJson)

        applyDefaultRating(ingredient)
        return ingredient
    }

    /**
     * Builds a nanoparticle Ingredient with sortOrder 4. Its details come straight from the "desc"
     * array rather than from named fields, and its data sources fall back to the summary.
     */
    fun nanoparticleFrom(json:JSONObject, nanoSummary:Ingredient?):Ingredient{
        val nanoparticles = Ingredient(IngredientType.nanoparticles)
        nanoparticles.sortOrder = 4
        nanoparticles.ingredientId = json.optString("id",null)
        val rateCount = json.optInt("rateCnt", -1)
        if(rateCount>=0){
            nanoparticles.count = rateCount
        }
        // Passing null as the fallback lets the headline stay null when ingrListText is missing,
        // while the title below falls back to "Nanoparticles".
        nanoparticles.headline = json.optString("ingrListText", null)
        val rateText = json.optString("rateText", null)
        if(null != rateText){
            nanoparticles.rateText = rateText
        }
        val rateScore = json.optInt("rateScore", -1)
        if(rateScore >= 0){
            nanoparticles.ratingScore = rateScore
        }
        nanoparticles.title = json.optString("ingrListText", "Nanoparticles")


        // Without a "desc" array, details is not assigned here; with one, it is reset to empty and
        // then filled in array order.
        val descJson = json.optJSONArray("desc", null)
        if(descJson != null){
            val descLength = descJson.length()
            nanoparticles.details = emptyArray<IngredientDetail>()
            for(i in 0..descLength-1){
                val currentDescJson = descJson.getJSONObject(i)
                val currentDesc = IngredientDetail()
                currentDesc.fill(currentDescJson)
                nanoparticles.details = nanoparticles.details + currentDesc
            }
        }

        val functionArray = json.optJSONArray("functions", null)
        nanoparticles.functions = createFunctionDetails(functionArray)

        val problematicJson = json.optJSONObject("problematic",null)
        nanoparticles.problematic = createProblematicDetail(problematicJson)

        val dataSourceJson = json.optJSONArray("datasources", null)
        val mainDataSources = createDataSourceDetails(dataSourceJson)
        nanoparticles.datasource = mainDataSources
        val summaryDataSourcesCount = nanoSummary?.datasource?.size ?: 0
        // Same rule as the fish builder: the summary's sources are used only when it has at least
        // one and the JSON gave none.
        if(summaryDataSourcesCount>0 && mainDataSources.size == 0){
            nanoparticles.datasource = nanoSummary?.datasource ?: emptyArray<IngredientDetail>()
        }

        applyDefaultRating(nanoparticles)

        return nanoparticles
    }

    /**
     * Builds a polymer Ingredient with sortOrder 3, following the nanoparticle builder step by
     * step. It uses "Polymers" as the default title and polymerSummary for the data source
     * fallback.
     */
    fun polymerFrom(json:JSONObject, polymerSummary:Ingredient?):Ingredient{
        val polymerIngredient = Ingredient(IngredientType.polymore)
        polymerIngredient.sortOrder = 3
        polymerIngredient.ingredientId = json.optString("id", null)
        val ratingCount = json.optInt("rateCnt", -1)
        if(ratingCount >= 0){
            polymerIngredient.count = ratingCount
        }
        polymerIngredient.headline = json.optString("ingrListText", null)
        val rateText = json.optString("rateText", null)
        if(null != rateText){
            polymerIngredient.rateText = rateText
        }
        val rateScore = json.optInt("rateScore", -1)
        if(rateScore >= 0){
            polymerIngredient.ratingScore = rateScore
        }
        polymerIngredient.title = json.optString("ingrListText", "Polymers")


        // Same "desc" handling as for nanoparticles: when the array is absent, details is not
        // assigned here.
        val descJson = json.optJSONArray("desc", null)
        if(descJson != null){
            val descLength = descJson.length()
            polymerIngredient.details = emptyArray<IngredientDetail>()
            for(i in 0..descLength-1){
                val currentDescJson = descJson.getJSONObject(i)
                val currentDesc = IngredientDetail()
                currentDesc.fill(currentDescJson)
                polymerIngredient.details = polymerIngredient.details + currentDesc
            }
        }

        val functionArray = json.optJSONArray("functions", null)
        polymerIngredient.functions = createFunctionDetails(functionArray)

        val problematicJson = json.optJSONObject("problematic",null)
        polymerIngredient.problematic = createProblematicDetail(problematicJson)

        val dataSourceJson = json.optJSONArray("datasources", null)
        val mainDataSources = createDataSourceDetails(dataSourceJson)
        polymerIngredient.datasource = mainDataSources
        val summaryDataSourcesCount = polymerSummary?.datasource?.size ?: 0
        if(summaryDataSourcesCount>0 && mainDataSources.size == 0){
            polymerIngredient.datasource = polymerSummary?.datasource ?: emptyArray<IngredientDetail>()
        }

        applyDefaultRating(polymerIngredient)

        return polymerIngredient
    }

    /**
     * Returns null unless titleVal is non-null and at least one value is non-null. The tag only
     * selects the rating, and the unrecognised-tag case gives "0".
     */
    fun appendFishSection(tag:String, textFrag:String, titleVal:String?, rateKeys:Array<String?>):IngredientDetail?{
        // These values match scoreForFish for the corresponding phrases, so a section's rating and
        // the fish's overall score fall into the same colorForScore bands.
        val rating = when(tag){
            "passable" -> 100
            "notPassable" -> 600
            "barelyPassable" -> 400
            else -> 0
        }
        var returnValue:IngredientDetail? = null
        if(titleVal != null){
            var value:String?= null
            // Non-null values are joined with a blank line between them and nulls are skipped. For
            // example ["a", null, "b", null, "r"] gives "a\r\n\r\nb\r\n\r\nr".
            rateKeys.forEach { currentValue-> if(currentValue != null){ if(value != null){ value += "\r\n\r\n" + currentValue } else value = currentValue} }
            if(value != null){
                returnValue = IngredientDetail()
                returnValue!!.title = titleVal
                returnValue!!.text = value
                // The rating is stored as a string, so 400 becomes "400".
                returnValue!!.rating = rating.toString()
            }
        }
        return returnValue
    }

    /**
     * The match is exact and case-sensitive. Any other phrase, including a different spelling or
     * extra spaces, gives 0.
     */
    fun scoreForFish(subt:String):Int{
        return when(subt){
            "immer vertretbar" -> 100
            "nicht vertretbar" -> 600
            "noch vertretbar" -> 400
            else -> 0
        }
    }

    /**
     * Chains the two lookups: "immer vertretbar" gives 100, which maps to R.color.rating_100. An
     * unknown phrase gives 0, which maps to R.color.primary_text.
     */
    fun colorForFish(subt:String):Int{
        return colorForScore(scoreForFish(subt))
    }

    /**
     * Scores fall into bands, and any value not listed, such as 0, 250 or 1000, uses the primary
     * text color. For example 500 gives rating_300 and 900 gives rating_600.
     */
    fun colorForScore(score:Int):Int{
        return when(score){
            100,200 -> R.color.rating_100
            300 -> R.color.rating_200
            400,500 -> R.color.rating_300
            600 -> R.color.rating_400
            700,800,900 -> R.color.rating_600
            else -> R.color.primary_text
        }
    }
}
