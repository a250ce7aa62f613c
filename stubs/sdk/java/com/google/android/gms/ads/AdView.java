// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdView); no real ad service.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A banner view with one size. Loading always ends in onAdFailedToLoad (see BaseAdView).
 */
public final class AdView extends BaseAdView {

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }
}
