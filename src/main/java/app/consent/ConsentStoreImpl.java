/*
 * Puts three stores behind the one ConsentStore interface. The general consent strings live here
 * under "consent_" keys, and every GDPR and CCPA accessor is passed unchanged to the GdprStore and
 * CcpaStore given to the constructor. With GdprStoreImpl and CcpaStoreImpl, all three read the
 * same default SharedPreferences and are told apart only by key prefix. Writes use apply, so reads
 * see them at once and they reach disk later.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * The consent state: the GDPR and CCPA parts go to their stores, the general consent strings to
 * the app's default SharedPreferences under "consent_" keys.
 */
public class ConsentStoreImpl implements ConsentStore {
    /**
     * Exposed through getPreferences, so callers can read the raw keys of all prefixes in this
     * file directly.
     */
    private final SharedPreferences prefs;
    private final GdprStore gdpr;
    private final CcpaStore ccpa;

    public ConsentStoreImpl(Context context, GdprStore gdpr, CcpaStore ccpa) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.gdpr = gdpr;
        this.ccpa = ccpa;
    }

    private String get(String key) { return prefs.getString("consent_" + key, null); }

    /**
     * Keys become "consent_" plus the name, so setGdprString writes "consent_gdpr".
     * GdprStoreImpl.clear leaves that key alone because it does not start with "gdpr_". A null
     * value removes the key.
     */
    private void put(String key, String value) { prefs.edit().putString("consent_" + key, value).apply(); }

    @Override public SharedPreferences getPreferences() { return prefs; }
    @Override public void setConsentString(String value) { put("consent", value); }
    @Override public String getConsentString() { return get("consent"); }
    @Override public void setGdprString(String value) { put("gdpr", value); }
    @Override public String getGdprString() { return get("gdpr"); }
    @Override public void setPrivacyString(String value) { put("privacy", value); }
    @Override public String getPrivacyString() { return get("privacy"); }
    @Override public void setPurposeString(String value) { put("purpose", value); }
    @Override public String getPurposeString() { return get("purpose"); }
    @Override public void setSectionString(String value) { put("section", value); }
    @Override public String getSectionString() { return get("section"); }
    @Override public void setStoredString(String value) { put("stored", value); }
    @Override public String getStoredString() { return get("stored"); }

    @Override public void setLanguage(String language) { gdpr.setLanguage(language); }
    @Override public String getLanguage() { return gdpr.getLanguage(); }
    @Override public void setScore(double score) { gdpr.setScore(score); }
    @Override public double getScore() { return gdpr.getScore(); }
    @Override public void setPurposes(String purposes) { gdpr.setPurposes(purposes); }
    @Override public String getPurposes() { return gdpr.getPurposes(); }
    /**
     * Only the GDPR store is cleared; the "consent_" strings and the CCPA values stay as they are.
     */
    @Override public void clear() { gdpr.clear(); }
    @Override public Boolean getScoreFlag() { return gdpr.getScoreFlag(); }
    @Override public void setScoreFlag(Boolean flag) { gdpr.setScoreFlag(flag); }
    @Override public String getRegion() { return gdpr.getRegion(); }
    @Override public void setRegion(String region) { gdpr.setRegion(region); }
    @Override public String getSubjectId() { return gdpr.getSubjectId(); }
    @Override public void setSubjectId(String subjectId) { gdpr.setSubjectId(subjectId); }
    @Override public String getTcString() { return gdpr.getTcString(); }
    @Override public void setTcString(String tcString) { gdpr.setTcString(tcString); }
    /**
     * getVendors has no setter here; its value comes from setGrants, which the GDPR store keeps as
     * JSON.
     */
    @Override public String getVendors() { return gdpr.getVendors(); }
    @Override public boolean isInScope() { return gdpr.isInScope(); }
    @Override public void setInScope(boolean inScope) { gdpr.setInScope(inScope); }
    @Override public void setGrants(Map grants) { gdpr.setGrants(grants); }

    /**
     * The CCPA block mirrors the GDPR one: each method is a single call on ccpa. Defaults such as
     * a score of 0.0 or a null applies flag are whatever that store returns.
     */
    @Override public void setCcpaScore(double score) { ccpa.setCcpaScore(score); }
    @Override public double getCcpaScore() { return ccpa.getCcpaScore(); }
    @Override public String getCountry() { return ccpa.getCountry(); }
    @Override public void setCountry(String country) { ccpa.setCountry(country); }
    @Override public void setAppliesFlag(Boolean applies) { ccpa.setAppliesFlag(applies); }
    @Override public Boolean getAppliesFlag() { return ccpa.getAppliesFlag(); }
    @Override public void setVersion(String version) { ccpa.setVersion(version); }
    @Override public String getVersion() { return ccpa.getVersion(); }
    @Override public String getStatus() { return ccpa.getStatus(); }
    @Override public void setStatus(String status) { ccpa.setStatus(status); }
    @Override public boolean isEnabled() { return ccpa.isEnabled(); }
    @Override public void setEnabled(boolean enabled) { ccpa.setEnabled(enabled); }
    @Override public String getConsentUuid() { return ccpa.getConsentUuid(); }
    @Override public void setConsentUuid(String uuid) { ccpa.setConsentUuid(uuid); }
    /**
     * The CCPA store builds the US privacy string from its applies flag and status, not from the
     * consent strings kept here.
     */
    @Override public String getUspString() { return ccpa.getUspString(); }
}
