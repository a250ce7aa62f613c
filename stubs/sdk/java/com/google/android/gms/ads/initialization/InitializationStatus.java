// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.initialization.InitializationStatus); no real ad service.
package com.google.android.gms.ads.initialization;

/** The start-up result handed to OnInitializationCompleteListener. Callers read nothing from it. */
public interface InitializationStatus {
}
