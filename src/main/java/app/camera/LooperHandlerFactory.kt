package app.camera

import android.os.Handler
import android.os.Looper

internal object LooperHandlerFactory : () -> Handler? {
    /**
     * Must run on a Looper thread, else requireNotNull throws IllegalArgumentException;
     * main-thread callers get null.
     */
    override fun invoke(): Handler? {
        // We calculate the handler from the thread looper
        val looper = requireNotNull(Looper.myLooper()) {
            "Can only create the handler from a Looper thread"
        }

        // On the main looper no separate handler is created
        return if (looper == Looper.getMainLooper()) {
            null
        } else {
            Handler(looper)
        }
    }
}
