package app.camera;

import android.hardware.camera2.CaptureRequest;

import kotlin.jvm.internal.Intrinsics;

public abstract class CaptureRequestHelper {
    // Verifies the first key is present, then writes the value through the second key.
    public static void applyKeyOverride(CaptureRequest.Key key, String message, int value, RequestSetter builder,
            CaptureRequest.Key key2) {
        Intrinsics.checkNotNullExpressionValue(key, message);
        builder.set(key2, value);
    }
}
