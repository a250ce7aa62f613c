/*
 * Captures a snapshot of render-thread values in final fields for events to carry: four flags, the
 * previous rendered frame time in nanoseconds, a subscription count, a Choreographer and a camera
 * SurfaceTexture. No argument is checked, so either object reference may be null. equals, hashCode
 * and toString cover all eight fields in the same order, so two snapshots taken at different
 * moments compare equal whenever every value matches.
 */
package app.render.events;

import android.graphics.SurfaceTexture;
import android.view.Choreographer;

import java.util.Objects;

/**
 * An immutable wrapper around some state variables in the GlRenderThread.
 */
public final class GlRenderThreadState {
    private final boolean isRenderingFrames;
    private final boolean isFrameSourceConnected;
    private final boolean choreographerRequestInProcess;
    private final boolean previewSurfaceSet;
    private final long previousRenderedFrameTimeNanos;
    private final int glRenderThreadSubscriptions;

    /**
     * Held by reference: the wrapper fixes which object is referenced, not the state inside that
     * object.
     */
    private final Choreographer choreographer;

    private final SurfaceTexture cameraSurfaceTexture;

    public GlRenderThreadState(final boolean isRenderingFrames,
                               final boolean isFrameSourceConnected,
                               final boolean choreographerRequestInProcess,
                               final boolean previewSurfaceSet,
                               final long previousRenderedFrameTimeNanos,
                               final int glRenderThreadSubscriptions,
                               final Choreographer choreographer,
                               final SurfaceTexture cameraSurfaceTexture) {
        this.isRenderingFrames = isRenderingFrames;
        this.isFrameSourceConnected = isFrameSourceConnected;
        this.choreographerRequestInProcess = choreographerRequestInProcess;
        this.previewSurfaceSet = previewSurfaceSet;
        this.previousRenderedFrameTimeNanos = previousRenderedFrameTimeNanos;
        this.glRenderThreadSubscriptions = glRenderThreadSubscriptions;
        this.choreographer = choreographer;
        this.cameraSurfaceTexture = cameraSurfaceTexture;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof GlRenderThreadState)) return false;

        final GlRenderThreadState that = (GlRenderThreadState) o;

        if (isRenderingFrames != that.isRenderingFrames) return false;
        if (isFrameSourceConnected != that.isFrameSourceConnected) return false;
        if (choreographerRequestInProcess != that.choreographerRequestInProcess) return false;
        if (previewSurfaceSet != that.previewSurfaceSet) return false;
        if (previousRenderedFrameTimeNanos != that.previousRenderedFrameTimeNanos) return false;
        if (glRenderThreadSubscriptions != that.glRenderThreadSubscriptions) return false;
        // Either object field may be null. Objects.equals treats two nulls as equal and otherwise
        // uses the object's own equals.
        if (!Objects.equals(choreographer, that.choreographer)) return false;
        if (!Objects.equals(cameraSurfaceTexture, that.cameraSurfaceTexture)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each boolean counts as 1 or 0, and each step multiplies by 31. A snapshot with all flags
        // false, a zero time, zero subscriptions and both references null hashes to 0.
        int result = (isRenderingFrames ? 1 : 0);
        result = 31 * result + (isFrameSourceConnected ? 1 : 0);
        result = 31 * result + (choreographerRequestInProcess ? 1 : 0);
        result = 31 * result + (previewSurfaceSet ? 1 : 0);
        // Long.hashCode folds the 64-bit time into an int by XORing its two halves, so a time of 5
        // gives 5.
        result = 31 * result + Long.hashCode(previousRenderedFrameTimeNanos);
        result = 31 * result + Integer.hashCode(glRenderThreadSubscriptions);
        // A null reference contributes 0, which matches the null handling in equals.
        result = 31 * result + (choreographer != null ? choreographer.hashCode() : 0);
        result = 31 * result + (cameraSurfaceTexture != null ? cameraSurfaceTexture.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Embeds the toString output of the Choreographer and the SurfaceTexture, or "null" for
        // either one that is absent.
        return "GlRenderThreadState(" +
               "isRenderingFrames=" + isRenderingFrames +
               ", isFrameSourceConnected=" + isFrameSourceConnected +
               ", choreographerRequestInProcess=" + choreographerRequestInProcess +
               ", previewSurfaceSet=" + previewSurfaceSet +
               ", previousRenderedFrameTimeNanos=" + previousRenderedFrameTimeNanos +
               ", glRenderThreadSubscriptions=" + glRenderThreadSubscriptions +
               ", choreographer=" + choreographer +
               ", cameraSurfaceTexture=" + cameraSurfaceTexture +
               ')';
    }
}
