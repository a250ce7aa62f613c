package info.codecheck.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.json.JSONObject;

/**
 * The process-wide holder of the current Session (and the one before it), the logged-in User and
 * its LoginHash. The login is kept in the default preferences and read back on first use.
 */
public class SessionManager {
    private static final String PREF_LOGIN_HASH = "login_hash";
    private static final String PREF_LOGIN_USER = "login_user";

    private static SessionManager instance;

    private Session session;
    private Session previousSession;
    private User user;
    private LoginHash loginHash;
    private boolean needsUpdate;

    private SessionManager() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            Gson gson = new Gson();
            String hashJson = prefs.getString(PREF_LOGIN_HASH, null);
            if (hashJson != null) {
                loginHash = gson.fromJson(hashJson, LoginHash.class);
            }
            String userJson = prefs.getString(PREF_LOGIN_USER, null);
            if (userJson != null) {
                user = gson.fromJson(userJson, User.class);
            }
        }
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private static SharedPreferences getPreferences() {
        Context context = CodecheckApplication.getAppContext();
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    public synchronized Session getSession() {
        return session;
    }

    public Session getCurrentSession() {
        return getSession();
    }

    public Session getAuthState() {
        return getSession();
    }

    public synchronized Session getPreviousSession() {
        return previousSession;
    }

    /**
     * Makes the session current; the one it replaces becomes the previous session. When an update
     * was asked for, or a new session's user has unsent changes, the user and personalization are
     * read from the server again (a blocking request, so call this off the main thread then).
     */
    public void setSession(Session newSession) {
        boolean refresh;
        synchronized (this) {
            boolean changed = newSession != session;
            if (session != null && changed) {
                previousSession = session;
            }
            session = newSession;
            // Setting the current session again (the application does so on every getSession())
            // must not read over changes its user has not sent yet.
            refresh = newSession != null
                    && (needsUpdate || (changed && newSession.getUser() != null && newSession.getUser().isDirty()));
            if (refresh) {
                needsUpdate = false;
            }
        }
        if (refresh) {
            try {
                JSONObject result = new CodecheckService(newSession).getUserInfo(newSession.getAuthHeader());
                newSession.applyInfo(result);
            } catch (ServiceException e) {
                synchronized (this) {
                    needsUpdate = true;
                }
            }
        }
    }

    /** The logged-in user, else the user of the current session. */
    public synchronized User getUser() {
        if (user == null && session != null) {
            return session.getUser();
        }
        return user;
    }

    public User getCurrentUser() {
        return getUser();
    }

    public synchronized void setUser(User user) {
        this.user = user;
    }

    public synchronized LoginHash getLoginHash() {
        return loginHash;
    }

    /** Stores the login (null: none) and its user, and saves both. */
    public void setLoginHash(LoginHash loginHash) {
        synchronized (this) {
            this.loginHash = loginHash;
            this.user = loginHash == null ? null : loginHash.getUser();
        }
        save();
    }

    /** Asks for the user and personalization to be read from the server when a session is set next. */
    public synchronized void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * Logs out locally: the login and user are dropped, the current session forgets its user and
     * becomes the previous session.
     */
    public void clearSession() {
        synchronized (this) {
            if (session != null) {
                session.logout();
                previousSession = session;
            }
            session = null;
            loginHash = null;
            user = null;
        }
        save();
    }

    /** Writes the login, its user and the current session to the preferences. */
    public void save() {
        Session current;
        String hashJson;
        String userJson;
        synchronized (this) {
            Gson gson = new Gson();
            current = session;
            hashJson = loginHash == null ? null : gson.toJson(loginHash);
            userJson = user == null ? null : gson.toJson(user);
        }
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putString(PREF_LOGIN_HASH, hashJson).putString(PREF_LOGIN_USER, userJson).apply();
        }
        if (current != null) {
            current.save();
        }
    }
}
