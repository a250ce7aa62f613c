/*
 * Abstract callbacks attached to a MelsalixAdInstanceHolder as its interstitialAdListener: a hook
 * that may supply a PublisherAdRequest.Builder, plus init, load, failure, close, open and
 * left-application events.
 */
package com.melsalix.adIntegration.AdFormats;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public abstract class MelsalixInterstitialAdListener {
    public abstract PublisherAdRequest.Builder onAdRequestBuild();
    public abstract void onAdInit(MelsalixInterstitialAdView adView);
    public abstract void onAdLoaded(MelsalixInterstitialAdView adView);
    public abstract void onAdFailedToLoad(MelsalixInterstitialAdView adView, int errorCode);
    public abstract void onAdClosed(MelsalixInterstitialAdView adView);
    public abstract void onAdOpened(MelsalixInterstitialAdView adView);
    public abstract void onAdLeftApplication(MelsalixInterstitialAdView adView);
}
