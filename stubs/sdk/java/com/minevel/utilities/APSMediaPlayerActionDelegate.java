// Stand-in for the VAST media player SDK's action delegate (com.minevel); the SDK is not served.
package com.minevel.utilities;

/** What the player asks its host: open a click-through action and switch web fullscreen. */
public interface APSMediaPlayerActionDelegate {
    boolean respondTo(String action);

    boolean canRespondTo(String action);

    void toggleFullscreenWebView(boolean fullscreen);
}
