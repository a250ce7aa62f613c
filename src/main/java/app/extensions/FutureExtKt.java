/*
 * Attaches a completion action to a NativeWrappedFuture: thenRun wraps a Runnable in
 * RunnableBoolCallback, and thenCallback wraps a ResultCallback in FutureBoolCallback, before
 * passing the wrapper to then.
 */
package app.extensions;

import callback.ResultCallback;

import com.belritra.datacapture.core.internal.sdk.common.async.NativeWrappedFuture;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public abstract class FutureExtKt {
    public static final Unit thenRun(NativeWrappedFuture nativeWrappedFuture, Runnable runnable) {
        Intrinsics.checkNotNullParameter(nativeWrappedFuture, "<this>");
        // A null action attaches nothing and yields null rather than Unit, so the result shows
        // whether anything was registered.
        if (runnable == null) {
            return null;
        }
        nativeWrappedFuture.then(new RunnableBoolCallback(runnable));
        return Unit.INSTANCE;
    }

    public static final Unit thenCallback(NativeWrappedFuture nativeWrappedFuture, ResultCallback callback) {
        Intrinsics.checkNotNullParameter(nativeWrappedFuture, "<this>");
        if (callback == null) {
            return null;
        }
        nativeWrappedFuture.then(new FutureBoolCallback(callback));
        return Unit.INSTANCE;
    }
}
