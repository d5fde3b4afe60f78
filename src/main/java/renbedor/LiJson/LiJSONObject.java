package renbedor.LiJson;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renbedor.ZenlaNo.LiField;

/**
 * org.json object whose nested objects and arrays are always LiJSONObject / LiJSONArray, so
 * callers can test them with instanceof. Errors come out as LiJSONException. A LiField key stands
 * for its name (toString).
 */
public class LiJSONObject extends JSONObject {

	/** Kind of a stored value, see getType. */
	public enum ObjectType {
		BOOLEAN, JSON_ARRAY, JSON_OBJECT, INT, DOUBLE, LONG, FLOAT, STRING
	}

	public LiJSONObject() {
		super();
	}

	public LiJSONObject(String json) throws LiJSONException {
		// Parsed by plain org.json first. The copied map then goes through convert, which turns
		// every nested value into Li form.
		this(toMap(parse(json)));
	}

	/**
	 * Values go through JSONObject.wrap, so nested maps and collections become LiJSONObject /
	 * LiJSONArray.
	 */
	public LiJSONObject(Map<String, ?> map) {
		// convert builds a new map, so the caller's map is not changed.
		super(convert(map));
	}

	/**
	 * Top-level copy: nested objects are shared with copyFrom.
	 */
	public LiJSONObject(LiJSONObject copyFrom) throws LiJSONException {
		super();
		Iterator<String> keys = copyFrom.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// put runs toLi, and opt returns JSON nulls as JSONObject.NULL. Null entries are
			// therefore copied rather than removed.
			put(key, copyFrom.opt(key));
		}
	}

	private static JSONObject parse(String json) throws LiJSONException {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
	}

	private static Map<String, Object> toMap(JSONObject from) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Values are copied raw. Turning them into Li form is left to the caller (convert, or
			// toLi's constructor call).
			map.put(key, from.opt(key));
		}
		return map;
	}

	private static Map<String, Object> convert(Map<String, ?> map) {
		Map<String, Object> converted = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			// wrap turns maps and collections into plain org.json objects and arrays. toLi then
			// gives their Li form.
			converted.put(entry.getKey(), toLi(wrap(entry.getValue())));
		}
		return converted;
	}

	/**
	 * Turns a plain org.json object or array (as the org.json parser makes them) into its Li
	 * form, children included. Any other value is returned unchanged.
	 */
	static Object toLi(Object value) {
		if (value instanceof JSONObject && !(value instanceof LiJSONObject)) {
			// toMap copies children raw, but the Map constructor's convert calls toLi on each one,
			// so every nesting level is converted.
			return new LiJSONObject(toMap((JSONObject) value));
		}
		if (value instanceof JSONArray && !(value instanceof LiJSONArray)) {
			JSONArray from = (JSONArray) value;
			LiJSONArray array = new LiJSONArray();
			for (int i = 0; i < from.length(); i++) {
				// LiJSONArray.put calls toLi, so nested levels are converted element by element.
				array.put(from.opt(i));
			}
			return array;
		}
		return value;
	}

	// ================================================================
	// String keys
	// ================================================================

	@Override
	public Object get(String key) throws LiJSONException {
		try {
			return super.get(key);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
	}

	@Override
	public String getString(String key) throws LiJSONException {
		try {
			return super.getString(key);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
	}

	@Override
	public int getInt(String key) throws LiJSONException {
		try {
			return super.getInt(key);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
	}

	@Override
	public long getLong(String key) throws LiJSONException {
		try {
			return super.getLong(key);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
	}

	@Override
	public double getDouble(String key) throws LiJSONException {
		try {
			return super.getDouble(key);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
	}

	@Override
	public boolean getBoolean(String key) throws LiJSONException {
		try {
			return super.getBoolean(key);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
	}

	/**
	 * Like getDouble, so numbers stored as text (for example "1.25") are read as well.
	 */
	public double getFloat(String key) throws LiJSONException {
		return getDouble(key);
	}

	@Override
	public LiJSONObject getJSONObject(String key) throws LiJSONException {
		Object value = get(key);
		if (value instanceof LiJSONObject) {
			return (LiJSONObject) value;
		}
		// A missing key makes get throw first, so "missing" and "wrong kind" give different
		// messages.
		throw new LiJSONException("Value at " + key + " is not a JSONObject");
	}

	@Override
	public LiJSONArray getJSONArray(String key) throws LiJSONException {
		Object value = get(key);
		if (value instanceof LiJSONArray) {
			return (LiJSONArray) value;
		}
		throw new LiJSONException("Value at " + key + " is not a JSONArray");
	}

	public LiJSONArray getJsonArray(String key) throws LiJSONException {
		return getJSONArray(key);
	}

	/**
	 * The value as text; null for a JSON null.
	 */
	public String getObject(String key) throws LiJSONException {
		Object value = get(key);
		// NULL is matched by identity with the shared JSONObject.NULL. Other values use toString:
		// 2.5 gives "2.5", and a nested object gives its JSON text.
		return value == NULL ? null : value.toString();
	}

	/**
	 * Kind of the value stored at key, or null when the key is missing or the value is of any
	 * other kind (JSON null included).
	 */
	public ObjectType getType(String key) {
		// put(String, double) stores a Double, so FLOAT only appears for a Float passed to
		// put(String, Object).
		Object value = opt(key);
		if (value instanceof Boolean) {
			return ObjectType.BOOLEAN;
		} else if (value instanceof LiJSONArray) {
			return ObjectType.JSON_ARRAY;
		} else if (value instanceof LiJSONObject) {
			return ObjectType.JSON_OBJECT;
		} else if (value instanceof Integer) {
			return ObjectType.INT;
		} else if (value instanceof Double) {
			return ObjectType.DOUBLE;
		} else if (value instanceof Long) {
			return ObjectType.LONG;
		} else if (value instanceof Float) {
			return ObjectType.FLOAT;
		} else if (value instanceof String) {
			return ObjectType.STRING;
		}
		return null;
	}

	/**
	 * A plain org.json object or array is stored in its Li form; a null value removes the key.
	 */
	@Override
	public LiJSONObject put(String key, Object value) throws LiJSONException {
		try {
			super.put(key, toLi(value));
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
		return this;
	}

	@Override
	public LiJSONObject put(String key, int value) throws LiJSONException {
		try {
			super.put(key, value);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
		return this;
	}

	@Override
	public LiJSONObject put(String key, long value) throws LiJSONException {
		try {
			super.put(key, value);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
		return this;
	}

	@Override
	public LiJSONObject put(String key, double value) throws LiJSONException {
		try {
			// org.json rejects NaN and infinities, and that error comes out as LiJSONException.
			super.put(key, value);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
		return this;
	}

	@Override
	public LiJSONObject put(String key, boolean value) throws LiJSONException {
		try {
			super.put(key, value);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
		return this;
	}

	/**
	 * Copies every entry of other into this object; keys of other replace existing ones.
	 */
	public void putAll(LiJSONObject other) {
		Iterator<String> keys = other.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				// super.put skips toLi. The values of other are stored as they are, and nested
				// objects are shared, not copied.
				super.put(key, other.opt(key));
			} catch (JSONException e) {
				// other holds only values it has already accepted
			}
		}
	}

	/**
	 * Never null: an empty object gives an empty array.
	 */
	@Override
	public LiJSONArray names() {
		LiJSONArray names = new LiJSONArray();
		Iterator<String> keys = keys();
		while (keys.hasNext()) {
			names.put(keys.next());
		}
		return names;
	}

	public static String[] getNames(LiJSONObject object) {
		// Sized from length() before iterating, so the object must not change while names are
		// read. An empty object gives an empty array, never null.
		String[] names = new String[object.length()];
		Iterator<String> keys = object.keys();
		for (int i = 0; keys.hasNext(); i++) {
			names[i] = keys.next();
		}
		return names;
	}

	// ================================================================
	// LiField keys
	// ================================================================

	public boolean has(LiField key) {
		// LiField keys use toString, which for these enums is the constant's name, for example
		// "VirtualGoodID".
		return has(key.toString());
	}

	public Object remove(LiField key) {
		return remove(key.toString());
	}

	public Object get(LiField key) throws LiJSONException {
		return get(key.toString());
	}

	public String getString(LiField key) throws LiJSONException {
		return getString(key.toString());
	}

	public int getInt(LiField key) throws LiJSONException {
		return getInt(key.toString());
	}

	public long getLong(LiField key) throws LiJSONException {
		return getLong(key.toString());
	}

	public boolean getBoolean(LiField key) throws LiJSONException {
		return getBoolean(key.toString());
	}

	public double getFloat(LiField key) throws LiJSONException {
		// Returns a double. Callers narrow it to float themselves.
		return getFloat(key.toString());
	}

	public LiJSONObject put(LiField key, Object value) throws LiJSONException {
		return put(key.toString(), value);
	}

	public LiJSONObject put(LiField key, int value) throws LiJSONException {
		return put(key.toString(), value);
	}

	public LiJSONObject put(LiField key, double value) throws LiJSONException {
		return put(key.toString(), value);
	}

	public LiJSONObject put(LiField key, boolean value) throws LiJSONException {
		return put(key.toString(), value);
	}
}
