/*
 * Declares a package-visible enumeration of ad slot positions, grouped in order by screen:
 * scanner, product, category, news detail and news overview.
 */
package info.codecheck.android.ui;

public class AdController implements AdListener2 {

    public static final String TAG = "AdController";

    enum AdSlot {
        // Scanner
        BannerScanner,

        // Products
        ProductTop,
        ProductMiddle,

        // ProductsOverview
        CategoryTop,
        CategoryMiddle,

        // News Detail
        NewsDetailTop,
        NewsDetailMiddle,

        // News Overview
        NewsOverviewWideboard,
        NewsOverviewTop,
        NewsOverviewMiddle,
    }
}
