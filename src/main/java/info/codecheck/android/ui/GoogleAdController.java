/*
 * Assigns each AdSlot an ad unit id and size once, when the controller is built. It then loads
 * banner AdViews for requested slots, or a full-screen interstitial, and passes load and failure
 * events to listeners registered per ad unit id. Listeners sit in a primary and a secondary map
 * keyed by that id, so the "placement" passed through onBannerLoaded and onBannerFailed is always
 * an ad unit id. When a banner fails, some slots get a locale-specific promo image, and some error
 * codes get a follow image when the remote-config flag allows it. Both images are delivered as if
 * they were loaded banners. Loading is skipped entirely while the current activity reports itself
 * ad-free.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.ui.util.BannerAd;
import app.ui.LocaleHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.ui.newsfeed.MainActivity;

import java.util.Collection;
import java.util.HashMap;

/**
 * Implements AdEventListener itself so that its AdView callbacks and substitute images can reuse
 * onBannerLoaded and onBannerFailed to fan out to the registered listeners.
 */
public class GoogleAdController implements CodecheckApplication.AdEventListener {
    public static final String TAG = "GoogleAdController";

    /**
     * Used to initialise Mobile Ads, build BannerAd objects, send local broadcasts and reach the
     * main looper.
     */
    private final Context context;
    /**
     * Stays null until loadInterstitial or loadBanners runs. loadBanners sets it before installing
     * the listener whose failure path reaches addPromoBanner, whose click handler calls
     * app.isLoggedIn().
     */
    private CodecheckApplication app;
    private String provider;
    private String adTag;
    public boolean adsDisabled = false;

    /**
     * Filled only by initAdUnits; findSlot searches it in reverse, from id to slot.
     */
    HashMap<AdSlot, String> slotAdUnitIds = new HashMap<>();
    /**
     * Holds one listener per ad unit id, so a later registration for the same id replaces the
     * earlier one.
     */
    HashMap<String, CodecheckApplication.AdEventListener> primaryCallbacks = new HashMap<>();
    HashMap<String, CodecheckApplication.AdEventListener> secondaryCallbacks = new HashMap<>();
    /**
     * Guards initAdUnits so the slot map and the shared enum fields are filled only once per
     * controller.
     */
    boolean initialized = false;

    private String interstitialAdUnitId;
    private InterstitialAd interstitialAd;
    private AdViewContainer adContainer;

    /**
     * Stays false until the remote-config fetch started in loadBanners completes. Failures that
     * arrive before then take the follow-image path.
     */
    private boolean rollbackDisabled;

    public GoogleAdController(Context context) {
        this.context = context;
        // The completion listener is empty, so nothing here waits for initialisation before ads
        // are requested.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Must run here so slotAdUnitIds and every slot's size are set before createBanner or
        // loadBanners look them up.
        initAdUnits();
    }

    private void refreshAdContainer() {
        if (provider == null) {
            return;
        }

        if (adContainer != null) {
        }
    }

