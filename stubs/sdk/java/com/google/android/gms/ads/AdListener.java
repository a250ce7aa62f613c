// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdListener); no real ad service.
package com.google.android.gms.ads;

/**
 * Ad events. Every method does nothing; callers override the ones they need.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    /** The older callback with a bare error code. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
