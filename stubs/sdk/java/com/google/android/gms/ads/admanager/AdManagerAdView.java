// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.admanager.AdManagerAdView); no real ad service.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

/**
 * An Ad Manager banner view. Unit id, listener (Kotlin: adListener), loadAd and destroy come from
 * BaseAdView; loading always ends in onAdFailedToLoad with code 3, "No fill.".
 */
public final class AdManagerAdView extends BaseAdView {

    private AdSize[] adSizes;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }
}
