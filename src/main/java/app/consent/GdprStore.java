/*
 * Declares getters and setters for a set of consent values. Most come in pairs, but getVendors has
 * no setter, setGrants takes a raw Map and has no getter, and clear has no counterpart. Its
 * Companion singleton is the receiver type that GdprStoreKt.create takes.
 */
package app.consent;

import java.util.Map;

public interface GdprStore {

    Companion COMPANION = Companion.INSTANCE;

    final class Companion {

        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    void setLanguage(String language);

    String getLanguage();

    void setScore(double score);

    void setPurposes(String purposes);

    void clear();

    String getPurposes();

    Boolean getScoreFlag();

    String getRegion();

    void setRegion(String region);

    String getSubjectId();

    String getTcString();

    String getVendors();

    boolean isInScope();

    void setSubjectId(String subjectId);

    void setInScope(boolean inScope);

    void setScoreFlag(Boolean flag);

    void setTcString(String tcString);

    void setGrants(Map grants);

    double getScore();
}
