/*
 * Turns an incoming view intent into the screen it points to, by reading the URI host and path
 * segments and starting the matching activity. routeIntent does most of the work: it sets the ids
 * and flags first, then opens news, category and product in that order. Each of openNews,
 * openCategory and openProduct finishes the hosting activity after starting its own. The parse
 * helpers return 0 or null for anything they don't recognise, and the callers treat that as "not
 * this kind of link". handleDeepLink is a narrower entry point that only looks for a product id.
 */
package app.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.util.Pair;

import info.codecheck.android.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.Product;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.BringToFront;
import info.codecheck.android.ui.CategoryActivity;
import info.codecheck.android.ui.FavoriteActivity;
import info.codecheck.android.ui.PersonalizationSettingsActivity;
import info.codecheck.android.ui.ScanActivity;
import info.codecheck.android.ui.SearchActivity;
import info.codecheck.android.ui.StaticActivity;
import info.codecheck.android.ui.article.NewsActivity;
import info.codecheck.android.ui.newsfeed.MainActivity;
import info.codecheck.android.ui.product.ProductActivity;

import java.util.List;

public class DeepLinkRouter {

    /**
     * Set by routeIntent from an intent extra and read only by openNews, so routeIntent must run
     * before openNews for it to mean anything.
     */
    private boolean openedFromNewsfeed;

    /**
     * Set to true only by the "ocr_product" path in routeIntent and reset by the "product" path.
     * openProduct forwards it as an extra.
     */
    private boolean fromOcrProduct = false;

    Activity activity;
    CodecheckApplication app;
    /**
     * Kept as a field, but only openNews assigns and uses it.
     */
    Intent newsIntent;


    public DeepLinkRouter(Activity activity) {
        this.activity = activity;
        this.app = (CodecheckApplication) activity.getApplication();
    }

    /**
     * Starts BringToFront in a new task from the base context, then overrides the hosting
     * activity's transition with a slide-down animation.
     */
    private void startBringToFront() {
        Intent rIntent = new Intent(activity, BringToFront.class);
        rIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getBaseContext().startActivity(rIntent);
        activity.overridePendingTransition(R.animator.slide_out_down, R.animator.no_change);
    }

