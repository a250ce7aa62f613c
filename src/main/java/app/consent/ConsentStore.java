/*
 * Merges the GdprStore and CcpaStore contracts into one type and adds paired getters and setters
 * for six consent strings, plus a read-only getPreferences that returns SharedPreferences. Its
 * Companion singleton is the receiver type that ConsentStoreKt.create takes.
 */
package app.consent;

import android.content.SharedPreferences;

public interface ConsentStore extends GdprStore, CcpaStore {

    Companion COMPANION = Companion.INSTANCE;

    final class Companion {

        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    void setConsentString(String value);

    SharedPreferences getPreferences();

    void setGdprString(String value);

    void setPrivacyString(String value);

    void setPurposeString(String value);

    String getConsentString();

    String getGdprString();

    String getPrivacyString();

    String getPurposeString();

    String getSectionString();

    String getStoredString();

    void setSectionString(String value);

    void setStoredString(String value);
}
