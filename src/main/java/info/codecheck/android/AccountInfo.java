package info.codecheck.android;

import android.content.Context;

import info.codecheck.android.model.SessionManager;
import info.codecheck.android.model.User;

import java.util.Locale;

/**
 * The account parameters the login screen adds to its tracking events: the user's country and
 * account type, and whether a sign-in is under way.
 */
public class AccountInfo {
    private final Context context;
    private boolean busy;

    public AccountInfo(Context context) {
        this.context = context;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** The country of the device's locale, or null when it names none. */
    public String getCountry() {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getCountry().isEmpty() ? null : locale.getCountry();
    }

    /** "registered", "anonymous", or "none" before any login. */
    public String getAccountType() {
        User user = SessionManager.getInstance().getUser();
        if (user == null) return "none";
        return user.isAnonymous() ? "anonymous" : "registered";
    }
}
