/*
 * Render event that pairs a required Throwable with a frame time in nanoseconds and a required
 * thread-state snapshot. equals and hashCode use these three fields and ignore the base class's
 * timestamp.
 */
package app.render.events;

import java.util.Objects;

public final class UpdateTexImageCrashEvent extends RenderEvent {
    private final Throwable throwable;

    private final long frameTimeNanos;

    private final GlRenderThreadState threadState;

    public UpdateTexImageCrashEvent(final Throwable throwable,
                                    final long frameTimeNanos,
                                    final GlRenderThreadState threadState) {
        super();
        Objects.requireNonNull(throwable, "throwable");
        Objects.requireNonNull(threadState, "threadState");
        this.throwable = throwable;
        this.frameTimeNanos = frameTimeNanos;
        this.threadState = threadState;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof UpdateTexImageCrashEvent)) return false;

        final UpdateTexImageCrashEvent that = (UpdateTexImageCrashEvent) o;

        // Throwable does not override equals, so two events match only when they hold the same
        // throwable instance, unless the throwable's class overrides equals.
        if (!throwable.equals(that.throwable)) return false;
        if (frameTimeNanos != that.frameTimeNanos) return false;
        if (!threadState.equals(that.threadState)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // For a plain Throwable this hash is identity-based, which keeps it consistent with the
        // equals check.
        int result = throwable.hashCode();
        result = 31 * result + Long.hashCode(frameTimeNanos);
        result = 31 * result + threadState.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "UpdateTexImageCrashEvent(" +
               "throwable=" + throwable +
               ", frameTimeNanos=" + frameTimeNanos +
               ", threadState=" + threadState +
               ')';
    }
}
