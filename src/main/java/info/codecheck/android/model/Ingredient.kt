/*
 * Holds the display data for one ingredient. The internal constructor takes only the
 * IngredientType, and the init block gives title, headline and the three detail arrays non-null
 * empty values, so callers can read them before anything fills them.
 */
package info.codecheck.android.model

import java.io.Serializable

/**
 * Stores data relevant for display of one ingredient
 */
class Ingredient internal constructor(type: IngredientType) : Serializable {
    var ingredientId: String? = null
    var ingredientType: IngredientType
    @JvmField
    var ratingScore: Int? = null
    @JvmField
    var title: String
    var headline: String
    @JvmField
    var count: Int? = null
    var details: Array<IngredientDetail>
    var functions: Array<IngredientDetail>
    var datasource: Array<IngredientDetail>
    @JvmField
    var rateText: String? = null
    var sortOrder = 0

    /**
     * A free-form type string kept apart from ingredientType; nothing in this class links the two.
     */
    @JvmField
    var type: String? = null
    var problematic: IngredientDetail? = null

    init {
        ingredientType = type
        title = ""
        headline = ""
        details = arrayOf()
        functions = arrayOf()
        datasource = arrayOf()
    }

    companion object
}
