package com.melsalix.adIntegration.AdFormats;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.melsalix.adIntegration.MelsalixAdInstanceHolder;

// The MelsalixBannerAdView is an easy to use class which allows the App Publisher to use convenient methods
public class MelsalixBannerAdView {

  private PublisherAdView publisherAdView = null;
  private MelsalixAdInstanceHolder melsalixAdInstance = null;

  /**
   * Both references are stored as given; getAdUnitId and destroy need a non-null holder, and
   * getAdView may return null.
   */
  public MelsalixBannerAdView(PublisherAdView publisherAdView, MelsalixAdInstanceHolder melsalixAdInstance) {
    this.publisherAdView = publisherAdView;
    this.melsalixAdInstance = melsalixAdInstance;
  }

  public PublisherAdView getAdView() {
    return publisherAdView;
  }

  // get the customers ad unit id
  public String getAdUnitId() {
    return melsalixAdInstance.customerAdUnit;
  }

  // call destroy on the melsalixAdInstance
  public void destroy() {
    melsalixAdInstance.destroy();
  }
}
