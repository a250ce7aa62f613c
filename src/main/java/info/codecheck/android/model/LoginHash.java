package info.codecheck.android.model;

import com.google.gson.Gson;

import info.codecheck.android.model.personalization.PersonalizationConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of a login: the user's login hash, e-mail and user. Stored with Gson by
 * SessionManager.
 */
public class LoginHash {
    private String hash;
    private String email;
    private boolean anonymous;
    private User user;

    /**
     * Reads a login answer ("result" of the login calls): the user's fields, or a "user" object,
     * plus "hash" and the "token" of the session the login is bound to. The session, when given,
     * takes over the token, hash and user. Personalization settings in the answer are applied to
     * the given config. Returns null for a null answer.
     */
    public static LoginHash fromMap(Map result, PersonalizationConfig personalization, Session session) {
        if (result == null) {
            return null;
        }

        Gson gson = new Gson();
        Object userData = result.get("user") instanceof Map ? result.get("user") : result;
        User user = gson.fromJson(gson.toJsonTree(userData), User.class);

        LoginHash loginHash = new LoginHash();
        loginHash.hash = result.get("hash") == null ? null : result.get("hash").toString();
        loginHash.email = user.getEmail();
        loginHash.anonymous = user.isAnonymous();
        loginHash.user = user;

        if (personalization != null && result.get("personalization") instanceof Map) {
            Object settings = ((Map) result.get("personalization")).get("personalizationSettings");
            if (settings instanceof Map) {
                Map<String, Integer> values = new HashMap<>();
                for (Object entry : ((Map) settings).entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    if (e.getValue() instanceof Number) {
                        values.put(e.getKey().toString(), ((Number) e.getValue()).intValue());
                    }
                }
                personalization.updateSelectedValuesFromMap(values);
            }
        }

        if (session != null) {
            Object token = result.get("token");
            session.setLogin(token == null ? null : token.toString(), loginHash.hash, user);
        }
        return loginHash;
    }

    public String getEmail() {
        return email;
    }

    public User getUser() {
        return user;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }
}
