/*
 * Adapts the native gesture recognizer interface onto a c_2 recognizer, handing it a listener
 * obtained from a proxy cache whose factory wraps the native listener with ListenerAdapter.
 */
package app.camera

import app.adapters.ListenerAdapter
import app.proxy.ProxyCache
import com.belritra.datacapture.core.internal.module.ui.NativeGestureListener
import com.belritra.datacapture.core.internal.module.ui.NativeGestureRecognizer
import com.belritra.datacapture.core.internal.module.ui.NativeGestureType
import com.belritra.datacapture.core.internal.module.ui.b_2
import com.belritra.datacapture.core.internal.module.ui.c_2
import java.util.EnumSet

class GestureRecognizerWrapper(
    private val _GestureRecognizer: c_2,
    private val proxyCache: ProxyCache
) : NativeGestureRecognizer() {

    override fun setGestureListener(
        listener: NativeGestureListener,
        gestures: EnumSet<NativeGestureType>
    ) {
        // The cached proxy is cast to b_2, the listener type this recognizer takes, and the
        // gesture set is passed on unchanged.
        _GestureRecognizer.a(
            proxyCache.proxyFor(NativeGestureListener::class, null, listener) {
                ListenerAdapter.gestureListener(listener)
            } as b_2,
            gestures
        )
    }
}
