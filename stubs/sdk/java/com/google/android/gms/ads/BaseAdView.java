// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.BaseAdView); no real ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * The common part of AdView and AdManagerAdView: an empty view with an ad unit id and a listener.
 * Every load fails as an unfilled request would: onAdFailedToLoad(LoadAdError code 3, "No fill.")
 * is posted to the main thread, so a listener set right after loadAd still receives it.
 */
public abstract class BaseAdView extends FrameLayout {

    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read at delivery time: the listener may be set after loadAd.
                AdListener listener = adListener;
                if (listener != null && !destroyed) {
                    listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
                }
            }
        });
    }

    /** After this, pending load results are dropped. */
    public void destroy() {
        destroyed = true;
    }
}
