/*
 * Holds a native rectangular viewfinder, its generic viewfinder form and a proxy cache, and
 * exposes the first two through getters. The generic form comes from asViewfinder() once in the
 * constructor and is stored, so repeated getNativeViewfinder calls return that same object without
 * asking the native side again. The four-argument constructor substitutes a cache from
 * ProxyCacheFactory when its mask has bit 2 set.
 */
package viewfinder;

import com.belritra.datacapture.core.internal.sdk.ui.viewfinder.NativeRectangularViewfinder;
import com.belritra.datacapture.core.internal.sdk.ui.viewfinder.NativeViewfinder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import proxy.ProxyCache;
import proxy.ProxyCacheFactory;

public final class RectangularViewfinderProxy implements Viewfinder {
    private final NativeRectangularViewfinder nativeRectangularViewfinder;
    private final NativeViewfinder nativeViewfinder;
    private final ProxyCache proxyCache;

    public RectangularViewfinderProxy(NativeRectangularViewfinder nativeRectangularViewfinder, ProxyCache proxyCache) {
        Intrinsics.checkNotNullParameter(nativeRectangularViewfinder, "_NativeRectangularViewfinder");
        Intrinsics.checkNotNullParameter(proxyCache, "proxyCache");
        this.nativeRectangularViewfinder = nativeRectangularViewfinder;
        this.proxyCache = proxyCache;
        // The asViewfinder() result is null-checked here, so a null view fails at construction
        // rather than on a later get.
        NativeViewfinder viewfinder = this.nativeRectangularViewfinder.asViewfinder();
        Intrinsics.checkNotNullExpressionValue(viewfinder, "_NativeRectangularViewfinder.asViewfinder()");
        this.nativeViewfinder = viewfinder;
    }

    // Falls back to the shared proxy cache when bit 2 of the mask is set.
    public RectangularViewfinderProxy(NativeRectangularViewfinder nativeRectangularViewfinder, ProxyCache proxyCache, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // With mask 0 the given cache is used as passed and must be non-null, or the primary
        // constructor's check fails.
        this(nativeRectangularViewfinder, (i & 2) != 0 ? ProxyCacheFactory.create() : proxyCache);
    }

    @Override
    public NativeViewfinder getNativeViewfinder() {
        return this.nativeViewfinder;
    }

    public NativeRectangularViewfinder getNativeRectangularViewfinder() {
        return this.nativeRectangularViewfinder;
    }
}
