/*
 * Turns a customer ad unit string into an ad manager path and creates a MelsalixAdUnitFetcher that
 * delivers ids to adUnitReceiver. onNewAdUnit builds a request and loads it into whichever banner
 * or interstitial exists. A failed load stores the error and asks the fetcher for the next id.
 * When the ids run out, the fetcher calls onError, which passes the stored error to the format
 * listeners. One AdListener serves both formats and forwards each event only to a format that has
 * both its ad object and its listener set. createBanner or createInterstitial, plus the matching
 * listener, must be set before an id arrives, or nothing is loaded.
 */
package com.melsalix.adIntegration;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.melsalix.adIntegration.AdFormats.MelsalixBannerAd;
import com.melsalix.adIntegration.AdFormats.MelsalixBannerAdListener;
import com.melsalix.adIntegration.AdFormats.MelsalixBannerAdView;
import com.melsalix.adIntegration.AdFormats.MelsalixInterstitialAd;
import com.melsalix.adIntegration.AdFormats.MelsalixInterstitialAdListener;
import com.melsalix.adIntegration.AdFormats.MelsalixInterstitialAdView;

import java.util.Arrays;

public class MelsalixAdInstanceHolder {
    /**
     * These ids pass through the constructor unchanged. MelsalixAdView treats entries 1 and 3 as
     * interstitials and the others as banners.
     */
    public static String[] testAdUnits = {
        "/6499/example/banner",
        "/6499/example/interstitial",
        "/6499/example/native",
        "/6499/example/rewarded-video"
    };

    private String adUnit = null;
    /**
     * The anonymous listeners below use this to reach the holder's wrapper views. destroy sets it
     * to null.
     */
    private MelsalixAdInstanceHolder self = this;

    // Ad unit fetcher
    public MelsalixAdUnitFetcher AdUnitFetcher = null;

    private MelsalixBannerAdView melsalixBannerAdView = null;
    private MelsalixInterstitialAdView melsalixInterstitialAdView = null;
    private Context context = null;

    private String device = null;
    private String appId = null;
    private String os = null;
    private String size = null;
    private String num = null;

    public String customerAdUnit = null;

    private PublisherInterstitialAd interstitial = null;
    public MelsalixInterstitialAdListener interstitialAdListener = null;
    public PublisherAdView banner = null;
    public MelsalixBannerAdListener bannerAdListener = null;

    /**
     * Makes onAdInit fire once per holder, just before the first onAdLoaded.
     */
    private boolean adIsInitiated = false;
    /**
     * Zero means no load failure has been recorded yet. In that case onError reports the fetcher's
     * own code instead.
     */
    private int latestError = 0;

