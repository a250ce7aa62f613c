/*
 * Lists the ad positions on the app's screens and gives each a banner size and an ad unit path.
 * Both lookups are switches over a default value, so a constant left out of a switch gets BANNER
 * size or the ingredient-detail path without any error.
 */
package info.codecheck.android.ui.banners;

import com.google.android.gms.ads.AdSize;

public enum AdSlot {
    BannerScanner,
    ProductTop,
    ProductMiddle,
    ProductBottom,
    CategoryTop,
    CategoryMiddle,
    NewsDetailTop,
    NewsDetailMiddle,
    NewsOverviewTop,
    NewsOverviewMiddle1,
    NewsOverviewMiddle2,
    NewsOverviewMiddle3,
    NewsOverviewMiddle4,
    CategoryMain,
    IngredientsOverview,
    IngredientDetail,
    ;

    /**
     * Ten slots (the middle, bottom and ingredient positions) get MEDIUM_RECTANGLE; the six top,
     * scanner and main-category slots keep the BANNER default.
     */
    public AdSize getAdSize() {
        AdSize adSize = AdSize.BANNER;
        switch (this) {
            case NewsOverviewMiddle1:
            case NewsOverviewMiddle2:
            case NewsOverviewMiddle3:
            case NewsOverviewMiddle4:
            case CategoryMiddle:
            case NewsDetailMiddle:
            case ProductMiddle:
            case ProductBottom:
            case IngredientDetail:
            case IngredientsOverview:
                adSize = AdSize.MEDIUM_RECTANGLE;
                break;
        }
        return adSize;
    }

    /**
     * IngredientDetail has no case of its own and is the only slot that keeps this starting value;
     * each of the other fifteen constants maps to its own distinct path.
     */
    public String getPlacementID() {
        String value = "/NETWORK_CODE/Android_Ingredient_Detail_03";
        switch (this) {
            case NewsOverviewMiddle1:
                value = "/NETWORK_CODE/Android_Newsfeed_Big_1_06";
                break;

            case NewsOverviewMiddle2:
                value = "/NETWORK_CODE/Android_Newsfeed_Big_2_07";
                break;

            case NewsOverviewMiddle3:
                value = "/NETWORK_CODE/Android_Newsfeed_Big_3_08";
                break;

            case NewsOverviewMiddle4:
                value = "/NETWORK_CODE/Android_Newsfeed_Big_4_09";
                break;

            case CategoryMiddle:
                value = "/NETWORK_CODE/Android_SubCategory_Middle_15";
                break;

            case NewsDetailMiddle:
                value = "/NETWORK_CODE/Android_Article_Middle_01";
                break;

            case ProductMiddle:
                value = "/NETWORK_CODE/Android_Product_Page_Middle_12";
                break;

            case ProductBottom:
                value = "/NETWORK_CODE/Android_Product_Page_Bottom_11";
                break;

            case IngredientsOverview:
                value = "/NETWORK_CODE/Android_Ingredient_List_04";
                break;

            case BannerScanner:
                value = "/NETWORK_CODE/Android_Scanner_Top_14";
                break;
            case NewsOverviewTop:
                // 320x50
                value = "/NETWORK_CODE/Android_Newsfeed_Top_10";
                break;
            case CategoryTop:
                // 320x50
                value = "/NETWORK_CODE/Android_SubCategory_Top_16";
                break;
            case NewsDetailTop:
                // 320x50
                value = "/NETWORK_CODE/Android_Article_Top_02";
                break;
            case ProductTop:
                // 320x50
                value = "/NETWORK_CODE/Android_Product_Page_Top_13";
                break;
            // CategoryMain is absent from getAdSize, so like CategoryTop it pairs its path with
            // BANNER size.
            case CategoryMain:
                value = "/NETWORK_CODE/Android_Main_Category_Top_05";
                break;

        }
        return value;
    }
}
