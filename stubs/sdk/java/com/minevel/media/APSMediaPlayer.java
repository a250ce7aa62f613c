// Stand-in for the VAST media player SDK's player (com.minevel); the SDK is not served. It plays the
// playlist's videos with Android's VideoView; no ad plays.
package com.minevel.media;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.minevel.utilities.APSMediaPlayerActionDelegate;
import com.minevel.utilities.APSMediaPlayerTrackingEventListener;

import java.util.ArrayList;
import java.util.List;

/** The one shared player: init gives it a view, playMediaUnits plays the units one after another. */
public class APSMediaPlayer {
    private static APSMediaPlayer instance;

    public boolean restrictRootedAccess;
    public APSMediaPlayerActionDelegate actionDelegate;

    private final List<APSMediaPlayerTrackingEventListener> listeners = new ArrayList<>();
    private final List<String> playlist = new ArrayList<>();
    private VideoView video;
    private boolean fullscreen;

    public static synchronized APSMediaPlayer getInstance() {
        if (instance == null) instance = new APSMediaPlayer();
        return instance;
    }

    public void init(Activity activity, boolean autoRelease) {
        video = new VideoView(activity);
        video.setOnCompletionListener(mp -> step());
        video.setOnErrorListener((mp, what, extra) -> {
            track(APSMediaTrackingEvents.MediaEventType.ERROR);
            step();
            return true;
        });
    }

    /** Releases the view; player() is null afterwards. */
    public void finish() {
        if (video != null) {
            video.stopPlayback();
            if (video.getParent() instanceof ViewGroup) ((ViewGroup) video.getParent()).removeView(video);
        }
        video = null;
        playlist.clear();
        listeners.clear();
    }

    public Object player() {
        return video;
    }

    public View viewController() {
        return video;
    }

    public void setSize(int width, int height) {
        if (video != null) video.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    public void addTrackingEventListener(APSMediaPlayerTrackingEventListener listener) {
        listeners.add(listener);
    }

    public void playMediaUnits(List<String> units) {
        playlist.clear();
        playlist.addAll(units);
        step();
    }

    /** Plays the next unit; after the last one the listeners hear PLAYLIST_FINISHED. */
    private void step() {
        if (video == null) return;
        if (playlist.isEmpty()) {
            track(APSMediaTrackingEvents.MediaEventType.PLAYLIST_FINISHED);
            return;
        }
        video.setVideoURI(Uri.parse(playlist.remove(0)));
        video.start();
    }

    private void track(APSMediaTrackingEvents.MediaEventType type) {
        for (APSMediaPlayerTrackingEventListener l : new ArrayList<>(listeners)) l.onTrackingEventReceived(type, new Bundle());
    }

    public boolean isPlaying() {
        return video != null && video.isPlaying();
    }

    public void pause() {
        if (video != null) video.pause();
    }

    public void resumePlay() {
        if (video != null) video.resume();
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void enterFullscreen() {
        fullscreen = true;
    }

    public void exitFullscreen() {
        fullscreen = false;
    }

    public void computeSurfaceSize() {
        if (video != null) video.requestLayout();
    }

    public void orientationWillChange() {
    }
}
