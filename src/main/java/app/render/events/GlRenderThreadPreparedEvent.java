/*
 * Render event whose type marks the GL render thread as prepared, carrying a required snapshot of
 * the thread's state. Equality and hashing use only that snapshot, not the base class's creation
 * timestamp.
 */
package app.render.events;

import java.util.Objects;

public final class GlRenderThreadPreparedEvent extends RenderEvent {
    private final GlRenderThreadState threadState;

    public GlRenderThreadPreparedEvent(final GlRenderThreadState threadState) {
        super();
        Objects.requireNonNull(threadState, "threadState");
        this.threadState = threadState;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof GlRenderThreadPreparedEvent)) return false;

        final GlRenderThreadPreparedEvent that = (GlRenderThreadPreparedEvent) o;

        // threadState is never null here, as the constructor checks it.
        if (!threadState.equals(that.threadState)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return threadState.hashCode();
    }

    @Override
    public String toString() {
        return "GlRenderThreadPreparedEvent(" +
               "threadState=" + threadState +
               ')';
    }
}
