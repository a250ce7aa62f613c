/*
 * Sets up the core library when the feature check allows it. It stores the application context,
 * installs platform implementations for threads, data decoding, file access and localization into
 * static holders, runs the core setup and finally registers the current device. The only state
 * kept here is the initialized flag, read through the singleton instance.
 */
package app.belritra;

import android.content.Context;

import com.belritra.datacapture.core.R;
import com.belritra.datacapture.core.internal.module.data.NativeDataDecodingFactory;
import com.belritra.datacapture.core.internal.module.device.NativeDeviceHolder;
import com.belritra.internal.sdk.bar.Filesystem;
import com.belritra.internal.sdk.bar.LocalizerHandler;
import com.belritra.internal.sdk.bar.ThreadFactory;

import kotlin.jvm.internal.Intrinsics;

import app.camera.AndroidDevice;
import app.camera.AndroidFilesystem;
import app.camera.CoreSetup;
import app.camera.DeviceInfo;
import app.camera.AndroidDataDecoding;

import app.localization.AndroidLocalizer;

import app.platform.ApplicationContextHolder;
import app.platform.PriorityThreadFactory;

public final class SdkInitializer {
    public static final SdkInitializer instance;

    /**
     * Volatile so that a thread calling isInitialized sees the write made by initialize on another
     * thread.
     */
    private static volatile boolean initialized;

    static {
        SdkInitializer initializer = new SdkInitializer();
        instance = initializer;
    }

    private SdkInitializer() {
    }

    public static final void initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Nothing is set up unless the required features are available
        if (!FeatureChecker.provider.get(context).isEnabled("bar", "sdc-core")) return;

        // The flag is set before any setup step, so an exception further down still leaves
        // isInitialized returning true.
        initialized = true;

        ApplicationContextHolder sdk = ApplicationContextHolder.INSTANCE;

        // Only the application context goes to the holder, so a shorter-lived context passed in is
        // not kept there.
        Context context2 = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context2, "context.applicationContext");
        sdk.init(context2);

        int threadPriority = context.getResources().getInteger(R.integer.belritra_thread_priority);
        ThreadFactory.setFactory(new PriorityThreadFactory(threadPriority));
        NativeDataDecodingFactory.setDataDecoding(new AndroidDataDecoding());
        Filesystem.setInstance(new AndroidFilesystem(context));
        LocalizerHandler.setDefaultLocalizer(new AndroidLocalizer(context));

        // Runs after every factory and provider above is installed, and before the device is
        // registered.
        CoreSetup.run();

        NativeDeviceHolder.setCurrentDevice(new AndroidDevice(new DeviceInfo(context)));
    }

    public final boolean isInitialized() {
        return initialized;
    }
}
