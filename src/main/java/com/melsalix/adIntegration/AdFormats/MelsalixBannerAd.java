/*
 * Creates a banner ad for an ad unit id. It resolves a Context through the Melsalix singleton,
 * builds a MelsalixAdInstanceHolder with the listener, and asks it for a PublisherAdView. It then
 * chooses the view's allowed sizes from the ad unit id and starts the holder's AdUnitFetcher. The
 * static callback factory adapts one MelsalixBannerCallback to the full listener, and a second
 * constructor re-creates and re-sizes the banner on an existing holder.
 */
package com.melsalix.adIntegration.AdFormats;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.melsalix.adIntegration.Melsalix;
import com.melsalix.adIntegration.MelsalixAdInstanceHolder;

import java.util.Arrays;

/**
 * Wraps a PublisherAdView from MelsalixAdInstanceHolder, sizes it from the ad unit id, then
 * starts the holder's ad unit fetch.
 */
public class MelsalixBannerAd {
    /**
     * Only two listener events reach adCallback: onAdInit reports code 0 and onAdFailedToLoad
     * reports a nonzero code, so the caller tells success from failure by comparing with 0.
     */
    public static MelsalixBannerAd callback(final String AD_UNIT_ID, final Context context, final MelsalixBannerCallback adCallback) {
        MelsalixBannerAdListener bannerAdListener = new MelsalixBannerAdListener() {
            @Override
            public void onAdInit(MelsalixBannerAdView MelsalixBannerAdView) {
                adCallback.callback(MelsalixBannerAdView, 0);
            }

            @Override
            public void onAdFailedToLoad(MelsalixBannerAdView MelsalixBannerAdView, int errorCode) {
                // A failure that arrives with code 0 is reported as 9999 instead, so 0 comes only
                // from the onAdInit path.
                if (errorCode == 0) {
                    errorCode = 9999;
                }
                adCallback.callback(MelsalixBannerAdView, errorCode);
            }

            @Override
            public PublisherAdRequest.Builder onAdRequestBuild() {
                // Supplies no custom request builder; this listener adds nothing to the ad
                // request.
                return null;
            }

            // Loaded, opened, closed and left-application events are received and dropped, so the
            // callback never hears of them.
            @Override
            public void onAdLoaded(MelsalixBannerAdView MelsalixBannerAdView) {

            }

            @Override
            public void onAdOpened(MelsalixBannerAdView MelsalixBannerAdView) {

            }

            @Override
            public void onAdClosed(MelsalixBannerAdView MelsalixBannerAdView) {

            }

            @Override
            public void onAdLeftApplication(MelsalixBannerAdView MelsalixBannerAdView) {

            }
        };
        return new MelsalixBannerAd(AD_UNIT_ID, context, bannerAdListener);
    }

    public MelsalixBannerAd(String AD_UNIT_ID, Context context, MelsalixBannerAdListener bannerAdListener) {

        Melsalix instance = Melsalix.getInstance();

        // If the context can not be set, fallback on general instance.
        if (!instance.setContext(context)) {
            context = instance.getContext();
        }
        // A null here means neither the passed context nor the singleton's fallback gave a usable
        // one; returning builds no holder, banner or fetch.
        if (context == null) {
            Log.e("Ads/Melsalix", "The passed context should not be null at this point. Likely, a previously passed context could not be set.");
            return;
        }
        MelsalixAdInstanceHolder melsalixAdInstance = new MelsalixAdInstanceHolder(AD_UNIT_ID, context);
        melsalixAdInstance.bannerAdListener = bannerAdListener;
        PublisherAdView adView = melsalixAdInstance.createBanner();
        // If the holder could not create a view, sizing and the fetch are both skipped.
        if (adView == null) {
            Log.e("Ads/Melsalix", "The adView has not been created.");
            return;
        }
        setAdSize(AD_UNIT_ID, adView);
        melsalixAdInstance.AdUnitFetcher.execute(new Void[0]);
    }

    /**
     * Works on a holder that already exists: it calls createBanner again and sizes the holder's
     * banner field from its customerAdUnit, but starts no fetch. A null holder is only logged.
     */
    public MelsalixBannerAd(MelsalixAdInstanceHolder melsalixAdInstance) {
        if (melsalixAdInstance == null) {
            Melsalix.getInstance().log("Invalid state: MelsalixAdInstanceHolder is null");
            return;
        }
        melsalixAdInstance.createBanner();
        setAdSize(melsalixAdInstance.customerAdUnit, melsalixAdInstance.banner);
    }

    private void setAdSize(String AD_UNIT_ID, PublisherAdView adView) {
        String AD_UNIT_POSITION;

        // Ids listed in the holder's testAdUnits skip parsing and get the multi-size 728x250 set.
        if (Arrays.asList(MelsalixAdInstanceHolder.testAdUnits).contains(AD_UNIT_ID)) {
            // for the sake of test ads, simply set it to 728x250
            AD_UNIT_POSITION = "728x250";
        } else {
            // The size token is the fourth underscore-separated part of the text after the last
            // slash; with no slash, lastIndexOf gives -1 and the whole id is used. For example,
            // "/1234/app_banner_top_320x50" splits into app, banner, top and 320x50, so the view
            // gets AdSize.BANNER.
            String[] adUnitPropery = AD_UNIT_ID.substring(AD_UNIT_ID.lastIndexOf("/") + 1, AD_UNIT_ID.length()).split("_");
            if (adUnitPropery.length < 4) {
                Log.e("Ads/Melsalix","Your AD_UNIT_ID is in an invalid format! Contact the support to receive ad units.");
                // An id with fewer than four parts leaves the view with no sizes set.
                return;
            }
            AD_UNIT_POSITION = adUnitPropery[3];
        }
        // set the publishers AD Size
        switch (AD_UNIT_POSITION) {
            // 728x90 is the 'leaderboard'
            case "728x90": {
                adView.setAdSizes(AdSize.LEADERBOARD);
                break;
            }
            // 728x250 accepts all supported sizes
            case "728x250": {
                adView.setAdSizes(AdSize.LEADERBOARD, AdSize.FULL_BANNER, AdSize.LARGE_BANNER, AdSize.BANNER, AdSize.MEDIUM_RECTANGLE);
                break;
            }
            // 320x50 is the 'banner'
            case "320x50": {
                adView.setAdSizes(AdSize.BANNER);
                break;
            }
            // 320x100 is the 'large banner'
            case "320x100": {
                adView.setAdSizes(AdSize.LARGE_BANNER, AdSize.BANNER);
                break;
            }
            case "300x250": {
                adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                break;
            }
            case "468x60": {
                 adView.setAdSizes(AdSize.FULL_BANNER);
                 break;
             }
            case "smart": {
                adView.setAdSizes(AdSize.SMART_BANNER);
                break;
            }
            // unknown positions fall back to the smart banner
            default: {
                adView.setAdSizes(AdSize.SMART_BANNER);
                break;
            }
        }
    }
}
