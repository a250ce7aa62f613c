// Stand-in for the VAST media player SDK's tracking listener (com.minevel); the SDK is not served.
package com.minevel.utilities;

import android.os.Bundle;

import com.minevel.media.APSMediaTrackingEvents;

/** Told of the player's events (fullscreen on and off, the playlist's end). */
public interface APSMediaPlayerTrackingEventListener {
    void onTrackingEventReceived(APSMediaTrackingEvents.MediaEventType eventType, Bundle bundle);
}
