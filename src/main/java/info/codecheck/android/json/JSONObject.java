package info.codecheck.android.json;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A JSONObject is a container for key-value entries. The key is a string that
 * names the element the value contains. The types of the value supported are
 * {@link Number}, {@link Boolean}, {@link JSONObject}, {@link JSONArray} and
 * {@link String}. Storing {@code null} removes the entry.
 * <p>
 * The internal form is a {@code HashMap}. JSONObject values can be created and
 * accessed by using the typed {@code get()}-,{@code put()}- and {@code opt()}-
 * methods.
 */
public class JSONObject implements Serializable {

	/**
	 * Maps keys to values. The put methods never store null, but maps given to wrap may hold
	 * anything, including raw HashMap and ArrayList values that the typed getters wrap when read.
	 */
	private HashMap map = null;
	/**
	 * On by default, which makes get throw for an absent key instead of returning null.
	 */
	private boolean strict = true;

	/**
	 * The {@link SimpleDateFormat} used to generate the String form of a
	 * {@link Date} and to parse a String as a Date.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
			Locale.US);

	/**
	 * Creates a new, empty JSONObject.
	 */
	public JSONObject() {
		super();
		this.map = new HashMap<String, Object>();
	}

	/**
	 * Packs a HashMap into a JSONObject instance without calling validity checks
	 * on the values, nor copying the map.
	 * 
	 * @param mapParameter
	 *            of which to take ownership.
	 */
	private JSONObject(HashMap mapParameter, int dummy) {
		super();
		// Shares the caller's map. The int argument is ignored.
		this.map = mapParameter;
	}

