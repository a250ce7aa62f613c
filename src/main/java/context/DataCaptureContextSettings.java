/*
 * Wraps a native context settings object behind a proxy, which is either built from a supplied
 * native object or from a newly created one. Callers read the native object back through the
 * proxy, and the Companion holder has no members.
 */
package context;

import com.belritra.datacapture.core.internal.sdk.capture.NativeDataCaptureContextSettings;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DataCaptureContextSettings {
    public static final Companion Companion = new Companion(null);
    private final NativeSettingsProxy proxy;

    public DataCaptureContextSettings(NativeDataCaptureContextSettings impl) {
        Intrinsics.checkNotNullParameter(impl, "impl");
        // The mask 2 with a null cache makes the proxy take its cache from
        // ProxyCacheFactory.create().
        this.proxy = new NativeSettingsProxy(impl, null, 2, null);
    }

    private static NativeDataCaptureContextSettings createSettings() {
        // The native factory result is null-checked at once, so a null settings object fails here
        // rather than on later use.
        NativeDataCaptureContextSettings settings = NativeDataCaptureContextSettings.create();
        Intrinsics.checkNotNullExpressionValue(settings, "create()");
        return settings;
    }

    public NativeDataCaptureContextSettings getNativeSettings() {
        return this.proxy.getNativeSettings();
    }

    /**
     * Each no-argument instance gets its own native settings object, never a shared one.
     */
    public DataCaptureContextSettings() {
        this(createSettings());
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
