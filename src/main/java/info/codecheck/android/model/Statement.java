/*
 * A serializable data holder for one statement with yes and no vote counts; fill copies matching
 * keys from a JSON object and falls back to a default for any missing key.
 */
package info.codecheck.android.model;

import info.codecheck.android.json.JSONObject;

import java.io.Serializable;

public class Statement implements Serializable {

	private static final long serialVersionUID = 3171231623914343137L;
	public int id = 0;
    public int productId = 0;
    public int brandId = 0;
    public boolean isAdvantage = true;
    public String text = "";
    public int yesCount = 0;
    public int noCount = 0;
    public boolean mayDelete = false;
    public int dir = 0;

    public void fill(JSONObject json) {
        this.id = json.optInt("id", 0);
        this.productId = json.optInt("productId", 0);
        this.brandId = json.optInt("brandId", 0);
        this.text = json.optString("text", "");
        // A missing "isPro" key yields false, not the field's initial true, so fill can flip that
        // default.
        this.isAdvantage = json.optBoolean("isPro", false);
        this.yesCount = json.optInt("yesCount", 0);
        this.noCount = json.optInt("noCount", 0);
        this.mayDelete = json.optBoolean("mayDelete", false);
        this.dir = json.optInt("dir", 0);
    }
}
