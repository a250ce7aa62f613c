package helpers;

import android.content.SharedPreferences;

/**
 * Holds the preferences a screen was built with.
 */
public final class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
