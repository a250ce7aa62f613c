package tallies

import info.codecheck.android.model.IngredientType

/**
 * How many ingredients share one rating text, with the score and type of the last one counted.
 */
data class RatingTally(val count: Int, val ratingScore: Int, val ingredientType: IngredientType)
