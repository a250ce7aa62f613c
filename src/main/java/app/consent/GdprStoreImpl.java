/*
 * Persists the GDPR consent values under "gdpr_" keys in the default SharedPreferences, one key
 * per value. Strings go through the private get and put helpers, while the score, score flag and
 * in-scope flag use typed keys. setGrants stores its map as JSON text under the vendors key, and a
 * null map removes it. clear drops every key with the prefix in one edit.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * The GDPR state, kept in the app's default SharedPreferences under "gdpr_" keys. The score is
 * stored as its raw long bits; a missing score flag reads as null.
 */
public class GdprStoreImpl implements GdprStore {
    private final SharedPreferences prefs;

    public GdprStoreImpl(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String get(String key) { return prefs.getString("gdpr_" + key, null); }

    /**
     * A null value removes the key, so a later get returns null.
     */
    private void put(String key, String value) { prefs.edit().putString("gdpr_" + key, value).apply(); }

    @Override public void setLanguage(String language) { put("language", language); }
    @Override public String getLanguage() { return get("language"); }
    @Override public void setScore(double score) { prefs.edit().putLong("gdpr_score", Double.doubleToRawLongBits(score)).apply(); }
    /**
     * A score that was never written reads as bits 0, which is 0.0.
     */
    @Override public double getScore() { return Double.longBitsToDouble(prefs.getLong("gdpr_score", 0)); }
    @Override public void setPurposes(String purposes) { put("purposes", purposes); }
    @Override public String getPurposes() { return get("purposes"); }
    /**
     * contains comes first because getBoolean cannot tell a stored false from a missing key.
     */
    @Override public Boolean getScoreFlag() { return prefs.contains("gdpr_score_flag") ? prefs.getBoolean("gdpr_score_flag", false) : null; }
    @Override public String getRegion() { return get("region"); }
    @Override public void setRegion(String region) { put("region", region); }
    @Override public String getSubjectId() { return get("subject_id"); }
    @Override public void setSubjectId(String subjectId) { put("subject_id", subjectId); }
    @Override public String getTcString() { return get("tc_string"); }
    @Override public void setTcString(String tcString) { put("tc_string", tcString); }
    @Override public String getVendors() { return get("vendors"); }
    /**
     * Reads false until setInScope has been called.
     */
    @Override public boolean isInScope() { return prefs.getBoolean("gdpr_in_scope", false); }
    @Override public void setInScope(boolean inScope) { prefs.edit().putBoolean("gdpr_in_scope", inScope).apply(); }

    @Override
    public void setScoreFlag(Boolean flag) {
        if (flag == null) prefs.edit().remove("gdpr_score_flag").apply();
        else prefs.edit().putBoolean("gdpr_score_flag", flag).apply();
    }

    /** The grants per vendor, kept as JSON and read back by getVendors. */
    @Override public void setGrants(Map grants) { put("vendors", grants == null ? null : new JSONObject(grants).toString()); }

    /** Removes every GDPR value. */
    @Override
    public void clear() {
        SharedPreferences.Editor edit = prefs.edit();
        // Keys are collected from getAll and removed through one editor, so a single apply drops
        // them together. "consent_" and "ccpa_" keys in the same file stay.
        for (String key : prefs.getAll().keySet()) if (key.startsWith("gdpr_")) edit.remove(key);
        edit.apply();
    }
}
