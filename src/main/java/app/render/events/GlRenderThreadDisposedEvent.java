/*
 * Render event for the GL render thread being disposed, carrying a required snapshot of the
 * thread's state. Equality and hashing delegate to that snapshot alone, so the base class's
 * creation timestamp is ignored.
 */
package app.render.events;

import java.util.Objects;

public final class GlRenderThreadDisposedEvent extends RenderEvent {
    private final GlRenderThreadState threadState;

    public GlRenderThreadDisposedEvent(final GlRenderThreadState threadState) {
        super();
        Objects.requireNonNull(threadState, "threadState");
        this.threadState = threadState;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof GlRenderThreadDisposedEvent)) return false;

        final GlRenderThreadDisposedEvent that = (GlRenderThreadDisposedEvent) o;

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
        return "GlRenderThreadDisposedEvent(" +
               "threadState=" + threadState +
               ')';
    }
}
