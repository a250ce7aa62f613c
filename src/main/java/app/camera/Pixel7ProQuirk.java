/*
 * Singleton quirk keyed by the literal "Pixel 7 Pro" that forces the native focus strategy to
 * FORCE_CONTINUOUS and otherwise keeps its parent's behaviour.
 */
package app.camera;

import com.belritra.datacapture.core.internal.module.source.NativeFocusStrategy;

public final class Pixel7ProQuirk extends CameraQuirk {
    public static final Pixel7ProQuirk INSTANCE = new Pixel7ProQuirk();
    private static final String modelName = "Pixel 7 Pro";

    private Pixel7ProQuirk() {
    }

    @Override
    public final String getPattern() {
        return modelName;
    }

    @Override
    public final NativeFocusStrategy getFocusStrategy() {
        return NativeFocusStrategy.FORCE_CONTINUOUS;
    }
}
