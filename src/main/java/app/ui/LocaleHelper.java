package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the chosen language code under one preferences key and builds contexts that use it.
 */
public abstract class LocaleHelper {

    public static String getLanguage2(Context context) {
        // Falls back to the device language without storing it.
        return getSavedLanguage(context, Locale.getDefault().getLanguage());
    }

    public static String getSavedLanguage(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String language = preferences.getString("Locale.Helper.Selected.Language", defaultLanguage);
        return language;
    }

    public static boolean isGerman(Context context) {
        return "de".equalsIgnoreCase(getLanguage2(context));
    }

    /**
     * setLanguage saves the language, so the first call stores the current default language and it
     * sticks.
     */
    public static Context applySavedLocale(Context context) {
        return setLanguage(context, getSavedLanguage(context, Locale.getDefault().getLanguage()));
    }

    /**
     * Sets the app language. The default is only used when there is no locale stored already,
     * so subsequent calls with different default will still retain the first stored locale.
     * @param context activity or application context
     * @param defaultLanguage default locale
     */
    public static Context applyLocaleWithDefault(Context context, String defaultLanguage) {
        return setLanguage(context, getSavedLanguage(context, defaultLanguage));
    }

    public static void saveLanguage(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Locale.Helper.Selected.Language", language);
        editor.apply();
    }

    public static Context setLanguage(Context context, String language) {
        LocaleHelper.saveLanguage(context, language);
        return updateLocale(context, language);
    }

    /** The string in the given language, whatever the app's language; nothing is saved or changed. */
    public static String getLocalizedString(int resId, String language, Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration).getString(resId);
    }

    private static Context updateLocale(Context context, String language) {
        // The language only, no country. Locale.setDefault changes the default for the whole
        // process.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // Callers must use the returned context to get resources in the new language.
        return context.createConfigurationContext(configuration);
    }
}
