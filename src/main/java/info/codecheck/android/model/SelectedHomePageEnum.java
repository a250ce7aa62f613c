package info.codecheck.android.model;

/**
 * The screen an ad-free user starts on, stored as its value under the preference
 * "start_activity" (0, the default, is the news feed). text() is the German label; English
 * screens show the constant's name where it differs.
 */
public enum SelectedHomePageEnum {
    News(0, "News"),
    Scanner(1, "Scanner"),
    Categories(2, "Kategorien");

    private final int value;
    private final String text;

    SelectedHomePageEnum(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public int value() {
        return value;
    }

    public String text() {
        return text;
    }

    /**
     * A value that names no screen gives News, the default start screen.
     */
    public static SelectedHomePageEnum fromValue(int value) {
        for (SelectedHomePageEnum page : values()) {
            if (page.value == value) {
                return page;
            }
        }
        return News;
    }

    public static String stringFromValue(int value) {
        return fromValue(value).toString();
    }
}
