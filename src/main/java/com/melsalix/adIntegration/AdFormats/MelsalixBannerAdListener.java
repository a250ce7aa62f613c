/*
 * Abstract callbacks attached to a MelsalixAdInstanceHolder as its bannerAdListener: a hook that
 * may supply a PublisherAdRequest.Builder, plus init, load, failure, open, close and
 * left-application events.
 */
package com.melsalix.adIntegration.AdFormats;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public abstract class MelsalixBannerAdListener {
    public abstract PublisherAdRequest.Builder onAdRequestBuild();
    public abstract void onAdInit(MelsalixBannerAdView adView);
    public abstract void onAdFailedToLoad(MelsalixBannerAdView adView, int errorCode);
    public abstract void onAdLoaded(MelsalixBannerAdView adView);
    public abstract void onAdOpened(MelsalixBannerAdView adView);
    public abstract void onAdClosed(MelsalixBannerAdView adView);
    public abstract void onAdLeftApplication(MelsalixBannerAdView adView);
}
