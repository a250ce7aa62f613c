/*
 * Enabled singleton quirk whose pattern is the literal "s48c"; apart from its pattern and enabled
 * flag, it keeps the parent's behaviour.
 */
package app.camera;

public final class S48cQuirk extends CameraQuirk {
    public static final S48cQuirk INSTANCE = new S48cQuirk();
    private static final String modelPattern = "s48c";
    private static final boolean enabled = true;

    private S48cQuirk() {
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
