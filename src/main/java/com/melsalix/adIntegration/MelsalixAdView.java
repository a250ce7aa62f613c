/*
 * A FrameLayout that reads an ad unit id from its XML attributes while it is inflated and starts
 * an ad for it. The fourth underscore-separated part of the id, or membership in the test list,
 * decides between the two formats. An interstitial is shown as soon as it loads, and a banner's
 * view is added into this layout when it loads.
 */
package com.melsalix.adIntegration;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import info.codecheck.android.R;
import com.melsalix.adIntegration.AdFormats.MelsalixBannerAd;
import com.melsalix.adIntegration.AdFormats.MelsalixBannerAdListener;
import com.melsalix.adIntegration.AdFormats.MelsalixBannerAdView;
import com.melsalix.adIntegration.AdFormats.MelsalixInterstitialAd;
import com.melsalix.adIntegration.AdFormats.MelsalixInterstitialAdListener;
import com.melsalix.adIntegration.AdFormats.MelsalixInterstitialAdView;

import java.util.Arrays;

public class MelsalixAdView extends FrameLayout {
    /**
     * Holds this layout so the anonymous listener below can add views to it. Inside that listener,
     * "this" would refer to the listener.
     */
    ViewGroup adView = null;

    /**
     * Reads the MelsalixAdUnit XML attribute. The TypedArray is recycled in finally, even if
     * reading the attribute throws.
     */
    public MelsalixAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adView = this;

        // Read the ad unit from the XML attributes
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MelsalixAdView, 0, 0);
        String AdUnitID;
        try {
            AdUnitID = array.getString(R.styleable.MelsalixAdView_MelsalixAdUnit);
        } finally {
            array.recycle();
        }

        // Without the attribute no ad is created.
        if (AdUnitID == null) {
            return;
        }

        // The literal placeholder id is rejected and logged instead of being parsed.
        if (AdUnitID.equals("AD_UNIT_ID")) {
            Melsalix.getInstance().log("You did not change the AD_UNIT_ID! Contact the support to receive ad units.");
            return;
        }

        // getSizeFromAdUnit has already logged the reason, so the constructor just returns.
        if (getSizeFromAdUnit(AdUnitID).equals("invalid")) {
            return;
        }

        // Init
        switch (getSizeFromAdUnit(AdUnitID)) {
            // Only the exact fourth part "interstitial", or test entries 1 and 3, reach this
            // branch. Any other value, such as "banner", goes to default.
            case "interstitial":
                // The created ad object is not stored. The listener below shows the ad once it
                // reports loaded.
                new MelsalixInterstitialAd(AdUnitID, getContext(), new MelsalixInterstitialAdListener() {
                    @Override
                    public void onAdInit(MelsalixInterstitialAdView AdView) {

                    }

                    @Override
                    public void onAdLoaded(MelsalixInterstitialAdView AdView) {
                        // Checks isLoaded before show, so show is called only on a ready
                        // interstitial.
                        if (AdView.isLoaded()) {
                            AdView.show();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(MelsalixInterstitialAdView AdView, int errorCode) {
                        Melsalix.getInstance().log("Layout Interstitial event onAdFailedToLoad called: " + errorCode);
                    }

                    @Override
                    public void onAdOpened(MelsalixInterstitialAdView AdView) {

                    }

                    @Override
                    public void onAdClosed(MelsalixInterstitialAdView AdView) {

                    }

                    @Override
                    public void onAdLeftApplication(MelsalixInterstitialAdView AdView) {

                    }

                    @Override
                    public PublisherAdRequest.Builder onAdRequestBuild() {
                        // Returning null makes the holder use the shared builder from Melsalix.
                        return null;
                    }
                });

                break;
            // Cannot be reached, because the earlier check returns on "invalid".
            case "invalid":
                // Should not happen from the previous sections. Ignore
                break;
            default:
                new MelsalixBannerAd(AdUnitID, getContext(), new MelsalixBannerAdListener() {
                    @Override
                    public void onAdInit(MelsalixBannerAdView AdView) {

                    }

                    @Override
                    public void onAdLoaded(MelsalixBannerAdView AdView) {
                        // Adds the loaded banner's view as a child of this layout through the
                        // stored adView reference.
                        adView.addView(AdView.getAdView());
                    }

                    @Override
                    public void onAdFailedToLoad(MelsalixBannerAdView AdView, int errorCode) {
                        Melsalix.getInstance().log("Layout Banner event onAdFailedToLoad called: " + errorCode);
                        Log.e("Ads/Melsalix", "Failed: " + AdView.getAdUnitId() + ". Error: " + errorCode);
                    }

                    @Override
                    public void onAdOpened(MelsalixBannerAdView AdView) {

                    }

                    @Override
                    public void onAdClosed(MelsalixBannerAdView AdView) {

                    }

                    @Override
                    public void onAdLeftApplication(MelsalixBannerAdView AdView) {

                    }

                    @Override
                    public PublisherAdRequest.Builder onAdRequestBuild() {
                        return null;
                    }
                });

                break;
        }
    }

    /**
     * Examples: "/6499/example/rewarded-video" gives "interstitial", "shop_phone_android_banner"
     * gives "banner", and "shop_phone" gives "invalid".
     */
    private String getSizeFromAdUnit(String AdUnit) {
        if (Arrays.asList(MelsalixAdInstanceHolder.testAdUnits).contains(AdUnit)) {
            // Test ad units map to either banner or interstitial
            if (AdUnit.equals(MelsalixAdInstanceHolder.testAdUnits[1]) || AdUnit.equals(MelsalixAdInstanceHolder.testAdUnits[3])) {
                return "interstitial";
            }

            return "banner";
        }

        String[] AdUnitParts = AdUnit.split("_");
        // This minimum of four parts must match the parsing in MelsalixAdInstanceHolder.
        // Otherwise a unit accepted here would fall back to the test banner there.
        if (AdUnitParts.length < 4) {
            Log.e("Ads/Melsalix", "Your AD_UNIT_ID is in an invalid format! Contact the support to receive ad units.");
            return "invalid";
        }

        // Returned verbatim. The constructor's switch compares it case-sensitively, so
        // "Interstitial" would be treated as a banner.
        return AdUnitParts[3];
    }
}
