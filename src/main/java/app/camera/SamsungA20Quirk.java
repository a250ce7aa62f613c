/*
 * Enabled singleton quirk matching "sm-a20" followed by at least one character, so a bare "sm-a20"
 * does not match.
 */
package app.camera;

public final class SamsungA20Quirk extends CameraQuirk {
    public static final SamsungA20Quirk INSTANCE = new SamsungA20Quirk();
    private static final String modelPattern = "sm-a20.+";
    private static final boolean enabled = true;

    private SamsungA20Quirk() {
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
