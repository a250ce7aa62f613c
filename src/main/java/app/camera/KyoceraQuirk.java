/*
 * Enabled singleton quirk, shared as INSTANCE, whose pattern accepts "e6820" or "e6810",
 * optionally preceded by "kyocera-".
 */
package app.camera;

public final class KyoceraQuirk extends CameraQuirk {
    public static final KyoceraQuirk INSTANCE = new KyoceraQuirk();
    private static final String modelPattern = "(?:kyocera-)?(?:e6820|e6810)";
    private static final boolean enabled = true;

    private KyoceraQuirk() {
    }

    @Override
    public final String getPattern() {
        return modelPattern;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }
}