    /**
     * Picks an image by the AdView's size string: "320x50_mb" gets one drawable, "300x250_as" or
     * "320x100_as" get another, and any other size gets nothing. The chosen image is handed to
     * listeners under the ad unit id as a loaded banner. A language of "de" selects the German
     * drawable; every other language gets the English one.
     */
    private void addFollowBanner(final AdView adView, final Context context) {
        if (adView.getAdSize().toString().equals("320x50_mb")) {
            ImageView image = new ImageView(context);
            if ("de".equalsIgnoreCase(LocaleHelper.getLanguage2(context))) {
                image.setImageDrawable(context.getDrawable(R.drawable.insta_de));
            } else {
                image.setImageDrawable(context.getDrawable(R.drawable.insta_en));
            }
            onBannerLoaded(adView.getAdUnitId(), image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The app deep link is tried first. ActivityNotFoundException means
                        // nothing handles it, so the web URL is used instead, and only if some
                        // activity resolves it; otherwise the tap does nothing.
                        Intent appintent = new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=example_brand"));
                        context.startActivity(appintent);
                    } catch (ActivityNotFoundException ex) {
                        Intent webintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_brand/"));
                        if (webintent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(webintent);
                        }
                    }
                }
            });
        } else {
            // Sizes that match neither string produce no image and no further callback from this
            // method.
            if (adView.getAdSize().toString().equals("300x250_as") || adView.getAdSize().toString().equals("320x100_as")) {
                ImageView image = new ImageView(context);
                if ("de".equalsIgnoreCase(LocaleHelper.getLanguage2(context))) {
                    image.setImageDrawable(context.getDrawable(R.drawable.follow_de));
                } else {
                    image.setImageDrawable(context.getDrawable(R.drawable.follow_en));
                }
                onBannerLoaded(adView.getAdUnitId(), image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent appintent = new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=example_brand"));
                            context.startActivity(appintent);
                        } catch (ActivityNotFoundException ex) {
                            Intent webintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_brand/"));
                            if (webintent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(webintent);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The placement is an ad unit id, mapped back to a slot. Only NewsOverviewWideboard,
     * CategoryMain and ProductMain get a promo image. A tap opens PersonalizationSettingsActivity
     * for logged-in users and otherwise opens MainActivity on tab 3.
     */
    private void addPromoBanner(final AdView adView, final Context context, String placement) {


        GoogleAdController.AdSlot slot = findSlot(placement);
        if (!(slot == AdSlot.NewsOverviewWideboard || slot == AdSlot.CategoryMain || slot == AdSlot.ProductMain)) {
            return;
        }

        ImageView image = new ImageView(context);
        if ("de".equalsIgnoreCase(LocaleHelper.getLanguage2(context))) {
            image.setImageDrawable(context.getDrawable(R.drawable.ad_de));
        } else {
            image.setImageDrawable(context.getDrawable(R.drawable.ad_en));
        }
        onBannerLoaded(adView.getAdUnitId(), image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.isLoggedIn()) {
                    Intent intent = new Intent(context, PersonalizationSettingsActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the context may be the
                    // application context rather than an activity, and starting an activity from a
                    // non-activity context needs it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("shouldOpenMainActivityOnBack", true);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("tabCurrentItem", 3);
                    context.startActivity(intent);
                }
            }
        });
    }

    private void loadRollbackSetting() {
        // Firebase getBoolean returns false when the key is absent, which leaves the follow-image
        // path on.
        rollbackDisabled=FirebaseRemoteConfig.getInstance().getBoolean("disableRollbackToInstagram");
    }

    /**
     * Each constant carries a mutable ad size and initial position set by initAdUnits. Enum
     * constants are process-wide singletons, so these values are shared by every controller
     * instance.
     */
    public enum AdSlot {
        BannerScanner,
        ProductTop,
        ProductMiddle,
        CategoryTop,
        CategoryMiddle,
        NewsDetailTop,
        NewsDetailMiddle,
        NewsOverviewWideboard,
        NewsOverviewTop,
        NewsOverviewMiddle1,
        NewsOverviewMiddle2,
        NewsOverviewMiddle3,
        NewsOverviewMiddle4,
        CategoryMain,
        ProductMain,
        IngredientsOverview,
        IngredientDetail;

        /**
         * Stays null for any slot initAdUnits leaves without a position, for example BannerScanner
         * and NewsOverviewTop.
         */
        private Integer initialPosition;
        private AdSize adSize;

        public AdSize getAdSize() {
            return adSize;
        }

        public Integer getInitialPosition() {
            return initialPosition;
        }

        public void setAdSize(AdSize adSize) {
            this.adSize = adSize;
        }

        public void setInitialPosition(Integer initialPosition) {
            this.initialPosition = initialPosition;
        }
    }

    /**
     * Gives each slot an ad unit id, a size and usually an initial position. For example,
     * NewsOverviewMiddle1 to Middle4 get positions 15, 25, 35 and 45, all with MEDIUM_RECTANGLE.
     * NewsOverviewTop has no branch of its own, so it falls through to the last else.
     */
    private void initAdUnits() {

        if (initialized) {
            return;
        }

        for (AdSlot slot : AdSlot.values()) {
            if (slot == AdSlot.BannerScanner) {
                // BannerScanner gets the same id as the fallback branch. Both slots therefore
                // share one callback entry, and findSlot may return either of them for that id.
                slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_DEFAULT");
                slot.setAdSize(AdSize.BANNER);
            } else {
                if (slot == AdSlot.NewsOverviewWideboard) {
                    slot.setInitialPosition(0);
                    slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/NEWS_OVERVIEW_WIDEBOARD");
                    slot.setAdSize(AdSize.BANNER);
                } else {
                    if (slot == AdSlot.NewsOverviewMiddle1) {
                        slot.setInitialPosition(15);
                        slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/NEWS_OVERVIEW_MIDDLE_1");

                        slot.setAdSize(AdSize.MEDIUM_RECTANGLE);
                    } else {
                        if (slot == AdSlot.NewsOverviewMiddle2) {
                            slot.setInitialPosition(25);
                            slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/NEWS_OVERVIEW_MIDDLE_2");
                            slot.setAdSize(AdSize.MEDIUM_RECTANGLE);
                        } else {
                            if (slot == AdSlot.NewsOverviewMiddle3) {
                                slot.setInitialPosition(35);
                                slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/NEWS_OVERVIEW_MIDDLE_3");
                                slot.setAdSize(AdSize.MEDIUM_RECTANGLE);
                            } else {
                                if (slot == AdSlot.NewsOverviewMiddle4) {
                                    slot.setInitialPosition(45);
                                    slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/NEWS_OVERVIEW_MIDDLE_4");
                                    slot.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                } else {
                                    if (slot == AdSlot.CategoryTop) {
                                        slot.setInitialPosition(3);
                                        slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/CATEGORY_TOP");
                                        slot.setAdSize(AdSize.BANNER);
                                    } else {
                                        if (slot == AdSlot.CategoryMiddle) {
                                            slot.setInitialPosition(15);
                                            slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/CATEGORY_MIDDLE");
                                            slot.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                        } else {
                                            if (slot == AdSlot.NewsDetailTop) {
                                                slot.setInitialPosition(15);
                                                slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/NEWS_DETAIL_TOP");
                                                slot.setAdSize(AdSize.LARGE_BANNER);
                                            } else {
                                                if (slot == AdSlot.NewsDetailMiddle) {
                                                    slot.setInitialPosition(15);
                                                    slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/NEWS_DETAIL_MIDDLE");
                                                    slot.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                                } else {
                                                    if (slot == AdSlot.ProductTop) {
                                                        slot.setInitialPosition(15);
                                                        slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/PRODUCT_TOP");
                                                        slot.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                                    } else {
                                                        if (slot == AdSlot.ProductMiddle) {
                                                            slot.setInitialPosition(15);
                                                            slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/PRODUCT_MIDDLE");
                                                            slot.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                                        } else {
                                                            if (slot == AdSlot.CategoryMain) {
                                                                slot.setInitialPosition(3);
                                                                slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/CATEGORY_MAIN");
                                                                slot.setAdSize(AdSize.BANNER);
                                                            } else {
                                                                if (slot == AdSlot.ProductMain) {
                                                                    slot.setInitialPosition(3);
                                                                    slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/PRODUCT_MAIN");
                                                                    slot.setAdSize(AdSize.BANNER);
                                                                } else {
                                                                    if (slot == AdSlot.IngredientsOverview) {
                                                                        slot.setInitialPosition(15);
                                                                        slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/INGREDIENTS_OVERVIEW");
                                                                        slot.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                                                    } else {
                                                                        if (slot == AdSlot.IngredientDetail) {
                                                                            slot.setInitialPosition(15);
                                                                            slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/INGREDIENT_DETAIL");
                                                                            slot.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                                                        } else {
                                                                            // Reached by NewsOverviewTop: it gets the default id
                                                                            // and a BANNER size, but no initial position.
                                                                            slotAdUnitIds.put(slot, "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_DEFAULT");
                                                                            slot.setAdSize(AdSize.BANNER);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The interstitial id is kept out of slotAdUnitIds, so findSlot never maps it to a slot.
        interstitialAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL";
        initialized = true;
    }

    /**
     * Removes the listener that loadInterstitial registered under the interstitial id.
     */
    public void clearInterstitialCallback() {
        primaryCallbacks.remove(interstitialAdUnitId);
    }

    @Override
    public void onBannerFailed(String placement) {
        System.out.println("No banner on placement: " + placement);
        CodecheckApplication.AdEventListener listener = primaryCallbacks.get(placement);
        if (listener != null) {
            listener.onBannerFailed(placement);
        }

        listener = secondaryCallbacks.get(placement);
        if (listener != null) {
            listener.onBannerFailed(placement);
        }

    }

    /**
     * Returns true at the first ready banner; a null or empty collection gives false.
     */
    public boolean hasReadyBanner(Collection<BannerAd> bannerAds) {
        if (bannerAds == null) {
            return false;
        }

        for (BannerAd bannerAd : bannerAds) {
            if (bannerAd.isReady()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null while the current activity is ad-free, so callers must handle null. Otherwise
     * the new BannerAd becomes the primary listener for the slot's ad unit id, replacing any
     * earlier one, and later events for that id reach it.
     */
    public BannerAd createBanner(BaseActivity activity, AdSlot slot) {
        if (BaseActivity.getCurrentActivity() != null && BaseActivity.getCurrentActivity().isAddfree()) {
            return null;
        }
        String adUnitId = slotAdUnitIds.get(slot);
        BannerAd bannerAd = new BannerAd(this.context, adUnitId, slot);

        if (primaryCallbacks.get(adUnitId) != null) {
            primaryCallbacks.remove(adUnitId);
        }
        primaryCallbacks.put(adUnitId, bannerAd);
        return bannerAd;
    }

    /**
     * Registers the listener under the interstitial id and requests the ad. Once it loads, it is
     * shown at once on the same activity and logged; a load failure clears interstitialAd and logs
     * the error text.
     */
    public void loadInterstitial(Activity activity, CodecheckApplication.AdEventListener adListener) {
        if (BaseActivity.getCurrentActivity() != null && BaseActivity.getCurrentActivity().isAddfree()) {
            return;
        }
        primaryCallbacks.put(interstitialAdUnitId, adListener);
        if (context != null) {
            // Sets the application reference here because loadBanners may not have run yet.
            this.app = (CodecheckApplication) context.getApplicationContext();
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, interstitialAdUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd adIn) {
                        interstitialAd = adIn;
                        interstitialAd.show(activity);
                        if (app != null) {
                            app.logEventWithOneParam("ads_loaded", "ads_placement_name", interstitialAdUnitId);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        loadAdError.getMessage();
                        interstitialAd = null;
                        if (app != null) {
                            app.logEventWithTwoParams("ads_error", "ads_placement_name", interstitialAdUnitId,
                                    "reason", loadAdError.toString());

                        }
                    }
                });
    }

    @Override
    public void onBannerLoaded(String placement, View view) {
        System.out.println("Loaded banner on placement: " + placement);
        CodecheckApplication.AdEventListener listener = primaryCallbacks.get(placement);
        if (listener != null) {
            listener.onBannerLoaded(placement, view);
        }

        listener = secondaryCallbacks.get(placement);
        if (listener != null) {
            listener.onBannerLoaded(placement, view);
        }
    }

    /**
     * Case-insensitive linear search over the slot map; returns null for an unknown id. HashMap
     * order is unspecified, so ids shared by two slots resolve to either one.
     */
    public AdSlot findSlot(String adUnitId) {
        for (AdSlot slot : slotAdUnitIds.keySet()) {
            String value = slotAdUnitIds.get(slot);
            if (value != null) {
                if (value.equalsIgnoreCase(adUnitId)) {
                    return slot;
                }
            }
        }

        return null;
    }

    public String getAdTag() {
        return adTag;
    }

    /**
     * Both listeners are registered for every requested slot's ad unit id, replacing earlier ones.
     * Each slot then gets its own AdView sized from the slot. The remote-config fetch runs
     * asynchronously and is not awaited, so rollbackDisabled may still hold its previous value for
     * early failures.
     */
    public void loadBanners(final Context context, CodecheckApplication.AdEventListener adListener, CodecheckApplication.AdEventListener adListener2, AdSlot... ids) {
        if (context == null) {
            return;
        }
        if (BaseActivity.getCurrentActivity() != null && BaseActivity.getCurrentActivity().isAddfree()) {
            return;
        }
        this.app = ((CodecheckApplication) context.getApplicationContext());

        CCFirebaseAnalitycs.Companion.getInstance().initRemoteConfig();
        // fetchAndActivate completes later; only then does loadRollbackSetting refresh the flag.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                loadRollbackSetting();
            }
        });

        try {
            for (int i = 0; i < ids.length; i++) {
                final String adUnitId = slotAdUnitIds.get(ids[i]);

                if (adListener != null) {
                    primaryCallbacks.put(adUnitId, adListener);
                }

                if (adListener2 != null) {
                    secondaryCallbacks.put(adUnitId, adListener2);
                }

                final AdView adView = new AdView(context);
                adView.setAdSize(ids[i].getAdSize());
                adView.setAdUnitId(adUnitId);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        if (app != null) {
                                app.logEventWithOneParam("ads_loaded", "ads_placement_name", adUnitId);
                        }

                        // Uses the AdView itself as the banner view, keyed by its ad unit id.
                        onBannerLoaded(adView.getAdUnitId(), adView);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        GoogleAdController.AdSlot slot = findSlot(adView.getAdUnitId());
                        // The three promo slots get a substitute image instead of a failure
                        // callback. Every other slot reports the failure to its listeners.
                        if (slot == AdSlot.NewsOverviewWideboard || slot == AdSlot.CategoryMain || slot == AdSlot.ProductMain) {
                            addPromoBanner(adView, context, adView.getAdUnitId());
                        } else {
                            onBannerFailed(adView.getAdUnitId());
                        }

                        if (app != null) {
                            // A code outside the excluded set, such as 2, takes the branch below.
                            // With rollbackDisabled false, a ProductTop failure with code 2 first
                            // reports onBannerFailed, then delivers a follow image through
                            // onBannerLoaded. A promo slot can receive both a promo and a follow
                            // image.
                            if (loadAdError.getCode() != 3 && // ERROR_CODE_NO_FILL no ads served
                                    loadAdError.getCode()  != 9 && // ERROR_CODE_MEDIATION_NO_FILL
                                    loadAdError.getCode()  != 1 && // ERROR_CODE_INVALID_REQUEST
                                    loadAdError.getCode()  != 0 && // ERROR_CODE_INTERNAL_ERROR
                                    loadAdError.getCode()  != 10) // ERROR_CODE_REQUEST_ID_MISMATCH
                            {
                                // Every branch logs ads_error with the numeric code; the branches
                                // differ only in whether addFollowBanner runs.
                                if (rollbackDisabled) {
                                    app.logEventWithTwoParams("ads_error", "ads_placement_name", adUnitId,
                                            "reason", String.valueOf(loadAdError.getCode()));
                                } else {
                                    addFollowBanner(adView, context);
                                    app.logEventWithTwoParams("ads_error", "ads_placement_name", adUnitId,
                                            "reason", String.valueOf(loadAdError.getCode()));
                                }
                            } else {
                                app.logEventWithTwoParams("ads_error", "ads_placement_name", adUnitId,
                                        "reason", String.valueOf(loadAdError.getCode()));
                            }
                        }
                    }
                });
            }
        } catch (Throwable e) {
            // Any Throwable thrown while setting up a slot ends the loop. Slots already started
            // keep loading; the remaining ones are skipped.
            e.getMessage();
        }
    }

    /**
     * Broadcasts "ad_provider_changed" only when the stored value actually changes. For example,
     * null to "x" broadcasts, "x" to "x" does not, and "x" to null does.
     */
    public void setProvider(String provider) {
        if (provider == null && this.provider == null) {
            return;
        }

        if (provider != null) {
            if (this.provider != null) {
                if (provider.equals(this.provider)) {
                    return;
                }
            }
        }

        this.provider = provider;

        Intent intent = new Intent("ad_provider_changed");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    public void setAdsDisabled(boolean adsDisabled) {
        this.adsDisabled = adsDisabled;
    }

    public void setAdTag(String adTag) {
        this.adTag = adTag;
    }

    /**
     * Starts the rules map with "design" set to "app2016"; any config key with the same name
     * overrides it. The refresh is posted to the main looper, so this may be called from any
     * thread.
     */
    public void applyRemoteConfig(JSONObject config) {
        HashMap<String, String> rules = new HashMap<>();
        rules.put("design", "app2016");

        if (config != null) {
            for (String key : config.getKeys()) {
                rules.put(key, config.getString(key));
            }
        }

        new Handler(this.context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refreshAdContainer();
            }
        });
    }

}
