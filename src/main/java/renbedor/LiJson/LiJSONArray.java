package renbedor.LiJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * org.json array whose nested objects and arrays are always LiJSONObject / LiJSONArray. Errors
 * come out as LiJSONException.
 */
public class LiJSONArray extends JSONArray {

	public LiJSONArray() {
		super();
	}

	public LiJSONArray(String json) throws LiJSONException {
		super();
		JSONArray parsed;
		try {
			parsed = new JSONArray(json);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
		// Elements are re-put one by one so nested plain org.json values take Li form. A JSON null
		// stays as JSONObject.NULL.
		for (int i = 0; i < parsed.length(); i++) {
			put(parsed.opt(i));
		}
	}

	@Override
	public Object get(int index) throws LiJSONException {
		try {
			return super.get(index);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
	}

	@Override
	public double getDouble(int index) throws LiJSONException {
		try {
			return super.getDouble(index);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
	}

	@Override
	public String getString(int index) throws LiJSONException {
		try {
			return super.getString(index);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
	}

	@Override
	public LiJSONObject getJSONObject(int index) throws LiJSONException {
		Object value = get(index);
		if (value instanceof LiJSONObject) {
			return (LiJSONObject) value;
		}
		// JSON null fails here too. Every object stored through put is already a LiJSONObject.
		throw new LiJSONException("Value at " + index + " is not a JSONObject");
	}

	/**
	 * Any object is accepted; a plain org.json object or array is stored in its Li form.
	 */
	@Override
	public LiJSONArray put(Object value) {
		super.put(LiJSONObject.toLi(value));
		return this;
	}

	@Override
	public LiJSONArray put(double value) throws LiJSONException {
		try {
			super.put(value);
		} catch (JSONException e) {
			throw LiJSONException.from(e);
		}
		return this;
	}

	/**
	 * The elements in order, as a new list.
	 */
	public List<Object> getList() {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < length(); i++) {
			// opt keeps a JSON null as JSONObject.NULL, not Java null. The list is detached from
			// the array.
			list.add(opt(i));
		}
		return list;
	}
}
