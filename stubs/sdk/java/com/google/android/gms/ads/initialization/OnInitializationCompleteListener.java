// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.initialization.OnInitializationCompleteListener); no real ad service.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
