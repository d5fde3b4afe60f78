// Stand-in for the hosted back end's JSON handling: LiBackendServer's data read and written through
// org.json (objects become LinkedHashMap, arrays ArrayList, JSON null null).
package renbedor.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LiBackendJson {

	static Object parse(String text) {
		try {
			return plain(new JSONTokener(text).nextValue());
		} catch (JSONException e) {
			throw new IllegalArgumentException("JSON " + e.getMessage(), e);
		}
	}

	private static Object plain(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Map<String, Object> map = new LinkedHashMap<>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, plain(object.get(key)));
			}
			return map;
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(plain(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

	/** Compact JSON of a map; "/" is written escaped, so no "</" ends the XML envelope early. */
	static String write(Map<String, Object> value) {
		return new JSONObject(value).toString();
	}
}
