package info.codecheck.android.model;

/**
 * A survey the server offers the user: the address of its web page.
 */
public class Survey {
    private final String url;

    public Survey(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
