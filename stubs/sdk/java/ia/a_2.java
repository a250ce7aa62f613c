// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package ia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Barcode capture mode. It would decode the frames its context receives and tell its listeners;
 * the stand-in's context accepts no licence (see context.c_2), so it gets no frame and calls
 * f(..) and s(..) never. It holds its listeners, its enabled state and its feedback.
 */
public final class a_2 {
    private final g_2 settings;
    private final List<b_2> listeners = new CopyOnWriteArrayList<>();
    private final Feedback feedback = new Feedback();
    private volatile boolean enabled = true;

    private a_2(g_2 settings) {
        this.settings = settings;
    }

    /** Creates a capture with the given settings for the context's frames. */
    public static a_2 m(context.c_2 dataCaptureContext, g_2 settings) {
        return new a_2(settings);
    }

    /** Camera settings suited to barcode capture. */
    public static kb.d_2 l() {
        return new kb.d_2();
    }

    /** The feedback given on a successful scan. */
    public Feedback n() {
        return feedback;
    }

    /** While disabled, frames are not processed and no callbacks are made. */
    public void o(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void k(b_2 listener) {
        listeners.add(listener);
        listener.n(this);
    }

    /**
     * Holds the feedback given on success. The stand-in gives none (no sound, no vibration).
     */
    public static final class Feedback {
        private ua.d_2 success;

        /** Sets the feedback for a successful scan. */
        public void c(ua.d_2 success) {
            this.success = success;
        }

        public ua.d_2 getSuccess() {
            return success;
        }
    }
}
