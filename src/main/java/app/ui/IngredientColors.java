/*
 * Maps ingredient ratings and nutrition descriptions to display colors and icons, all drawn from
 * one shared set of color and drawable resources. Each method is an independent static lookup with
 * grey as the result for anything unrecognised.
 */
package app.ui;

import android.content.Context;

import info.codecheck.android.R;

import androidx.core.content.ContextCompat;

/**
 * It is never instantiated; it only serves as a holder for static lookups.
 */
public abstract class IngredientColors {

    // 100: green, 200-300: light green, 400-500: orange, 600: red, otherwise grey
    public static int ingredientColor(int spec, Context context) {
        // 700 to 900 share the default branch, so any value not listed, such as 0 or 150, is grey
        // as well.
        switch (spec) {
            case 100:
                return ContextCompat.getColor(context, R.color.ingredient_green);
            case 200:
            case 300:
                return ContextCompat.getColor(context, R.color.ingredient_light_green);
            case 400:
            case 500:
                return ContextCompat.getColor(context, R.color.ingredient_orange);
            case 600:
                return ContextCompat.getColor(context, R.color.ingredient_red);
            case 700:
            case 800:
            case 900:
            default:
                return ContextCompat.getColor(context, R.color.ingredient_grey);
        }
    }

    /**
     * Matches the description against the localized low, medium and high strings, ignoring case,
     * so it only works when the description comes in the app's current language. A null
     * description or any other text gives grey.
     */
    public static int nutritionColor(Context context, String productDescription) {
        if (productDescription == null) return ContextCompat.getColor(context, R.color.ingredient_grey);
        if (productDescription.equalsIgnoreCase(context.getString(R.string.nutrition_desc_low))) {
            return ContextCompat.getColor(context, R.color.ingredient_green);
        } else if (productDescription.equalsIgnoreCase(context.getString(R.string.nutrition_desc_medium))) {
            return ContextCompat.getColor(context, R.color.ingredient_orange);
        } else if (productDescription.equalsIgnoreCase(context.getString(R.string.nutrition_desc_high))) {
            return ContextCompat.getColor(context, R.color.ingredient_red);
        } else {
            return ContextCompat.getColor(context, R.color.ingredient_grey);
        }
    }

    /**
     * Get the resource ID of the icon for given rating.
     */
    public static int ratingIcon(int rating) {
        // Uses the same buckets as ingredientColor, so 200 and 300 share one icon, as do 400 and
        // 500.
        switch(rating) {
            case 100: return R.drawable.ingr_rating_green;
            case 200:
            case 300: return R.drawable.ingr_rating_light_green;
            case 400:
            case 500: return R.drawable.ingr_rating_orange;
            case 600: return R.drawable.ingr_rating_red;
            default: return R.drawable.ingr_rating_grey;
        }
    }
}
