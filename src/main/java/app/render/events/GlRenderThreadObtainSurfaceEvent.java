/*
 * Render event whose type marks the GL render thread obtaining a surface, carrying a required
 * snapshot of the thread's state. Equality and hashing depend on that snapshot alone and ignore
 * the base class's creation timestamp.
 */
package app.render.events;

import java.util.Objects;

public final class GlRenderThreadObtainSurfaceEvent extends RenderEvent {
    private final GlRenderThreadState threadState;

    public GlRenderThreadObtainSurfaceEvent(final GlRenderThreadState threadState) {
        super();
        Objects.requireNonNull(threadState, "threadState");
        this.threadState = threadState;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof GlRenderThreadObtainSurfaceEvent)) return false;

        final GlRenderThreadObtainSurfaceEvent that = (GlRenderThreadObtainSurfaceEvent) o;

        // threadState cannot be null here, because the constructor rejects it.
        if (!threadState.equals(that.threadState)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return threadState.hashCode();
    }

    @Override
    public String toString() {
        return "GlRenderThreadObtainSurfaceEvent(" +
               "threadState=" + threadState +
               ')';
    }
}
