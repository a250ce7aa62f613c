/*
 * Adapter type that thenCallback hands to NativeWrappedFuture.then in place of a ResultCallback.
 */
package app.extensions;

import callback.ResultCallback;

import com.belritra.datacapture.core.internal.sdk.common.async.NativeBoolCallable;

final class FutureBoolCallback extends NativeBoolCallable {
    FutureBoolCallback(ResultCallback callback) {
    }

    @Override
    public void run(final boolean result) {
        throw null;
    }
}
