/*
 * Maps numeric scores in steps of 100 to display strings, colors, icons and backgrounds, and
 * supplies helpers for product screens. These cover ingredient ordering, a product's highest
 * warning score, the warning badge, product image loading and reading donut values from an offer.
 * getMaxWarningScore feeds updateWarningBadge, which then uses getWarningIcon, and
 * getIngredientTypePriority is the tie-breaker inside sortIngredients. All methods are static and
 * keep no state; scores outside the handled cases fall back to null, 0 or a default resource,
 * depending on the method.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.util2.UrlEncoder;

import info.codecheck.android.R;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.model.Ingredient;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.Session;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class RatingUtils {
    /**
     * Only the warning scores 100, 400, 500, 600 and 700 have a headline, with 600 and 700 sharing
     * the red text. Any other score returns null, so callers must handle a missing text.
     */
    public static String getWarningHeadText(int score, Resources resources) {
        switch (score) {
            case 100:
                return resources.getString(R.string.warning_product_head_green);
            case 400:
                return resources.getString(R.string.warning_product_certain_conditions);
            case 500:
                return resources.getString(R.string.warning_product_head_no_assessment);
            case 600:
            case 700:
                return resources.getString(R.string.warning_product_head_red);
        }

        return null;
    }

    /**
     * Same score cases as getWarningHeadText but with personalised-setting wording; 500 reuses the
     * same no-assessment string.
     */
    public static String getPersonalisedSettingText(int score, Resources resources) {

        switch (score) {
            case 100:
                return resources.getString(R.string.personalised_setting_product_suitable);
            case 400:
                return resources.getString(R.string.personalised_setting_product_suitable_under_condition);
            case 500:
                return resources.getString(R.string.warning_product_head_no_assessment);
            case 600:
            case 700:
                return resources.getString(R.string.personalised_setting_product_not_suitable);
        }

        return null;
    }

    /**
     * Covers the rating scale 100 to 900. Some neighbouring scores share a color (500 uses
     * rating_400, 700 uses rating_800), and any unlisted score gets the rating_900 color.
     */
    public static int getRatingColor(int score, Context context) {
        switch (score) {
            case 100:
                return ContextCompat.getColor(context, R.color.rating_100);
            case 200:
                return ContextCompat.getColor(context, R.color.rating_200);
            case 300:
                return ContextCompat.getColor(context, R.color.rating_300);
            case 400:
                return ContextCompat.getColor(context, R.color.rating_400);
            case 500:
                return ContextCompat.getColor(context, R.color.rating_400);
            case 600:
                return ContextCompat.getColor(context, R.color.rating_600);
            case 700:
                return ContextCompat.getColor(context, R.color.rating_800);
            case 800:
                return ContextCompat.getColor(context, R.color.rating_800);
            case 900:
                return ContextCompat.getColor(context, R.color.rating_900);
        }
        return ContextCompat.getColor(context, R.color.rating_900);
    }

    /**
     * Returns 0 for scores outside the warning set, which as an ARGB color int is fully
     * transparent.
     */
    public static int getWarningColor(int score, Context context) {
        switch (score) {
            case 100:
                return ContextCompat.getColor(context, R.color.warning_green_color);
            case 400:
                return ContextCompat.getColor(context, R.color.warning_orange_color);
            case 500:
                return ContextCompat.getColor(context, R.color.warning_orange_color);
            case 600:
            case 700:
                return ContextCompat.getColor(context, R.color.warning_red_color);
        }

        return 0;
    }

    /**
     * Unlike the color and background lookups, an unknown score gets a gray circle icon rather
     * than 0.
     */
    public static int getWarningIcon(int score) {
        switch (score) {
            case 100:
                return R.drawable.ic_warning_green;
            case 400:
                return R.drawable.ic_warning_orange;
            case 500:
                return R.drawable.ic_warning_orange;
            case 600:
            case 700:
                return R.drawable.ic_warning_red;
        }

        return R.drawable.warning_circle_gray;
    }

    /**
     * Returns 0 for an unknown score, which is never a valid resource id, so callers must check
     * for it before using the result; the resources parameter is not read.
     */
    public static int getWarningBackground(int score, Resources resources) {
        switch (score) {
            case 100:
                return R.drawable.warning_suitable_green_bkgrnd;
            case 400:
                return R.drawable.warning_no_assesment_orange_bkgrnd;
            case 500:
                return R.drawable.warning_no_assesment_orange_bkgrnd;
            case 600:
            case 700:
                return R.drawable.warning_not_suitable_red;
        }

        return 0;
    }

    /**
     * Gives the order for ingredients of equal score: polymer 6 down to hormone 1, with null or
     * any other type at 0.
     */
    public static int getIngredientTypePriority(String type) {
        if("polymer".equals(type))
            return 6;
        else if("fish".equals(type))
            return 5;
        else if("nanoparticles".equals(type))
            return 4;
        else if("microbeads".equals(type))
            return 3;
        else if("palmoil".equals(type))
            return 2;
        else if("hormone".equals(type))
            return 1;
        else
            return 0;
    }

    /**
     * Sorts in place with higher scores first; scores of 800 or more count as 0, so they sink to
     * the end alongside score-0 items. For example, scores 300 and 900 become 300 and 0, so the
     * 300 item comes first. On equal scores, two different non-null types go by ascending type
     * priority (hormone 1 before polymer 6); otherwise titles are compared alphabetically, which
     * throws if the first title is null. The raw List must hold only Ingredient objects.
     */
    public static void sortIngredients(List ingredientList) {
        Collections.sort(ingredientList, new Comparator<Ingredient>() {
            @Override
            public int compare(Ingredient i1, Ingredient i2) {
                int s1 = (i1.ratingScore < 800 ? i1.ratingScore : 0);
                int s2 = (i2.ratingScore < 800 ? i2.ratingScore : 0);
                if(s1 == s2) {
                    if(i1.type != null && i2.type != null && !i1.type.equals(i2.type))
                        return getIngredientTypePriority(i1.type)
                                - getIngredientTypePriority(i2.type);
                    else // Compare by title
                        return i1.title.compareTo(i2.title);
                } else {
                    return s2 - s1;
                }
            }
        });
    }

    /**
     * Takes the largest of four badge scores (gluten, lactose, vegan and veggie, each 0 when the
     * badge or the key is missing) and every value in the warnings object. For example, a
     * glutenScore of 400 and a warning of 600 give 600, and a product with neither gives 0.
     */
    public static Integer getMaxWarningScore(Product product) {
        JSONObject warningsList = product.badge;
        int glutenScore = 0, lactoseScore = 0, veganScore = 0, ovlactoScore = 0;
        if (warningsList != null) {
            glutenScore = warningsList.optInt("glutenScore", 0);
            lactoseScore = product.badge.optInt("lactoseScore", 0);
            veganScore = product.badge.optInt("veganScore", 0);
            ovlactoScore = product.badge.optInt("veggieScore", 0);
        }

        int emulgatorsScore = 0;
        if (product.warnings != null) {
            for (String key : product.warnings.getKeys()) {

                int warningNumber = product.warnings.getInt(key);
                if (warningNumber > emulgatorsScore) {
                    emulgatorsScore = warningNumber;
                }
            }
        }

        return Math.max(emulgatorsScore, Math.max(ovlactoScore, Math.max(veganScore, Math.max(glutenScore, lactoseScore))));
    }

    /**
     * Does nothing for a logged-out user, leaving the view's visibility as it was, while a null
     * application is treated like a logged-in one. The badge is shown only for scores in the
     * warning set, so a maximum of 0 hides it.
     */
    public static void updateWarningBadge(Product product, ImageView imageView, CodecheckApplication codecheckApplication) {
        if(codecheckApplication != null && !codecheckApplication.isLoggedIn()) {
            return;
        }
        int scoreMax = getMaxWarningScore(product);

        if (scoreMax != 100 && scoreMax != 400 && scoreMax != 500 && scoreMax != 600 && scoreMax != 700) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(RatingUtils.getWarningIcon(scoreMax));
        }
    }

    /**
     * A nonzero imageId loads from the session's image URL, except the id -1013, which loads a
     * bundled resource URI instead. With imageId 0 the encoded imageUrl is loaded; with no URL
     * either, the view keeps whatever it showed before. fit() scales the image to the view's
     * measured size.
     */
    public static void loadProductImage(Session session, Product product, SimpleDraweeView productImage) {
        if(product.imageId != 0) {
            if(product.imageId != -1013) {
                String url = session.getImageUrl(product.imageId, 1);
                Picasso.get().load(url).fit().into(productImage);
            } else {
                Uri resUri = Uri.parse("res:///2131231330");
                Picasso.get().load(resUri).fit().into(productImage);
            }
        } else {
            if(product.imageUrl != null) {
                Uri uri = Uri.parse(UrlEncoder.encode(product.imageUrl));
                Picasso.get().load(uri).fit().into(productImage);
            }
        }
    }

    /**
     * Returns null when the offer or the donut key is missing, so callers can tell absence apart
     * from 0.0.
     */
    public static Double getDonut(JSONObject offer) {
        if (offer != null && offer.hasKey("donut")) {
            return offer.getDouble("donut");
        }
        return null;
    }

    /**
     * Unlike getDonut, a missing offer or key gives false rather than null.
     */
    public static Boolean getEmptyDonut(JSONObject offer) {
        if (offer != null && offer.hasKey("emptyDonut")) {
            return offer.getBoolean("emptyDonut");
        }
        return false;
    }
}
