/*
 * Declares lifecycle callbacks for a data capture context: attach and detach, plus two callbacks
 * that carry an a_2 payload when data is received or updated.
 */
package context;

import kotlin.jvm.internal.Intrinsics;

import com.belritra.datacapture.core.data.a_2;

public interface ContextLifecycleListener {

    /**
     * Only attach and detach get no-op helpers here, each just null-checking the context, so the
     * two data callbacks always need their own bodies.
     */
    public static abstract class DefaultImpls {
        public static void onContextAttached(ContextLifecycleListener contextLifecycleListener, DataCaptureContext dataCaptureContext) {
            Intrinsics.checkNotNullParameter(dataCaptureContext, "dataCaptureContext");
        }

        public static void onContextDetached(ContextLifecycleListener contextLifecycleListener, DataCaptureContext dataCaptureContext) {
            Intrinsics.checkNotNullParameter(dataCaptureContext, "dataCaptureContext");
        }
    }

    void onContextAttached(DataCaptureContext dataCaptureContext);

    void onContextDetached(DataCaptureContext dataCaptureContext);

    void onDataReceived(DataCaptureContext dataCaptureContext, a_2 data);

    void onDataUpdated(DataCaptureContext dataCaptureContext, a_2 data);
}
