/*
 * Lists personalization profile kinds, each mapped to a lowercase string exposed by getType, not
 * toString.
 */
package info.codecheck.android.model.personalization;

public enum PersProfileType {

    GENERAL("general"),
    BEAUTY("beauty"),
    FIT("fit"),
    GREEN("green");

    private final String type;

    PersProfileType(String type) {
        this.type = type;
    }

    public final String getType() {
        return type;
    }
}
