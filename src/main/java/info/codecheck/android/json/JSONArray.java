package info.codecheck.android.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A JSONArray is an ordered sequence of elements. Its external text form is a
 * string wrapped in square brackets with commas separating the elements.
 * <p>
 * The internal form is an {@link ArrayList} having get and opt methods for
 * accessing the elements by index. There are also put methods for writing
 * elements by index.
 * <p>
 * The generic {@code get()} method returns an object which you can cast or
 * query for type. There are also typed
 * {@code get}-&nbsp;and&nbsp;{@code opt}-methods that cast the values for you.
 */
@SuppressWarnings("unchecked")
public class JSONArray implements Iterable<Object>, Serializable {

	/**
	 * Holds the elements in order. Besides JSON value types it may hold raw HashMap elements,
	 * which getJSONObject wraps when read.
	 */
	private ArrayList list = null;

	/** Creates a new, empty JSONArray. */
	public JSONArray() {
		super();
		this.list = new ArrayList<Object>();
	}

	/**
	 * Packs an {@link ArrayList} into an JSONArray instance without calling
	 * validity checks on the values, nor copying the list.
	 * 
	 * @param listParameter
	 *            of which to take ownership.
	 */
	private JSONArray(ArrayList listParameter, int dummy) {
		super();
		// Keeps the caller's list itself, so later changes through either reference are seen by
		// both. The unused int only keeps this apart from the copying Collection constructor.
		this.list = listParameter;
	}

	/* append methods */

	/**
	 * Appends an {@code int} to the end of this array.
	 * 
	 * @return this array for call chaining.
	 */
	public JSONArray append(int value) {
		// The primitive overloads box the value and skip testValidity. Only append(Object) checks
		// its argument.
		list.add(value);
		return this;
	}

	/**
	 * Appends a {@code long} to the end of this array.
	 * 
	 * @return this array for call chaining.
	 */
	public JSONArray append(long value) {
		list.add(value);
		return this;
	}

	/**
	 * Appends a {@code float} to the end of this array.
	 * 
	 * @return this array for call chaining.
	 */
	public JSONArray append(float value) {
		list.add(value);
		return this;
	}

	/**
	 * Appends a {@code double} to the end of this array.
	 * 
	 * @return this array for call chaining.
	 */
	public JSONArray append(double value) {
		list.add(value);
		return this;
	}

	/**
	 * Appends a {@code boolean} to the end of this array.
	 * 
	 * @return this array for call chaining.
	 */
	public JSONArray append(boolean value) {
		list.add(value);
		return this;
	}

	/**
	 * Appends an object or {@code null} to the end of this array.
	 * 
	 * @param value
	 *            object or {@code null} to add to the end of this array.
	 * @return this array for call chaining.
	 */
	public JSONArray append(Object value) {
		// The check runs before the list changes, so a rejected value leaves the array as it was.
		JSONObject.testValidity(value);
		list.add(value);
		return this;
	}

	/**
	 * Construct a {@code JSONArray} from a {@link Collection} of the same
	 * element type as this object extends.
	 * 
	 * @param collection
	 *            a {@code Collection} of any kind.
	 */
	public JSONArray(Collection<Object> collection) {
		super();
		// Copies the elements as they are. No testValidity is run on them.
		this.list = new ArrayList<>(collection);
	}

	/**
	 * Construct a {@code JSONArray} from an array of objects.
	 * 
	 * @param values
	 *            array of objects.
	 */
	public JSONArray(Object[] values) {
		super();
		// Presizes to the array length so adding does not regrow the list. The values are not
		// checked.
		this.list = new ArrayList<>(values.length);
		Collections.addAll(this.list, values);
	}

