// Stand-in for the barcode-capture SDK (com.belritra.datacapture), which no registry serves; it has only
// what ui/ScanActivity uses, under the names ScanActivity uses.
package ia;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Barcode capture mode. While enabled, it decodes each frame its context receives (see
 * FrameDecoder) and tells its listeners on the main thread: f(..) when the frame held new
 * barcodes, then s(..) for every processed frame.
 */
public final class a_2 {
    private final FrameDecoder decoder;
    private final List<b_2> listeners = new CopyOnWriteArrayList<>();
    private final Feedback feedback = new Feedback();
    private volatile boolean enabled = true;

    private a_2(g_2 settings) {
        this.decoder = new FrameDecoder(settings);
    }

    /** Creates a capture with the given settings for the context's frames. */
    public static a_2 m(context.c_2 dataCaptureContext, g_2 settings) {
        a_2 barcodeCapture = new a_2(settings);
        if (dataCaptureContext != null) {
            dataCaptureContext.addMode(barcodeCapture);
        }
        return barcodeCapture;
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

    public void k(b_2 listener) {
        listeners.add(listener);
        listener.n(this);
    }

    /** Called by the context with each frame, on the frame source's thread. */
    public void processFrame(final com.belritra.datacapture.core.data.a_2 frame) {
        if (!enabled) {
            return;
        }
        List<ka.a_2> barcodes = decoder.decode(frame.getWidth(), frame.getHeight(),
                frame.getPixels(), System.currentTimeMillis());
        final e_2 session = new e_2(barcodes);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!enabled) {
                    return;
                }
                for (b_2 listener : listeners) {
                    if (!session.a().isEmpty()) {
                        listener.f(a_2.this, session, frame);
                    }
                    listener.s(a_2.this, session, frame);
                }
            }
        });
    }

    /** Runs at once when called on the main thread, otherwise posts to it. */
    private static void runOnMainThread(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper) {
            runnable.run();
        } else {
            new Handler(mainLooper).post(runnable);
        }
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
    }
}
