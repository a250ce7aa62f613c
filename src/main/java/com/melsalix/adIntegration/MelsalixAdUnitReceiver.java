/*
 * Callback pair through which the fetcher delivers either the next ad unit id to load or a final
 * error code.
 */
package com.melsalix.adIntegration;

interface MelsalixAdUnitReceiver {
    void onError(int errorCode);
    void onNewAdUnit(String AdUnit);
}
