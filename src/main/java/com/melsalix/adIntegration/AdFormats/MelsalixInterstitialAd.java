/*
 * Creates an interstitial ad for an ad unit id. It resolves a Context through the Melsalix
 * singleton, builds a MelsalixAdInstanceHolder with the given listener, has it create the
 * interstitial and starts its AdUnitFetcher. The static callback factory reports to a
 * MelsalixInterstitialCallback with 0 on load and a nonzero code on failure.
 */
package com.melsalix.adIntegration.AdFormats;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.melsalix.adIntegration.Melsalix;
import com.melsalix.adIntegration.MelsalixAdInstanceHolder;

/**
 * Wraps a PublisherInterstitialAd from MelsalixAdInstanceHolder and starts the holder's ad unit
 * fetch.
 */
public class MelsalixInterstitialAd {
  public static MelsalixInterstitialAd callback(final String AD_UNIT_ID, final Context context, final MelsalixInterstitialCallback adCallback) {
    MelsalixInterstitialAdListener interstitialAdListener = new MelsalixInterstitialAdListener() {

      public PublisherAdRequest.Builder onAdRequestBuild() {
        return null;
      }

      @Override
      public void onAdInit(MelsalixInterstitialAdView MelsalixInterstitialAdView) {

      }

      // Unlike the banner factory, success is reported on load rather than on init, so 0 arrives
      // only once the interstitial has loaded.
      public void onAdLoaded(MelsalixInterstitialAdView adView) {
        adCallback.callback(adView, 0);
      }

      public void onAdFailedToLoad(MelsalixInterstitialAdView adView, int errorCode) {
        // A failure with code 0 is sent as 9999, so 0 only ever means loaded.
        if (errorCode == 0) {
          errorCode = 9999;
        }
        adCallback.callback(adView, errorCode);
      }

      public void onAdLeftApplication(MelsalixInterstitialAdView adView) {

      }

      @Override
      public void onAdOpened(MelsalixInterstitialAdView MelsalixInterstitialAdView) {

      }

      public void onAdClosed(MelsalixInterstitialAdView adView) {

      }
    };
    return new MelsalixInterstitialAd(AD_UNIT_ID, context, interstitialAdListener);
  }

  public MelsalixInterstitialAd(String AD_UNIT_ID, Context context, MelsalixInterstitialAdListener interstitialAdListener) {
    Melsalix instance = Melsalix.getInstance();

    // if no context was passed, set the localized context from the general instance.
    if (context == null) {
      context = instance.getContext();
    }

    // If the context can not be set, fallback on general instance.
    if (!instance.setContext(context)) {
      context = instance.getContext();
    }

    MelsalixAdInstanceHolder melsalixAdInstance = new MelsalixAdInstanceHolder(AD_UNIT_ID, context);
    melsalixAdInstance.interstitialAdListener = interstitialAdListener;
    melsalixAdInstance.createInterstitial();
    melsalixAdInstance.AdUnitFetcher.execute(new Void[0]);
  }

  /**
   * Re-creates the interstitial on an existing holder without starting a fetch; a null holder is
   * only logged.
   */
  public MelsalixInterstitialAd(MelsalixAdInstanceHolder melsalixAdInstance) {
    if (melsalixAdInstance == null) {
      Melsalix.getInstance().log("Invalid State: MelsalixAdInstanceHolder is null");
      return;
    }
    melsalixAdInstance.createInterstitial();
  }
}
