/*
 * Resolves each URLType to its string resource through the given Context; the trailing empty
 * string is returned only when no case matches.
 */
package info.codecheck.android.ui;

import android.content.Context;

import info.codecheck.android.R;

public abstract class URLProvider {

    public static String getUrl(URLType type, Context context) {
        switch (type) {
            case PRIVACY:
                return context.getString(R.string.privacy_policy_url);
            case TERMS_OF_USE:
                return context.getString(R.string.terms_of_use_url);
            case CREDITS:
                return context.getString(R.string.credits_url);
        }
        return "";
    }

    public enum URLType {
        PRIVACY, TERMS_OF_USE, CREDITS
    }
}
