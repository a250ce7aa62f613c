/*
 * Describes a capture mode that holds a native mode and a context it can be attached to.
 */
package context;

import com.belritra.datacapture.core.internal.sdk.capture.NativeDataCaptureMode;

public interface DataCaptureMode {
    DataCaptureContext getContext();

    NativeDataCaptureMode getNativeMode();

    void setContext(DataCaptureContext dataCaptureContext);
}
