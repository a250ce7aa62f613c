package info.codecheck.android.model;

/**
 * The user of a session or a login, as the server sends it ("user" object). Read and stored with
 * Gson, so the field names are the JSON keys.
 */
public class User {
    private String email;
    private String name;
    private boolean anonymous;
    private boolean premium;
    private boolean personalized;
    private Integer gender;
    private Integer birthYear;
    private String profileType;
    private boolean profileSelected;
    /** Set while local profile changes wait for the server. */
    private transient boolean dirty;

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public Integer getGender() {
        return gender;
    }

    public Integer getBirthYear() {
        return birthYear;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public void setProfileSelected(boolean profileSelected) {
        this.profileSelected = profileSelected;
    }
}
