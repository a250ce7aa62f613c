package info.codecheck.android.json;

/**
 * A JSONException is thrown by JSONObject and JSONArray when a problem occurs
 * that you can not recover from.
 * 
 */
public class JSONException extends RuntimeException {

	/**
	 * Instantiate new JSONException.
	 * 
	 * @param message
	 *            the detailed message
	 */
	public JSONException(String message) {
		// Unchecked, so callers of the put and get methods need not declare it.
		super(message);
	}

	/**
	 * Instantiate new JSONException.
	 * 
	 * @param cause
	 *            describing the problem.
	 */
	public JSONException(Throwable cause) {
		super(cause);
	}
}
