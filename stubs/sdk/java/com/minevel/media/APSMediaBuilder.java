// Stand-in for the VAST media player SDK's playlist builder (com.minevel); the SDK is not served.
package com.minevel.media;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the playlist for a video URL. The stand-in serves no ads, so the playlist holds the
 * video alone and the video goes on without an ad break.
 */
public class APSMediaBuilder {
    private final List<String> units = new ArrayList<>();

    public void configureFromURL(URL url) {
        units.clear();
        units.add(url.toString());
    }

    public List<String> mediaUnits() {
        return units;
    }
}
