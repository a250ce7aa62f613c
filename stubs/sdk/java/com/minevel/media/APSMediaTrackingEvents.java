// Stand-in for the VAST media player SDK's tracking events (com.minevel); the SDK is not served.
package com.minevel.media;

public class APSMediaTrackingEvents {
    public enum MediaEventType {
        ERROR, FULLSCREEN, EXIT_FULLSCREEN, PLAYLIST_FINISHED
    }
}
