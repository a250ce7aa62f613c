/*
 * Enabled singleton quirk for "xp8800" whose configuration is a copy of the parent CameraQuirk's,
 * made once during class initialization.
 */
package app.camera;

public final class Xp8800Quirk extends CameraQuirk {
    public static final Xp8800Quirk INSTANCE = new Xp8800Quirk();

    private static final CameraConfig cameraConfig;
    private static final boolean enabled = true;
    private static final String modelPattern = "xp8800";

    private Xp8800Quirk() {
    }

    @Override
    public final String getPattern() {
        return modelPattern;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    static {
        // This block runs after INSTANCE is built, because INSTANCE is declared first. The helper
        // calls super so that it reads the parent's configuration rather than this override, which
        // would return the unassigned field.
        CameraConfig config = CameraConfig.copy$default(INSTANCE.superCameraConfig(), false, 0.0f, false, true, 0, 95);
        cameraConfig = config;
    }

    @Override
    public final CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    // Base configuration of the parent quirk, which this quirk derives its own from.
    private CameraConfig superCameraConfig() {
        return super.getCameraConfig();
    }
}
