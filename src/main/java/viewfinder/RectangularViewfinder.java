/*
 * Exposes a rectangular viewfinder built on a native rectangular viewfinder, held through a proxy
 * that also keeps its generic viewfinder view. setSize passes width and height straight to the
 * native object, and both getters read from the proxy.
 */
package viewfinder;

import com.belritra.datacapture.core.common.geometry.SizeWithUnit;
import com.belritra.datacapture.core.internal.sdk.ui.viewfinder.NativeRectangularViewfinder;
import com.belritra.datacapture.core.internal.sdk.ui.viewfinder.NativeViewfinder;

import kotlin.jvm.internal.Intrinsics;

public final class RectangularViewfinder implements Viewfinder {
    private final RectangularViewfinderProxy proxy;

    public RectangularViewfinder(NativeRectangularViewfinder impl) {
        Intrinsics.checkNotNullParameter(impl, "impl");
        // Mask 2 with a null cache makes the proxy take its cache from ProxyCacheFactory.create().
        this.proxy = new RectangularViewfinderProxy(impl, null, 2, null);
    }

    private static NativeRectangularViewfinder createViewfinder() {
        NativeRectangularViewfinder viewfinder = NativeRectangularViewfinder.create();
        Intrinsics.checkNotNullExpressionValue(viewfinder, "create()");
        return viewfinder;
    }

    @Override
    public NativeViewfinder getNativeViewfinder() {
        return this.proxy.getNativeViewfinder();
    }

    public NativeRectangularViewfinder getNativeRectangularViewfinder() {
        return this.proxy.getNativeRectangularViewfinder();
    }

    /**
     * Every no-argument instance creates its own native viewfinder.
     */
    public RectangularViewfinder() {
        this(createViewfinder());
    }

    public final void setSize(SizeWithUnit size) {
        Intrinsics.checkNotNullParameter(size, "size");
        // Width and height are forwarded as one call, so both change together on the native side.
        getNativeRectangularViewfinder().setWidthAndHeight(size.getWidth(), size.getHeight());
    }
}
