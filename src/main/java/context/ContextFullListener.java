/*
 * Declares the full set of callbacks a data capture context sends to a listener: attach and
 * detach, data updates, modes being added or removed, and observation changes. The nested
 * DefaultImpls holder supplies static bodies that take the listener as their first argument and do
 * nothing beyond null-checking their other non-null arguments.
 */
package context;

import kotlin.jvm.internal.Intrinsics;

import observation.Observation;
import status.ContextStatus;

public interface ContextFullListener {

    /**
     * Each helper only rejects a null context, and a null mode or status where one is taken, so
     * delegating to it gives no-op behaviour for that callback.
     */
    public static abstract class DefaultImpls {
        public static void onContextAttached(ContextFullListener contextFullListener, DataCaptureContext dataCaptureContext) {
            Intrinsics.checkNotNullParameter(dataCaptureContext, "dataCaptureContext");
        }

        public static void onContextDetached(ContextFullListener contextFullListener, DataCaptureContext dataCaptureContext) {
            Intrinsics.checkNotNullParameter(dataCaptureContext, "dataCaptureContext");
        }

        /**
         * The observation argument is not checked, so it may be null here.
         */
        public static void onObservationChanged(ContextFullListener contextFullListener, DataCaptureContext dataCaptureContext, Observation observation) {
            Intrinsics.checkNotNullParameter(dataCaptureContext, "dataCaptureContext");
        }

        public static void onModeAdded(ContextFullListener contextFullListener, DataCaptureContext dataCaptureContext, DataCaptureMode dataCaptureMode) {
            Intrinsics.checkNotNullParameter(dataCaptureContext, "dataCaptureContext");
            Intrinsics.checkNotNullParameter(dataCaptureMode, "dataCaptureMode");
        }

        public static void onModeRemoved(ContextFullListener contextFullListener, DataCaptureContext dataCaptureContext, DataCaptureMode dataCaptureMode) {
            Intrinsics.checkNotNullParameter(dataCaptureContext, "dataCaptureContext");
            Intrinsics.checkNotNullParameter(dataCaptureMode, "dataCaptureMode");
        }

        public static void onStatusChanged(ContextFullListener contextFullListener, DataCaptureContext dataCaptureContext, ContextStatus contextStatus) {
            Intrinsics.checkNotNullParameter(dataCaptureContext, "dataCaptureContext");
            Intrinsics.checkNotNullParameter(contextStatus, "contextStatus");
        }
    }

    void onContextAttached(DataCaptureContext dataCaptureContext);

    void onContextDetached(DataCaptureContext dataCaptureContext);

    /**
     * DefaultImpls has no helper for this callback, so every implementation writes its own body.
     */
    void onDataUpdated(DataCaptureContext dataCaptureContext, ContextStatus data);

    void onModeAdded(DataCaptureContext dataCaptureContext, DataCaptureMode dataCaptureMode);

    void onModeRemoved(DataCaptureContext dataCaptureContext, DataCaptureMode dataCaptureMode);

    void onObservationChanged(DataCaptureContext dataCaptureContext, Observation observation);
}
