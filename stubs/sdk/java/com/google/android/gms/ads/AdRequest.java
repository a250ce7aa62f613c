// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdRequest); no real ad service.
package com.google.android.gms.ads;

/**
 * An ad request. It carries nothing: no request ever reaches an ad server.
 */
public class AdRequest {

    /** The code of a request that found no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    protected AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