	/**
	 * Recursively traverse the given {@link Object} and its sub-structures and
	 * write the corresponding JSON to {@code sb}.
	 * 
	 * @param value
	 *            e.g. object to render.
	 */
	static void appendValue(final StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			// quote adds the surrounding double quotes and escapes quotes, backslashes and control
			// characters.
			sb.append(org.json.JSONObject.quote((String) value));
		} else if (value instanceof JSONObject) {
			((JSONObject) value).appendTo(sb);
		} else if (value instanceof JSONArray) {
			((JSONArray) value).appendTo(sb);
		} else if (value instanceof Number) {
			// Numbers use their own toString. Integer 5 gives 5, Double 5.0 gives 5.0, and Double
			// 1e20 gives 1.0E20.
			sb.append(value.toString());
		} else if (value instanceof HashMap) {
			JSONObject.wrap((HashMap) value).appendTo(sb);
		} else if (value instanceof ArrayList) {
			JSONArray.wrap((ArrayList) value).appendTo(sb);
		} else {
			// Any value not matched above is cast to Boolean, so any other type ends in
			// ClassCastException.
			sb.append(((Boolean) value).booleanValue() ? "true" : "false");
		}
	}

	/**
	 * Recursively traverse the this object and its sub-structures and write the
	 * corresponding JSON to {@code sb}.
	 */
	private void appendTo(final StringBuilder sb) {
		sb.append('{');
		boolean first = true;
		Map.Entry e;
		// Entries come out in HashMap iteration order, not insertion order.
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			e = (Map.Entry) i.next();
			sb.append(org.json.JSONObject.quote((String) e.getKey()));
			sb.append(':');
			appendValue(sb, e.getValue());
		}
		sb.append('}');
	}

	/**
	 * Returns a date from an ISO formatted date+time {@link String}.
	 *
	 * @param isoDateTime
	 *            {@code String} containing iso formatted date.
	 * @returns {@link Date} created from iso date, {@code null} on failure
	 */
	public static Date parseIsoDateTime(String isoDateTime) {
		// Null input and text that does not match both give null, so callers cannot tell them
		// apart.
		if (isoDateTime == null) {
			return null;
		}
		try {
			// The pattern needs a space between date and time and three millisecond digits. It has
			// no zone, so the default time zone applies. DateFormat.parse may accept a matching
			// prefix and ignore the rest.
			synchronized (dateFormat) {
				return dateFormat.parse(isoDateTime);
			}
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Validates whether an objectParameter is a valid JSON-type. Throws a
	 * {@link JSONException} if not.
	 * 
	 * @param toCheck
	 *            object to check
	 * @throws JSONException
	 *             if the object is not usable in JSON.
	 */
	public static void testValidity(final Object toCheck) {
		// Null passes, and put(String, Object) turns it into a removal.
		if (toCheck == null) {
			return;
		}
		if (toCheck instanceof Number) {
			// Only Double and Float can be NaN or infinite. Other Number types such as Integer,
			// Long or BigDecimal pass without a check.
			if (toCheck instanceof Double) {
				final Double d = (Double) toCheck;
				if (d.isInfinite() || d.isNaN()) {
					throw new JSONException("JSON does not allow non-finite numbers");
				}
			} else if (toCheck instanceof Float) {
				final Float f = (Float) toCheck;
				if (f.isInfinite() || f.isNaN()) {
					throw new JSONException("JSON does not allow non-finite numbers.");
				}
			}
		} else {
			// Raw HashMap and ArrayList fail here, so they get in only through wrap.
			if (!((toCheck instanceof String) || (toCheck instanceof JSONObject)
					|| (toCheck instanceof JSONArray) || (toCheck instanceof Boolean))) {
				throw new JSONException("Invalid type for JSON: " + toCheck.getClass().getName());
			}
		}
	}

	/**
	 * Packs a HashMap into a JSONObject instance without calling validity checks
	 * on the values, nor copying the map.
	 * 
	 * @param mapParameter
	 *            HashMap of which to take ownership.
	 */
	public static JSONObject wrap(HashMap<String, Object> mapParameter) {
		// The map is shared, so later changes to it show through this object and the reverse.
		return new JSONObject(mapParameter, 1);
	}

	HashMap getMap() {
		// Returns the live backing map, not a copy.
		return map;
	}

	/**
	 * Returns the Object value at {@code key}. If no value for {@code key} can
	 * be found or the value is {@code null} and strict mode is on, an exception
	 * is thrown.
	 * 
	 * @param key
	 *            {@link String} to be resolved.
	 * @returns value of {@code key} or {@code null}.
	 * @throws JSONException
	 *             if no value for {@code key} or the value is {@code null}.
	 */
	public Object get(String key) {
		Object o = opt(key);
		// An absent key and one mapped to null look the same here. With strict off, both return
		// null.
		if (o == null && strict) {
			throw new JSONException("JSONObject[" + key + "] not found.");
		}
		return o;
	}

	/**
	 * Returns the {@code boolean} value at {@code key}.
	 *
	 * @throws JSONException
	 *             if value is missing.
	 */
	public boolean getBoolean(String key) {
		// As in all typed getters, a missing key with strict off yields null, and unboxing it
		// throws NullPointerException. A value of another type throws ClassCastException.
		return ((Boolean) get(key)).booleanValue();
	}

	/**
	 * Returns the {@code double} value at {@code key}.
	 *
	 * @param key
	 *            {@code String} holding key for value of type {@code double}.
	 * @throws JSONException
	 *             if no value is associated with {@code key}.
	 * @throws ClassCastException
	 *             if value associated with {@code key} is not a number.
	 */
	public double getDouble(String key) {
		return ((Number) get(key)).doubleValue();
	}

	/**
	 * Returns the {@code float} value at {@code key}.
	 *
	 * @param key
	 *            {@code String} holding key for value of type {@code float}.
	 * @throws JSONException
	 *             if no value is associated with {@code key}.
	 * @throws ClassCastException
	 *             if value associated with {@code key} is not a number.
	 */
	public float getFloat(String key) {
		return ((Number) get(key)).floatValue();
	}

	/**
	 * Returns the {@code int} value at {@code key}.
	 *
	 * @param key
	 *            {@code String} holding key for value {@code int}.
	 * @throws JSONException
	 *             if no value is associated with {@code key}.
	 * @throws ClassCastException
	 *             if value associated with {@code key} is not a number.
	 */
	public int getInt(String key) {
		// Narrows any Number, so a Double 3.9 gives 3.
		return ((Number) get(key)).intValue();
	}

	/**
	 * Returns an ISO date from the value at {@code key}.
	 * 
	 * @param key
	 *            {@code String} holding key for value {@code Date}.
	 * @return the parsed date or {@code null} if the value is not an ISO date.
	 * @throws JSONException
	 *             if no value is associated with {@code key}.
	 */
	public Date getIsoDateTime(String key) {
		// Unparseable text returns null. A missing key still throws in strict mode, and a
		// non-string value throws ClassCastException.
		return parseIsoDateTime(getString(key));
	}

	/**
	 * Returns the JSONArray value at {@code key}.
	 * 
	 * @param key
	 *            {@code String} holding key for value of type {@code JSONArray}.
	 * 
	 * @throws JSONException
	 *             if no value is associated with {@code key}.
	 * @throws ClassCastException
	 *             if value associated with {@code key} is not a
	 *             {@code JSONArray}.
	 */
	public JSONArray getJSONArray(String key) {
		Object o = get(key);
		// A raw ArrayList is wrapped without copying, so changes to the result write into this
		// object's data.
		if (o instanceof ArrayList) {
			return JSONArray.wrap((ArrayList) o);
		} else {
			return (JSONArray) o;
		}
	}

	/**
	 * Returns the JSONObject value at {@code key}.
	 * 
	 * @param key
	 *            {@code String} holding key for value of type {@code JSONObject}.
	 * 
	 * @throws JSONException
	 *             if no value is associated with {@code key}.
	 * @throws ClassCastException
	 *             if value associated with {@code key} is not a JSONObject.
	 */
	public JSONObject getJSONObject(String key) {
		Object o = get(key);
		// A raw HashMap is wrapped without copying, and each call makes a new wrapper over the
		// same map.
		if (o instanceof HashMap) {
			return JSONObject.wrap((HashMap) o);
		} else {
			return (JSONObject) o;
		}
	}

	/**
	 * Returns the set of keys in the map.
	 * 
	 * @return a set of defined keys in the map.
	 */
	public Set<String> getKeys() {
		// A HashMap key set is a live view, so removing a key from it removes the entry here.
		return map.keySet();
	}

	/**
	 * Returns the {@code long} value at {@code key}.
	 *
	 * @param key
	 *            {@code String} holding key for value of type {@code long}.
	 * @throws JSONException
	 *             if no value is associated with {@code key}.
	 * @throws ClassCastException
	 *             if value associated with {@code key} is not a number.
	 */
	public long getLong(String key) {
		return ((Number) get(key)).longValue();
	}

	/**
	 * Returns the {@code String} value at {@code key}.
	 *
	 * @param key
	 *            {@code String} holding key for value of type {@code String}.
	 * @throws JSONException
	 *             if no value is associated with {@code key}.
	 * @throws ClassCastException
	 *             if value associated with {@code key} is not a {@code String}.
	 */
	public String getString(String key) {
		return (String) get(key);
	}

	/**
	 * Tells whether this object has a mapping for the specified {@code key}.
	 * 
	 * @param key
	 *            {@code String} to check for mapping.
	 * @return {@code true} if this object has a mapping for {@code key},
	 *         {@code false} otherwise.
	 */
	public boolean hasKey(final String key) {
		return map.containsKey(key);
	}

	/**
	 * Tells whether strict mode is enabled.
	 * 
	 * @return {@code true} if {@link #get(String)} throws a
	 *         {@link JSONException} for missing values, {@code false} if it
	 *         returns {@code null}.
	 */
	public boolean isStrikt() {
		return this.strict;
	}

	/**
	 * Returns the number of mappings contained in this map.
	 * 
	 * @return the sum of items in this map.
	 */
	public int length() {
		return map.size();
	}

	/**
	 * Returns all the keys of this JSONObject in an JSONArray.
	 * 
	 * @return all keys found in the JSONObject, an empty array if there are none.
	 */
	public JSONArray names() {
		// Copies the keys into a new array. Their order follows the HashMap and is unspecified.
		return new JSONArray(map.keySet().toArray());
	}

	/**
	 * Returns the object value at {@code key} or {@code null}.
	 * 
	 * @param key
	 *            {@code String}.
	 * @return object or {@code null}.
	 */
	public Object opt(String key) {
		return map.get(key);
	}

	/**
	 * Returns the {@code boolean} value at {@code key} or {@code defaultValue}.
	 * 
	 * @param key
	 *            {@code String} to look for.
	 * @param defaultValue
	 *            {@code boolean} default value.
	 * @return value of {@code key} or {@code defaultValue}.
	 */
	public boolean optBoolean(String key, boolean defaultValue) {
		Object o = opt(key);
		// As in every opt method here, the default covers only an absent or null value. A value of
		// another type throws ClassCastException, whereas JSONArray's opt methods return the
		// default.
		if (o == null) {
			return defaultValue;
		} else {
			return ((Boolean) o).booleanValue();
		}
	}

	/**
	 * Returns the {@code double} value associated with {@code key} or
	 * {@code defaultValue} if no associated value exists.
	 * 
	 * @param key
	 *            {@code String}
	 * @param defaultValue
	 *            {@code double} value to return if key is missing.
	 * @return {@code double} associated with {@code key}.
	 */
	public double optDouble(String key, double defaultValue) {
		Object o = opt(key);
		if (o == null) {
			return defaultValue;
		} else {
			return ((Number) o).doubleValue();
		}
	}

	/**
	 * Returns the {@code float} value associated with {@code key} or
	 * {@code defaultValue} if the value is absent.
	 * 
	 * @param key
	 *            {@code String}
	 * @param defaultValue
	 *            {@code float}
	 * @return {@code float} associated with {@code key}.
	 */
	public float optFloat(String key, float defaultValue) {
		Object o = opt(key);
		if (o == null) {
			return defaultValue;
		} else {
			return ((Number) o).floatValue();
		}
	}

	/**
	 * Returns the {@code int} value associated with {@code key} or
	 * {@code defaultValue}.
	 * 
	 * @param key
	 *            {@code String} key.
	 * @param defaultValue
	 *            {@code int}
	 * @return {@code int} associated with {@code key}.
	 */
	public int optInt(String key, int defaultValue) {
		Object o = opt(key);
		if (o == null) {
			return defaultValue;
		} else {
			return ((Number) o).intValue();
		}
	}

	/**
	 * Returns a {@code Date} value associated with {@code key} or
	 * {@code defaultValue} if no associated value exists.
	 *
	 * @param key
	 *            {@code String}
	 * @param defaultValue
	 *            {@code Date}
	 * @return {@code Date} associated with {@code key}.
	 */
	public Date optIsoDateTime(String key, Date defaultValue) {
		// A missing key or text that does not parse gives defaultValue. A non-string value throws
		// ClassCastException in optString.
		Date result = parseIsoDateTime(optString(key, null));
		if (result == null) {
			return defaultValue;
		}
		return result;
	}

	/**
	 * Returns the {@code JSONArray} value at {@code key} or {@code defaultValue}.
	 * 
	 * @param key
	 *            {@code String}
	 * @param defaultValue
	 *            {@code JSONArray}
	 * @return {@code JSONArray} associated with {@code key}.
	 */
	public JSONArray optJSONArray(String key, JSONArray defaultValue) {
		Object o = opt(key);
		if (o == null) {
			return defaultValue;
		}
		if (o instanceof ArrayList) {
			return JSONArray.wrap((ArrayList) o);
		} else {
			return (JSONArray) o;
		}
	}

	/**
	 * Returns the {@code JSONObject} value at {@code key} or {@code defaultValue}.
	 * 
	 * @param key
	 *            {@code String}
	 * @param defaultValue
	 *            {@code JSONObject}
	 * @return {@code JSONObject} associated with {@code key}.
	 */
	public JSONObject optJSONObject(String key, JSONObject defaultValue) {
		Object o = opt(key);
		if (o == null) {
			return defaultValue;
		}
		if (o instanceof HashMap) {
			return JSONObject.wrap((HashMap) o);
		} else {
			return (JSONObject) o;
		}
	}

	/**
	 * Returns the {@code long} value associated with {@code key} or
	 * {@code defaultValue}.
	 * 
	 * @param key
	 *            {@code String}
	 * @param defaultValue
	 *            {@code long}
	 * @return {@code long} associated with {@code key}.
	 */
	public long optLong(String key, long defaultValue) {
		Object o = opt(key);
		if (o == null) {
			return defaultValue;
		} else {
			return ((Number) o).longValue();
		}
	}

	/**
	 * Returns the {@code String} value associated with {@code key} or
	 * {@code defaultValue}.
	 * 
	 * @param key
	 *            {@code String}
	 * @param defaultValue
	 *            {@code String}
	 * @return {@code String} associated with {@code key}.
	 */
	public String optString(String key, String defaultValue) {
		Object o = opt(key);
		if (o == null) {
			return defaultValue;
		} else {
			return (String) o;
		}
	}

	/**
	 * Writes a value at the specified key or removes it if the {@code value ==
	 * null}.
	 */
	private void storeValue(String key, Object value) {
		// Checked first, so a null key neither stores nor removes anything.
		if (key == null) {
			throw new JSONException("Key may not be null.");
		}
		if (value != null) {
			map.put(key, value);
		} else {
			// Storing null deletes the key, so hasKey returns false afterwards.
			remove(key);
		}
	}

	/**
	 * Writes a boolean value into a JSONObject map at the given key.
	 * 
	 * @return this object for call chaining.
	 */
	public JSONObject put(String key, boolean value) {
		storeValue(key, Boolean.valueOf(value));
		return this;
	}

	/**
	 * Writes a float value into a JSONObject map at the given key.
	 * 
	 * @return this object for call chaining.
	 */
	public JSONObject put(String key, float value) {
		put(key, (Object) Float.valueOf(value));
		return this;
	}

	/**
	 * Writes a double value into a JSONObject map at the given key.
	 * 
	 * @return this object for call chaining.
	 */
	public JSONObject put(String key, double value) {
		put(key, (Object) Double.valueOf(value));
		return this;
	}

	/**
	 * Writes a int value into a JSONObject map at the given key.
	 * 
	 * @return this object for call chaining.
	 */
	public JSONObject put(String key, int value) {
		storeValue(key, Integer.valueOf(value));
		return this;
	}

	/**
	 * Writes a long value into a JSONObject map at the given key.
	 * 
	 * @return this object for call chaining.
	 */
	public JSONObject put(String key, long value) {
		storeValue(key, Long.valueOf(value));
		return this;
	}

	/**
	 * Writes an object {@code value} at the given {@code key} in the map.
	 *
	 * @param key
	 *            of a the entry.
	 * @param value
	 *            object to store, or {@code null} to remove the entry.
	 * @return this object for call chaining.
	 */
	public JSONObject put(String key, Object value) {
		// Null skips the check, and storeValue then removes the entry.
		if (value != null) {
			testValidity(value);
		}
		storeValue(key, value);
		return this;
	}

	/**
	 * Writes an ISO date as JSON value at the given {@code key}.
	 *
	 * @param key
	 *            {@code String} for which to write the timestamp.
	 * @param value
	 *            {@link Date} to write.
	 * @return this object for call chaining.
	 */
	public JSONObject putIsoDateTime(String key, Date value) {
		// Stored as a plain String in the dateFormat pattern. getString reads it back as text, and
		// getIsoDateTime reads it back as a Date.
		final String formatted;
		synchronized (dateFormat) {
			formatted = dateFormat.format(value);
		}
		storeValue(key, formatted);
		return this;
	}

	/**
	 * Removes an entry with the given {@code key}.
	 *
	 * @return this object for call chaining.
	 */
	public JSONObject remove(final String key) {
		map.remove(key);
		return this;
	}

	/**
	 * Toggles strict mode.
	 * 
	 * @param onOff
	 *            if {@code true}, {@link #get(String)} throws for missing values,
	 *            if {@code false} it returns {@code null}.
	 */
	public void setStrikt(final boolean onOff) {
		// Affects only get and the typed getters built on it. The opt methods ignore it.
		this.strict = onOff;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		appendTo(sb);
		return sb.toString();
	}

}
