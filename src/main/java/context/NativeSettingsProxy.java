/*
 * Pairs a native context settings object with a proxy cache, both required to be non-null. The
 * four-argument constructor fills in a default cache from ProxyCacheFactory, and getNativeSettings
 * hands back the wrapped native object unchanged.
 */
package context;

import com.belritra.datacapture.core.internal.sdk.capture.NativeDataCaptureContextSettings;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import proxy.ProxyCache;
import proxy.ProxyCacheFactory;

public final class NativeSettingsProxy {
    private final NativeDataCaptureContextSettings nativeSettings;
    private final ProxyCache proxyCache;

    /**
     * Both arguments are null-checked before they are stored, so neither field is ever null once
     * construction finishes.
     */
    public NativeSettingsProxy(NativeDataCaptureContextSettings nativeSettings, ProxyCache proxyCache) {
        Intrinsics.checkNotNullParameter(nativeSettings, "_NativeDataCaptureContextSettings");
        Intrinsics.checkNotNullParameter(proxyCache, "proxyCache");
        this.nativeSettings = nativeSettings;
        this.proxyCache = proxyCache;
    }

    // Falls back to the shared proxy cache when bit 2 of the mask is set.
    public NativeSettingsProxy(NativeDataCaptureContextSettings nativeDataCaptureContextSettings, ProxyCache proxyCache, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // With mask 2 the passed cache is ignored, so null is allowed; with mask 0 a null cache
        // fails the primary constructor's null check.
        this(nativeDataCaptureContextSettings, (i & 2) != 0 ? ProxyCacheFactory.create() : proxyCache);
    }

    public NativeDataCaptureContextSettings getNativeSettings() {
        return this.nativeSettings;
    }
}
