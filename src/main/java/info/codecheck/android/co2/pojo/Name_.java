/*
 * Holds a language and value string pair that Gson fills from the JSON keys language and value;
 * Expose keeps both fields in play when Gson is set to skip unannotated fields.
 */
package info.codecheck.android.co2.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class Name_ {

    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("value")
    private String value;


    public final String getLanguage() {
        return this.language;
    }


    public final String getValue() {
        return this.value;
    }


    public final void setLanguage(String language) {
        this.language = language;
    }


    public final void setValue(String value) {
        this.value = value;
    }
}