	/**
	 * Recursively traverse the this array and its sub-structures and write the
	 * corresponding JSON to {@code sb}.
	 */
	void appendTo(final StringBuilder sb) {
		// The output has no whitespace, and an empty array renders as []. Example: elements 1, "a"
		// and null give [1,"a",null].
		sb.append('[');
		boolean first = true;
		for (Object o : list) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			JSONObject.appendValue(sb, o);
		}
		sb.append(']');
	}

	/**
	 * Returns the object stored at {@code index} in this JSONArray.
	 */
	public Object get(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0..length()-1. There is no strict
		// mode here, unlike JSONObject.get.
		return list.get(index);
	}

	/**
	 * Returns the {@code boolean} value at {@code index}.
	 * 
	 * @throws IndexOutOfBoundsException
	 */
	public boolean getBoolean(int index) {
		return ((Boolean) list.get(index)).booleanValue();
	}

	/**
	 * Returns the {@code double} value at {@code index} or throws an exception
	 * if the value is not a number.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range.
	 */
	public double getDouble(int index) {
		return ((Number) list.get(index)).doubleValue();
	}

	/**
	 * Returns the {@code float} value at {@code index} or throws an exception if
	 * the value is not a number.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range.
	 */
	public float getFloat(int index) {
		return ((Number) list.get(index)).floatValue();
	}

	/**
	 * Returns the {@code int} value at {@code index} or throws an exception if
	 * the value is not a number.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range.
	 */
	public int getInt(int index) {
		// Any Number is narrowed: a Double 3.9 gives 3, and a Long above Integer.MAX_VALUE keeps
		// only its low 32 bits. A non-number throws ClassCastException, and a null element throws
		// NullPointerException.
		return ((Number) list.get(index)).intValue();
	}

	/**
	 * Returns the JSONArray value at {@code index} or throws an exception if the
	 * element is not an JSONArray.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range.
	 */
	public JSONArray getJSONArray(int index) {
		return (JSONArray) list.get(index);
	}

	/**
	 * Returns the JSONObject value at {@code index} or raises an exception if
	 * the element is not a JSONObject.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range.
	 */
	public JSONObject getJSONObject(int index) {
		Object item = list.get(index);
		// A raw HashMap is wrapped without copying, so puts on the result change the map stored in
		// this array. Each call makes a new wrapper.
		if (item instanceof HashMap) {
			return JSONObject.wrap((HashMap) item);
		} else {
			return (JSONObject) item;
		}
	}

	/**
	 * Returns the {@code long} value at {@code index} or throws an exception if
	 * the value is not a number.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range.
	 */
	public long getLong(int index) {
		return ((Number) list.get(index)).longValue();
	}

	/**
	 * Returns a {@code String} or throws an exception if the value is not a
	 * String.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if {@code index} is out of range.
	 */
	public String getString(int index) {
		return (String) list.get(index);
	}

	/**
	 * Provides an iterator over this, istself.
	 * 
	 * @return an iterator over this {@link JSONArray}.
	 */
	@Override
	public Iterator<Object> iterator() {
		// Walks the backing list, so the iterator's remove deletes from this array.
		return list.iterator();
	}

	/**
	 * Returns this arrays length.
	 * 
	 * @return number of elements in this array.
	 */
	public int length() {
		return list.size();
	}

	/**
	 * Returns the {@code boolean} value at {@code index} or {@code defaultValue}
	 * if it cannot be converted into a {code boolean}.
	 */
	public boolean optBoolean(int index, boolean defaultValue) {
		// As in every opt method here, the default covers only a null element or one of another
		// type. An index out of range still throws IndexOutOfBoundsException.
		Object item = list.get(index);
		if (item instanceof Boolean) {
			return ((Boolean) item).booleanValue();
		}
		return defaultValue;
	}

	/**
	 * Returns the {@code double} value at {@code index} or {@code defaultValue}
	 * if it cannot be converted into a {@code double}.
	 */
	public double optDouble(int index, double defaultValue) {
		Object item = list.get(index);
		if (item instanceof Number) {
			return ((Number) item).doubleValue();
		}
		return defaultValue;
	}

	/**
	 * Returns the {@code float} value at {@code index} or {@code defaultValue} if
	 * it cannot be converted into a {@code float}.
	 */
	public float optFloat(int index, float defaultValue) {
		Object item = list.get(index);
		if (item instanceof Number) {
			return ((Number) item).floatValue();
		}
		return defaultValue;
	}

	/**
	 * Returns the {@code int} value at {@code index} or {@code defaultValue} if
	 * it cannot be converted into an {@code int}.
	 */
	public int optInt(int index, int defaultValue) {
		Object item = list.get(index);
		if (item instanceof Number) {
			return ((Number) item).intValue();
		}
		return defaultValue;
	}

	/**
	 * Returns the {@code JSONArray} value at {@code index} or
	 * {@code defaultValue} if it cannot be converted into a {@code JSONArray}.
	 */
	public JSONArray optJSONArray(int index, JSONArray defaultValue) {
		Object item = list.get(index);
		if (item instanceof JSONArray) {
			return (JSONArray) item;
		}
		return defaultValue;
	}

	/**
	 * Returns the {@code JSONObject} value at {@code index} or
	 * {@code defaultValue} if it cannot be converted into a {@code JSONObject}.
	 */
	public JSONObject optJSONObject(int index, JSONObject defaultValue) {
		Object item = list.get(index);
		if (item instanceof JSONObject) {
			return (JSONObject) item;
		}
		if (item instanceof HashMap) {
			return JSONObject.wrap((HashMap) item);
		}
		return defaultValue;
	}

	/**
	 * Returns the {@code long} value at {@code index} or {@code defaultValue} if
	 * it cannot be converted into a {@code long}.
	 */
	public long optLong(int index, long defaultValue) {
		Object item = list.get(index);
		if (item instanceof Number) {
			return ((Number) item).longValue();
		}
		return defaultValue;
	}

	/**
	 * Returns a {@code String} or {@code defaultValue} if the value at
	 * {@code index} is not a string.
	 */
	public String optString(int index, String defaultValue) {
		Object item = list.get(index);
		if (item instanceof String) {
			return (String) item;
		}
		return defaultValue;
	}

	/**
	 * Writes a value at the specified zero-based index. If the
	 * {@code index == length()} it gets appended, otherwise the existing element
	 * gets replaced.
	 * 
	 * @throws JSONException
	 *             if {@code index} is negative.
	 */
	private void putValue(int index, Object value) {
		// Valid indexes run from 0 to length(). Example: with 3 elements, index 3 appends, index 1
		// replaces, and index 5 makes the list throw IndexOutOfBoundsException.
		if (index < 0) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		} else {
			if (index == length()) {
				list.add(value);
			} else {
				list.set(index, value);
			}
		}
	}

	/**
	 * Sets the {@code boolean} value at {@code index} .
	 * 
	 * @throws JSONException
	 */
	public JSONArray put(int index, boolean booleanValue) {
		putValue(index, booleanValue);
		return this;
	}

	/**
	 * Sets the {@code double} value at {@code index}.
	 * 
	 * @throws JSONException
	 */
	public JSONArray put(int index, double doubleValue) {
		putValue(index, doubleValue);
		return this;
	}

	/**
	 * Sets the {@code float} value at {@code index}.
	 * 
	 * @throws JSONException
	 */
	public JSONArray put(int index, float floatValue) {
		putValue(index, floatValue);
		return this;
	}

	/**
	 * Sets the {@code int} value at {@code index}.
	 * 
	 * @throws JSONException
	 */
	public JSONArray put(int index, int intValue) {
		putValue(index, intValue);
		return this;
	}

	/**
	 * Sets the {@code long} value at {@code index}.
	 * 
	 * @throws JSONException
	 */
	public JSONArray put(int index, long longValue) {
		putValue(index, longValue);
		return this;
	}

	/**
	 * Sets the (Object) value at {@code index}.
	 */
	public JSONArray put(int index, Object objectValue) {
		// Checked before putValue, so a rejected value leaves the element unchanged.
		JSONObject.testValidity(objectValue);
		putValue(index, objectValue);
		return this;
	}

	/**
	 * Packs an {@link ArrayList} into an JSONArray instance without calling
	 * validity checks on the values, nor copying the list.
	 * 
	 * @param listParameter
	 *            of which to take ownership.
	 */
	static JSONArray wrap(ArrayList listParameter) {
		// The 1 only selects the private constructor. The list is shared, not copied.
		return new JSONArray(listParameter, 1);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendTo(sb);
		return sb.toString();
	}
}
