// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.LoadAdError); no real ad service.
package com.google.android.gms.ads;

/**
 * Why an ad request failed: a code (3 is "no fill") and a message.
 */
public class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
