package app.render.events;

/**
 * Base class for render events; records the time of creation from the system clock, in
 * milliseconds.
 */
public abstract class RenderEvent {
    /**
     * Set once at construction; no subclass shown compares or hashes it.
     */
    private final long timestampMillis = System.currentTimeMillis();
}
