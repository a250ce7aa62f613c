/*
 * Enabled singleton quirk whose pattern accepts "hi6210sft", or "ale-" followed by at least one
 * more character.
 */
package app.camera;

public final class Hi6210AleQuirk extends CameraQuirk {
    public static final Hi6210AleQuirk INSTANCE = new Hi6210AleQuirk();
    private static final String modelPattern = "(?:hi6210sft)|(?:(?:ale-).+)";
    private static final boolean enabled = true;

    private Hi6210AleQuirk() {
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