    /**
     * Every callback checks both formats. A holder with only a banner therefore never calls the
     * interstitial listener, and the reverse holds too.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            if (!adIsInitiated) {
                adIsInitiated = true;

                if (banner != null && bannerAdListener != null) {
                        Melsalix.getInstance().log("onAdInit (banner) has been called.");
                        bannerAdListener.onAdInit(self.melsalixBannerAdView);
                }
                if (interstitial != null && interstitialAdListener != null) {
                    Melsalix.getInstance().log("onAdInit (interstitial) has been called.");
                    interstitialAdListener.onAdInit(self.melsalixInterstitialAdView);
                }
            }

            if (banner != null && bannerAdListener != null) {
                Melsalix.getInstance().log("onAdLoaded (banner) has been called.");
                bannerAdListener.onAdLoaded(self.melsalixBannerAdView);
                // The banner is shown only after its listener has been told about the load.
                banner.setVisibility(View.VISIBLE);
            }
            if (interstitial != null && interstitialAdListener != null) {
                Melsalix.getInstance().log("onAdLoaded (interstitial) has been called.");
                interstitialAdListener.onAdLoaded(self.melsalixInterstitialAdView);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (banner != null && bannerAdListener != null) {
                Melsalix.getInstance().log("Internal onAdFailedToLoad has been called (" + errorCode + " / " + banner.getAdUnitId() + "). Trying again");
            }
            if (interstitial != null && interstitialAdListener != null) {
                Melsalix.getInstance().log("Internal onAdFailedToLoad has been called (" + errorCode + " / " + interstitial.getAdUnitId() + "). Trying again");
            }

            // The error is stored before advancing so that onError can report it if this was the
            // last id. Each failure moves the fetcher to the next suffixed id, up to five attempts
            // in total.
            latestError = errorCode;
            if (AdUnitFetcher != null) {
                AdUnitFetcher.nextAdUnit();
            }
        }

        @Override
        public void onAdOpened() {
            if (banner != null && bannerAdListener != null) {
                bannerAdListener.onAdOpened(self.melsalixBannerAdView);
            }
            if (interstitial != null && interstitialAdListener != null) {
                interstitialAdListener.onAdOpened(self.melsalixInterstitialAdView);
            }

            Melsalix.getInstance().log("onAdOpened has been called.");
        }

        @Override
        public void onAdClosed() {
            if (banner != null && bannerAdListener != null) {
                bannerAdListener.onAdClosed(self.melsalixBannerAdView);
            }
            if (interstitial != null && interstitialAdListener != null) {
                interstitialAdListener.onAdClosed(self.melsalixInterstitialAdView);
            }

            Melsalix.getInstance().log("onAdClosed has been called.");
        }

        @Override
        public void onAdLeftApplication() {
            if (banner != null && bannerAdListener != null) {
                bannerAdListener.onAdLeftApplication(self.melsalixBannerAdView);
            }
            if (interstitial != null && interstitialAdListener != null) {
                interstitialAdListener.onAdLeftApplication(self.melsalixInterstitialAdView);
            }

            Melsalix.getInstance().log("onAdLeftApplication has been called.");
        }
    };

    /**
     * Receives ids from the fetcher. Each new id triggers a fresh request for every format that
     * exists.
     */
    private MelsalixAdUnitReceiver adUnitReceiver = new MelsalixAdUnitReceiver() {
        @Override
        public void onNewAdUnit(String newAdUnit) {
            if (banner != null) {
                // bannerAdListener must already be set once banner exists, because it is called
                // here without a null check. A null builder from the listener falls back to the
                // shared builder in Melsalix.
                PublisherAdRequest.Builder AdRequestBuilder = bannerAdListener.onAdRequestBuild();

                if (AdRequestBuilder == null) {
                    AdRequestBuilder = Melsalix.getInstance().getPublisherAdRequestBuilder();
                }

                // Build the request
                PublisherAdRequest adRequest = AdRequestBuilder.build();

                // Set ad unit
                if (banner.getAdUnitId() != null) {
                    // On a retry the banner already has an id, so a MelsalixBannerAd is built
                    // around this holder before the id is replaced. The created object is not kept
                    // here.
                    new MelsalixBannerAd(self);
                }
                banner.setAdUnitId(newAdUnit);

                // Load Ad
                banner.loadAd(adRequest);
            }

            if (interstitial != null) {
                // As with the banner, interstitialAdListener must be set whenever interstitial
                // exists.
                PublisherAdRequest.Builder AdRequestBuilder = interstitialAdListener.onAdRequestBuild();

                if (AdRequestBuilder == null) {
                    AdRequestBuilder = Melsalix.getInstance().getPublisherAdRequestBuilder();
                }

                // Build the request
                PublisherAdRequest adRequest = AdRequestBuilder.build();

                // Set ad unit
                if (interstitial.getAdUnitId() != null) {
                    new MelsalixInterstitialAd(self);
                }
                interstitial.setAdUnitId(newAdUnit);

                // Load Ad
                interstitial.loadAd(adRequest);
            }
        }

        @Override
        public void onError(int errorCode) {
            Melsalix.getInstance().log("onAdFailedToLoad has been called.");
            // Keeps the ad SDK's error in preference to the fetcher's code. For example, if a load
            // failed with 3 and the ids then ran out with -3, the listeners receive 3.
            if (latestError == 0) {
                latestError = errorCode;
            }

            if (banner != null && bannerAdListener != null) {
                bannerAdListener.onAdFailedToLoad(self.melsalixBannerAdView, latestError);
            }
            if (interstitial != null && interstitialAdListener != null) {
                interstitialAdListener.onAdFailedToLoad(self.melsalixInterstitialAdView, latestError);
            }
        }
    };

