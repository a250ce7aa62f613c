/*
 * Forwards completed HTTPS events to the delegate of a session that is held only through a weak
 * reference, so the listener does not keep the session alive. onEvent drops the event silently
 * when the session is gone, the event is not Completed, the result is neither Success nor Failure,
 * or the session has no delegate. Otherwise it calls didComplete with the payload.
 */
package app.camera;

import com.belritra.datacapture.core.internal.module.https.NativeHttpsSession;
import com.belritra.datacapture.core.internal.module.https.NativeHttpsSessionDelegate;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class WeakHttpsSessionListener implements HttpsEventListener {
    private final WeakReference sessionRef;

    public WeakHttpsSessionListener(WeakReference weakReference) {
        Intrinsics.checkNotNullParameter(weakReference, "session");
        this.sessionRef = weakReference;
    }

    public WeakHttpsSessionListener(NativeHttpsSession nativeHttpsSession) {
        // Wraps the session in a new WeakReference.
        this(new WeakReference(nativeHttpsSession));
    }

    @Override
    public final void onEvent(HttpsEventListener.Event event) {
        Intrinsics.checkNotNullParameter(event, "event");
        NativeHttpsSession nativeHttpsSession = (NativeHttpsSession) this.sessionRef.get();
        if (nativeHttpsSession == null) {
            return;
        }
        HttpsEventListener.Event.Completed completed = event instanceof HttpsEventListener.Event.Completed ?
                (HttpsEventListener.Event.Completed) event : null;
        if (completed == null) {
            return;
        }
        // Success and Failure are forwarded alike; the delegate gets only the payload, not which
        // of the two occurred.
        if (!(completed.getResult() instanceof HttpsResult.Success) && !(completed.getResult() instanceof HttpsResult.Failure)) {
            return;
        }
        NativeHttpsSessionDelegate delegate = nativeHttpsSession.getDelegate();
        if (delegate == null) {
            return;
        }
        delegate.didComplete(nativeHttpsSession, completed.getPayload());
    }
}
