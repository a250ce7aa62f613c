/*
 * Lists login methods; toString yields each lowercase value, so concatenation and logging print
 * it.
 */
package info.codecheck.android.newlogin;

public enum LoginMethod {
    FACEBOOK("facebook"),
    GOOGLE("google"),
    EMAIL("email"),
    NONE("none");

    private final String value;

    LoginMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