    public MelsalixAdInstanceHolder(String customerAdUnit, Context context) {
        this.context = context;
        this.customerAdUnit = customerAdUnit;

        // An exact match with a test id is passed to the fetcher as is.
        if (Arrays.asList(MelsalixAdInstanceHolder.testAdUnits).contains(customerAdUnit)) {
            // This is working as a test, no conversion required
            AdUnitFetcher = new MelsalixAdUnitFetcher(customerAdUnit, adUnitReceiver);
            return;
        }

        // Example: "shop_phone_android_banner_2" splits into shop, phone, android, banner, 2. That
        // builds "/53015287/shop_phone_android/shop_phone_android_banner_2". Parts after the fifth
        // are ignored.
        String[] adUnitParts = this.customerAdUnit.split("_");
        // Fewer than four parts logs an error and falls back to the first test banner id.
        if (adUnitParts.length < 4) {
            Log.e("Ads/Melsalix", "Invalid ad unit: " + customerAdUnit);
            adUnit = "/6499/example/banner";
        } else {
            // Set variables
            appId = adUnitParts[0];
            device = adUnitParts[1];
            os = adUnitParts[2];
            size = adUnitParts[3];
            // The fifth part is optional. Without it the path ends at the size part.
            num = adUnitParts.length > 4 ? adUnitParts[4] : null;

            // Set adUnit static parts
            adUnit  = "/53015287/"; // build == /53015287/
            adUnit += appId; // build == /53015287/<appId>
            adUnit += "_";
            adUnit += device;
            adUnit += "_";
            adUnit += os;
            adUnit += "/"; // build == /53015287/<appId>/
            adUnit += appId; // build == /53015287/<appId>/<appId>
            adUnit += "_";
            adUnit += device;
            adUnit += "_";
            adUnit += os;
            adUnit += "_";
            adUnit += size;

            // Set adUnit number if not null
            if (num != null) {
                adUnit += "_";
                adUnit += num;
            }
        }

        // The non-test path reaches the fetcher only here. It receives either the built path or
        // the fallback test id.
        AdUnitFetcher = new MelsalixAdUnitFetcher(adUnit, adUnitReceiver);
    }

    /**
     * Only the banner view is destroyed. The interstitial and the fetcher are just dropped.
     * Because context becomes null, a later createBanner logs an error and returns null.
     */
    public void destroy() {
        bannerAdListener = null;

        if (banner != null) {
            banner.destroy();
            banner = null;
        }

        interstitialAdListener = null;
        interstitial = null;
        AdUnitFetcher = null;
        self = null;
        context = null;
    }

    /**
     * Returns null when no context is held. Otherwise the view gets the shared adListener and a
     * MelsalixBannerAdView wrapper that later callbacks pass to the listener.
     */
    public PublisherAdView createBanner() {
        if (context == null) {
            Log.e("Ads/Melsalix", "The passed context should not be null at this point. Likely, a previously passed context could not be set.");
            return null;
        }

        // Create View
        banner = new PublisherAdView(context);
        banner.setAdListener(adListener);
        melsalixBannerAdView = new MelsalixBannerAdView(banner, this);

        return banner;
    }

    /**
     * Wires the interstitial to the same shared adListener as the banner. It does not check
     * whether context is null.
     */
    public void createInterstitial() {
        interstitial = new PublisherInterstitialAd(context);
        interstitial.setAdListener(adListener);
        melsalixInterstitialAdView = new MelsalixInterstitialAdView(interstitial, self);
    }
}
