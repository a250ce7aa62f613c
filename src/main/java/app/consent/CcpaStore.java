/*
 * Declares paired getters and setters for a set of consent values, with getUspString the only
 * getter that has no setter. The empty Companion singleton is the receiver type that
 * CcpaStoreKt.create takes.
 */
package app.consent;

public interface CcpaStore {

    Companion COMPANION = Companion.INSTANCE;

    final class Companion {

        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    void setCcpaScore(double score);

    String getCountry();

    void setAppliesFlag(Boolean applies);

    void setCountry(String country);

    void setVersion(String version);

    Boolean getAppliesFlag();

    String getVersion();

    String getStatus();

    boolean isEnabled();

    String getConsentUuid();

    void setStatus(String status);

    double getCcpaScore();

    void setConsentUuid(String uuid);

    void setEnabled(boolean enabled);

    String getUspString();
}
