/*
 * Singleton variant of DefaultCameraQuirk for model names starting "sm-a530" or "sm-a730". It
 * requests fallback and uses its own configuration, copied from the parent's.
 */
package app.camera;

public final class SamsungA5A7Quirk extends DefaultCameraQuirk {
    public static final SamsungA5A7Quirk INSTANCE = new SamsungA5A7Quirk();

    private static final CameraConfig cameraConfig;
    private static final String modelPattern = "(sm-a530|sm-a730).*";

    private SamsungA5A7Quirk() {
    }

    @Override
    public final boolean requiresFallback() {
        return true;
    }

    @Override
    public final CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    @Override
    public final String getPattern() {
        return modelPattern;
    }

    static {
        // INSTANCE is declared above this block, so it is already built when the block runs. Until
        // the block assigns cameraConfig, getCameraConfig returns null.
        CameraConfig config = CameraConfig.copy$default(INSTANCE.superCameraConfig(), false, 0.0f, false, false, 0, 125);
        cameraConfig = config;
    }

    // Base configuration of the parent quirk, which this quirk derives its own from.
    private CameraConfig superCameraConfig() {
        return super.getCameraConfig();
    }
}
