package com.melsalix.adIntegration.Strategies;

public class HeaderBidding {

    /**
     * Called through the Melsalix instance from Mediation.onPostExecute, once mediation setup has
     * finished.
     */
    void initHeaderBidding() {
    }
}
