package com.melsalix.adIntegration.AdFormats;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.melsalix.adIntegration.MelsalixAdInstanceHolder;

// The MelsalixInterstitialAdView is an easy to use class which allows the App Publisher
// to use convenient methods on the wrapped Interstitial.

public class MelsalixInterstitialAdView {

  private PublisherInterstitialAd publisherInterstitialAd = null;
  private MelsalixAdInstanceHolder melsalixAdInstance = null;

  /**
   * Both references are stored as given; isLoaded and show need a non-null interstitial, and
   * getAdUnitId and destroy need a non-null holder.
   */
  public MelsalixInterstitialAdView(PublisherInterstitialAd publisherInterstitialAd, MelsalixAdInstanceHolder melsalixAdInstance) {
    this.publisherInterstitialAd = publisherInterstitialAd;
    this.melsalixAdInstance = melsalixAdInstance;
  }

  public PublisherInterstitialAd getAdView() {
    return publisherInterstitialAd;
  }

  // get the customers ad unit id
  public String getAdUnitId() {
    return melsalixAdInstance.customerAdUnit;
  }

  // call destroy on the melsalixAdInstance
  public void destroy() {
    melsalixAdInstance.destroy();
  }

  // whether the publisherInterstitialAd has been loaded
  public boolean isLoaded() {
    return publisherInterstitialAd.isLoaded();
  }

  // calls show on the publisherInterstitialAd
  public void show() {
    publisherInterstitialAd.show();
  }
}