    /**
     * Returns false and does nothing when the id is 0 or negative, which lets callers chain
     * fallbacks. Both branches clear app.lastCheckTime and finish the hosting activity. When the
     * id equals app.lastCheckTime, the stored timestamp is recorded and the existing task is
     * brought forward instead of opening a new product screen.
     */
    private boolean handleProductId(long productId) {
        if (productId > 0) {
            if (productId != app.lastCheckTime) {
                // open the product in a separate ProductActivity
                app.lastCheckTime = 0;
                openProduct(productId);
            } else {
                // same product as stored in the application: bring the existing task to front
                app.recordTimestamp(productId);
                app.lastCheckTime = 0;
                startBringToFront();
            }
            activity.finish();
            return true;
        } else {
            return false;
        }
    }
    /**
     * When Play services are not available, Google's error dialog for the result code is shown
     * using request code 1, and false stops the rating deep link.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 1).show();
            return false;
        }
    }

    /**
     * A Category holding only the id is sent. The receiving screen is expected to load the rest.
     * Zero and negative ids are ignored, so the hosting activity stays open in that case.
     */
    private void
    openCategory(long categoryId) {
        if (categoryId > 0) {
            Category cat = new Category();
            cat.id = categoryId;

            Intent intent = new Intent(activity, CategoryActivity.class);
            intent.putExtra("category", cat);
            intent.putExtra("shouldOpenMainActivityOnBack", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Title and headline are empty and the date is the current time, because only the id comes
     * from the link. When the link was opened inside the newsfeed, back navigation should not open
     * MainActivity again.
     */
    private void openNews(long newsId) {
        if (newsId > 0) {
            newsIntent = new Intent(activity, NewsActivity.class);
            NewsItem ni = new NewsItem();
            ni.title = "";
            ni.headline = "";
            ni.id = newsId;
            ni.date = new java.util.Date();
            newsIntent.putExtra("news-item", ni);
            if (openedFromNewsfeed) {
                newsIntent.putExtra("shouldOpenMainActivityOnBack", false);
            } else {
                newsIntent.putExtra("shouldOpenMainActivityOnBack", true);
            }
            activity.startActivity(newsIntent);
            activity.finish();
        }
    }

    /**
     * Only 0 is rejected here, while handleProductId has already filtered out negative ids.
     * CLEAR_TOP together with NEW_TASK reuses an existing ProductActivity in its task rather than
     * stacking a new one.
     */
    private void openProduct(long productId) {
        if (productId == 0) return;
        Product product = new Product();
        product.name = "";
        product.subtitle = "";
        product.id = productId;

        Intent intent = new Intent(activity, ProductActivity.class);
        intent.putExtra("product", product);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("shouldOpenMainActivityOnBack", true);
        intent.putExtra("from_ocr_product", fromOcrProduct);
        activity.startActivity(intent);
        activity.finish();
    }



    /**
     * Accepts only ACTION_VIEW intents whose URI has exactly one path segment. For example, a URI
     * with host "product" and path "/123" gives 123 when _host is "product". A non-numeric segment
     * or a different host gives 0. The intent must not be null here.
     */
    protected long parseSingleSegmentId(String _host, Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return 0;
        if (intent.getData() == null) return 0;
        String host = intent.getData().getHost();
        List<String> segments = intent.getData().getPathSegments();
        if (host == null || segments == null || segments.size() != 1) return 0;
        long id;
        try {
            id = Long.parseLong(segments.get(0));
        } catch (NumberFormatException nfe) {
            id = 0l;
        }
        if (host.equals(_host)) {
            return id;
        } else {
            return 0;
        }
    }

    /**
     * Same as parseSingleSegmentId, but it needs exactly two segments and reads the second. For
     * example, host "catalog.example" with path "/cat/42" gives 42. A null intent gives 0.
     */
    protected long parseSecondSegmentId(String _host, Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return 0;
        if (intent.getData() == null) return 0;
        String host = intent.getData().getHost();
        List<String> segments = intent.getData().getPathSegments();
        if (host == null || segments == null || segments.size() != 2) return 0;
        long id;
        try {
            id = Long.parseLong(segments.get(1));
        } catch (NumberFormatException nfe) {
            id = 0l;
        }
        if (host.equals(_host)) {
            return id;
        } else {
            return 0;
        }
    }

    /**
     * Reads the second of exactly two segments without checking the host, so any host works. A
     * number that fails to parse leaves id at 0.
     */
    protected long parseIdFromIntent(Intent intent) {
        long id = 0;
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            String host = intent.getData().getHost();
            List<String> segments = intent.getData().getPathSegments();
            if (host != null && segments != null && segments.size() == 2) {
                try {
                    id = Long.parseLong(segments.get(1));
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return id;
    }
    /**
     * Matches URIs on host "catalog.example" with at least four segments whose last one ends in
     * ".pro". The first segment starting with "id_" decides the result. For example,
     * "/a/b/id_123/x.pro" gives ("product", 123), while "id_abc" returns null at once instead of
     * checking later segments.
     */
    protected Pair parseProductPair(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        if (intent.getData() == null) return null;
        String host = intent.getData().getHost();
        List<String> segments = intent.getData().getPathSegments();
        if (host == null || !host.equals("catalog.example") || segments == null || segments.size() <= 3) return null;
        if (!segments.get(segments.size() - 1).endsWith(".pro")) return null;
        for (String segment : segments) {
            if (segment.startsWith("id_")) {
                String idStr = segment.substring(3);
                long id;
                try {
                    id = Long.parseLong(idStr);
                    return new Pair<String, Long>("product", id);
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Tries host "product" first, then "prod". When both give 0, handleProductId returns false and
     * the activity is neither changed nor finished.
     */
    public void handleDeepLink(Intent intent) {
        long productId = parseSingleSegmentId("product", intent);
        if (productId == 0) {
            productId = parseSingleSegmentId("prod", intent);
        }
        handleProductId(productId);
    }

    /**
     * isLinkIntent makes the method fall back to parseProductPair and finally to bringing the app
     * to front when no product id was found.
     */
    public void routeIntent(Intent intent, boolean isLinkIntent) {
        long productId = 0;
        long categoryId = 0;
        long newsId = 0;

        // Actions other than ACTION_VIEW skip all parsing, so the ids stay 0 and only the fallback
        // at the end can act.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() == null) return;

            String host = intent.getData().getHost();
            List<String> segments = intent.getData().getPathSegments();
            // Must be read before openNews runs further down, because openNews uses it to pick the
            // back behaviour.
            openedFromNewsfeed = intent.getBooleanExtra("opening_of_deeplink_witin_newsfeed",false);

            // Two-segment paths: the first segment usually selects the area and the second an id
            // or sub-page.
            if (host != null && segments != null && segments.size() == 2) {

                if ("news".equals(segments.get(0))) {
                    newsId = parseSecondSegmentId("catalog.example", intent);
                } else if ("recentlyviewed".equals(segments.get(1))) {
                    Intent uintent = new Intent(activity, FavoriteActivity.class);
                    uintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    uintent.putExtra("open_favorites_from_deeplink", true);
                    uintent.putExtra("shouldOpenMainActivityOnBack", true);
                    activity.startActivity(uintent);

                } else if ("favorites".equals(segments.get(1))) {
                    Intent uintent = new Intent(activity, FavoriteActivity.class);
                    uintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    uintent.putExtra("open_favorites_from_deeplink", true);
                    uintent.putExtra("shouldOpenMainActivityOnBack", true);
                    activity.startActivity(uintent);
                }
                // This is a separate if-chain from the one above, so a path is checked against
                // both. For example, "/cat/42" gets no match above and sets categoryId here.
                if ("cat".equals(segments.get(0))) {
                    categoryId = parseSecondSegmentId("catalog.example", intent);
                } else if ("product".equals(segments.get(0))) {
                    fromOcrProduct = false;
                    productId = parseSecondSegmentId("catalog.example", intent);
                } else if ("ocr_product".equals(segments.get(0))) {
                    fromOcrProduct = true;
                    // OCR product links take the id from the second segment on any host, unlike
                    // "/product/<id>", which also requires host "catalog.example".
                    productId = parseIdFromIntent(intent);
                }

                // Matched case-insensitively here, while the single-segment "more" check below is
                // case-sensitive.
                if ("more".equalsIgnoreCase(segments.get(0))) {
                    if ("profile".equals(segments.get(1))) {
                        // Logged-in users go to the settings screen. Others go to MainActivity
                        // with tab index 3 and flags that tell it the request came from this link.
                        if (app.isLoggedIn()) {
                            Intent intentProfileViewer = new Intent(activity, PersonalizationSettingsActivity.class);
                            intentProfileViewer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentProfileViewer.putExtra("shouldOpenMainActivityOnBack", true);
                            activity.startActivity(intentProfileViewer);
                        } else {
                            // Start Main activity
                            Intent intentMainActivity = new Intent(activity, MainActivity.class);
                            intentMainActivity.putExtra("from_deeplink", true);
                            intentMainActivity.putExtra("from_deeplink_more_profile", true);
                            intentMainActivity.putExtra("tabCurrentItem", 3);
                            intentMainActivity.putExtra("from_static_activity", true);
                            activity.startActivity(intentMainActivity);
                        }
                    } else if ("adfree".equals(segments.get(1))) {
                        // Subscribed and unsubscribed users get the same paywall intent and
                        // animation.
                        if (SubscriptionManager.Companion.getInstance().isSubscribed()) {
                            Intent cancelIntent = PaywallPurchasley.createIntent(activity, PaywallPurchasley.defaultPlacement);
                            activity.startActivity(cancelIntent);
                            activity.overridePendingTransition(R.anim.slide_in_left, R.animator.no_change);

    } else {
                            Intent cancelIntent = PaywallPurchasley.createIntent(activity, PaywallPurchasley.defaultPlacement);
                            activity.startActivity(cancelIntent);
                            activity.overridePendingTransition(R.anim.slide_in_left, R.animator.no_change);
                        }
                    } else if ("tutorial".equals(segments.get(1))) {
                        Intent intentTutorial = new Intent(activity, StaticActivity.class);
                        intentTutorial.putExtra("row", 40);
                        intentTutorial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentTutorial.putExtra("shouldOpenMainActivityOnBack", true);
                        activity.startActivity(intentTutorial);
                    } else if ("rate".equals(segments.get(1))) {
                        // MainActivity is opened on tab 0 only when Play services are available;
                        // otherwise the error dialog is all the user sees.
                        if (checkPlayServices()) {
                            // Start Main activity
                            Intent intentMainActivity = new Intent(activity, MainActivity.class);
                            intentMainActivity.putExtra("from_deeplink_rate_app", true);
                            intentMainActivity.putExtra("from_deeplink", true);
                            intentMainActivity.putExtra("tabCurrentItem", 0);
                            activity.startActivity(intentMainActivity);
                        }
                    }
                } else if ("scan".equalsIgnoreCase(segments.get(0))) {
                    if ("search".equals(segments.get(1))) {
                        Intent intentUserProfileViewer = new Intent(activity, SearchActivity.class);
                        intentUserProfileViewer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentUserProfileViewer.putExtra("shouldOpenMainActivityOnBack", true);
                        activity.startActivity(intentUserProfileViewer);
                        // This is the only branch in the two-segment block that finishes the
                        // hosting activity itself.
                        activity.finish();
                    }
                }
            }
            // Single-segment paths open a screen by name, or a tab of MainActivity. The "news"
            // host is the exception: there the segment is a numeric news id.
            if (host != null && segments != null && segments.size() == 1) {
                if ("scan".equals(segments.get(0))) {
                    Intent intentScanActivity = new Intent(activity, ScanActivity.class);
                    intentScanActivity.putExtra("shouldOpenMainActivityOnBack", true);
                    activity.startActivity(intentScanActivity);
                }
                if ("news".equals(segments.get(0))) {
                    Intent intentNewsViewer = new Intent(activity, MainActivity.class);
                    intentNewsViewer.putExtra("tabCurrentItem", 0);
                    activity.startActivity(intentNewsViewer);
                }
                if ("more".equals(segments.get(0))) {
                    Intent intentNewsViewer = new Intent(activity, MainActivity.class);
                    intentNewsViewer.putExtra("from_deeplink", true);
                    intentNewsViewer.putExtra("tabCurrentItem", 4);
                    activity.startActivity(intentNewsViewer);
                }
                if ("cat".equals(segments.get(0))) {
                    Intent intentCategoryViewer = new Intent(activity, MainActivity.class);
                    intentCategoryViewer.putExtra("from_deeplink", true);
                    intentCategoryViewer.putExtra("tabCurrentItem", 1);
                    activity.startActivity(intentCategoryViewer);
                }
                // A non-numeric segment sets newsId to 0, so openNews is skipped.
                if ("news".equals(host)) {
                    try {
                        newsId = Long.valueOf(segments.get(0));
                    } catch (NumberFormatException nfe) {
                        newsId = 0;
                    }
                }
            }
            // A URI with a host but no path opens MainActivity with no extras.
            if (host != null && segments != null && segments.size() == 0) {
                Intent defaultIntent = new Intent(activity, MainActivity.class);
                activity.startActivity(defaultIntent);
            }
            // "/scan/search/<query>" passes the third segment as the search query through an
            // ACTION_SEARCH intent.
            if (host != null && segments != null && segments.size() == 3) {
                if ("search".equals(segments.get(1))) {
                    if ("scan".equalsIgnoreCase(segments.get(0))) {
                        String query = segments.get(2);
                        Intent intentSearchViewer = new Intent(activity, SearchActivity.class);
                        intentSearchViewer.putExtra("open_search_from_deeplink", true);
                        intentSearchViewer.setAction(Intent.ACTION_SEARCH);
                        intentSearchViewer.putExtra(SearchManager.USER_QUERY, query);
                        intentSearchViewer.putExtra("shouldOpenMainActivityOnBack", true);
                        activity.startActivity(intentSearchViewer);
                    }
                }


            }
        }

        // News is handled before category and product. openNews and openCategory finish the
        // activity but don't return, so the checks below still run.
        if (newsId != 0) {
            openNews(newsId);
        }

        if (categoryId != 0) {
            openCategory(categoryId);
        }

        // Branches above that start an activity don't return, so a link intent without a product
        // id still reaches this fallback. If parseProductPair finds an id, the product is opened;
        // otherwise the app is brought to front and the activity finished.
        if (!handleProductId(productId) && isLinkIntent) {
            Pair pair = parseProductPair(intent);
            if (pair != null) {
                String option = (String) pair.first;
                if (option.equals("product")) {
                    long pair_id = (long) pair.second;
                    if (handleProductId(pair_id)) {
                        return;
                    }
                }
            }

            startBringToFront();
            activity.finish();
        }
    }
}
