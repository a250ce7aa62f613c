/*
 * Enabled singleton quirk whose pattern lists five alternatives: ta-1043, ta-1045, ta-1054,
 * ta-1050 and ta-1068.
 */
package app.camera;

public final class Ta1043Quirk extends CameraQuirk {
    public static final Ta1043Quirk INSTANCE = new Ta1043Quirk();
    private static final String modelPattern = "ta-1043|ta-1045|ta-1054|ta-1050|ta-1068";
    private static final boolean enabled = true;

    private Ta1043Quirk() {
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
