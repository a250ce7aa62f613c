/*
 * Persists the CCPA consent values, one key each, and builds the IAB US privacy string from the
 * applies flag and the stored status. Every write goes through apply, so reads in the same process
 * see the new value at once while the disk write happens in the background.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The CCPA state, kept in the app's default SharedPreferences under "ccpa_" keys. The score is
 * stored as its raw long bits; a missing applies flag reads as null.
 */
public class CcpaStoreImpl implements CcpaStore {
    private final SharedPreferences prefs;

    public CcpaStoreImpl(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String get(String key) { return prefs.getString("ccpa_" + key, null); }

    /**
     * A null value removes the key, so the matching getter reads null again.
     */
    private void put(String key, String value) { prefs.edit().putString("ccpa_" + key, value).apply(); }

    @Override public void setCcpaScore(double score) { prefs.edit().putLong("ccpa_score", Double.doubleToRawLongBits(score)).apply(); }
    /**
     * A score that was never set reads as bits 0, which is 0.0.
     */
    @Override public double getCcpaScore() { return Double.longBitsToDouble(prefs.getLong("ccpa_score", 0)); }
    @Override public String getCountry() { return get("country"); }
    @Override public void setCountry(String country) { put("country", country); }
    @Override public void setVersion(String version) { put("version", version); }
    @Override public String getVersion() { return get("version"); }
    @Override public String getStatus() { return get("status"); }
    @Override public void setStatus(String status) { put("status", status); }
    @Override public boolean isEnabled() { return prefs.getBoolean("ccpa_enabled", false); }
    @Override public void setEnabled(boolean enabled) { prefs.edit().putBoolean("ccpa_enabled", enabled).apply(); }
    @Override public String getConsentUuid() { return get("consent_uuid"); }
    @Override public void setConsentUuid(String uuid) { put("consent_uuid", uuid); }
    /**
     * contains is checked first because getBoolean alone can't tell a stored false from a missing
     * value.
     */
    @Override public Boolean getAppliesFlag() { return prefs.contains("ccpa_applies") ? prefs.getBoolean("ccpa_applies", false) : null; }

    @Override
    public void setAppliesFlag(Boolean applies) {
        if (applies == null) prefs.edit().remove("ccpa_applies").apply();
        else prefs.edit().putBoolean("ccpa_applies", applies).apply();
    }

    /** The IAB US privacy string: version 1, then whether notice was given, opted out and the law applies. */
    @Override
    public String getUspString() {
        Boolean applies = getAppliesFlag();
        // A missing or false applies flag gives "1---". With applies true, status "rejectedAll" or
        // "rejectedSome" gives "1YYN", and any other status, null included, gives "1YNN".
        if (applies == null || !applies) return "1---";
        return "1Y" + ("rejectedAll".equals(getStatus()) || "rejectedSome".equals(getStatus()) ? "Y" : "N") + "N";
    }
}
