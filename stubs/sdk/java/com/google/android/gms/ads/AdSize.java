// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdSize); no real ad service.
package com.google.android.gms.ads;

/**
 * A banner size (BANNER 320x50, LARGE_BANNER 320x100, MEDIUM_RECTANGLE 300x250). toString gives
 * the size tag the callers compare ("320x50_mb" and so on).
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize("320x50_mb");
    public static final AdSize LARGE_BANNER = new AdSize("320x100_as");
    public static final AdSize MEDIUM_RECTANGLE = new AdSize("300x250_as");

    private final String tag;

    private AdSize(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return tag;
    }
}
