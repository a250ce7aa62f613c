/*
 * Wraps a Runnable as a NativeBoolCallable whose run ignores the boolean result and just calls the
 * Runnable; thenRun supplies these.
 */
package app.extensions;

import com.belritra.datacapture.core.internal.sdk.common.async.NativeBoolCallable;

final class RunnableBoolCallback extends NativeBoolCallable {
    final Runnable runnable;

    RunnableBoolCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run(final boolean result) {
        this.runnable.run();
    }
}
