// Stand-in for the hosted back end's query engine: evaluates the filter documents the SDK sends in
// DbGetParameters (equality, $gt/$lt/$gte/$lte/$ne, $regex with $options, $in, $and/$or/$nor,
// document-level $ne, $nearSphere with $maxDistance), and sorts and pages the matches.
package renbedor.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class LiBackendQuery {
	/** Keys sent beside the filter at the same level: sort field, direction, page, page size. */
	static final List<String> PAGING_KEYS = Arrays.asList("SF", "ST", "PG", "RC", "DbGetLastUpdate");

	private LiBackendQuery() {
	}

	/** {"$oid": s} becomes s, {"$date": ms} becomes ms; anything else is returned as it is. */
	@SuppressWarnings("unchecked")
	static Object plain(Object v) {
		if (v instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) v;
			if (m.size() == 1 && m.containsKey("$oid")) {
				return String.valueOf(m.get("$oid"));
			}
			if (m.size() == 1 && m.get("$date") instanceof Number) {
				return Long.valueOf(((Number) m.get("$date")).longValue());
			}
		}
		return v;
	}

	/**
	 * Booleans rank below numbers and strings here, while MongoDB's comparison order puts numbers,
	 * strings, objects and arrays before booleans, so a sort over a field that holds both booleans
	 * and numbers comes out in the other order.
	 */
	private static int rank(Object v) {
		if (v == null) {
			return 0;
		}
		if (v instanceof Boolean) {
			return 1;
		}
		if (v instanceof Number) {
			return 2;
		}
		if (v instanceof String) {
			return 3;
		}
		return 4;
	}

	/** Orders plain values: missing first, then booleans, numbers, strings, the rest. */
	static int compare(Object a, Object b) {
		int ra = rank(a);
		int rb = rank(b);
		if (ra != rb) {
			return ra < rb ? -1 : 1;
		}
		if (a instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof String) {
			return ((String) a).compareTo((String) b);
		}
		if (a instanceof Boolean) {
			return ((Boolean) a).compareTo((Boolean) b);
		}
		return a == null ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static boolean comparable(Object a, Object b) {
		return a != null && b != null && rank(a) == rank(b) && rank(a) < 4;
	}

	/** Mongo equality: a list field matches when one of its elements equals the operand. */
	@SuppressWarnings("unchecked")
	static boolean equalsOrContains(Object value, Object operand) {
		Object v = plain(value);
		Object o = plain(operand);
		if (v instanceof List && !(o instanceof List)) {
			for (Object e : (List<Object>) v) {
				if (same(e, o)) {
					return true;
				}
			}
			return false;
		}
		return same(v, o);
	}

	private static boolean same(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == b;
		}
		if (comparable(a, b)) {
			return compare(a, b) == 0;
		}
		// True and false count as equal to 1 and 0 here, so a filter value of 1 matches a stored
		// true; MongoDB treats booleans and numbers as different types and matches neither way.
		if (a instanceof Boolean && b instanceof Number || a instanceof Number && b instanceof Boolean) {
			return toNumber(a) == toNumber(b);
		}
		return a.equals(b);
	}

	private static double toNumber(Object v) {
		return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).doubleValue();
	}

	@SuppressWarnings("unchecked")
	static boolean matches(Map<String, Object> doc, Map<String, Object> filter) {
		if (filter == null) {
			return true;
		}
		for (Map.Entry<String, Object> entry : filter.entrySet()) {
			String key = entry.getKey();
			Object cond = entry.getValue();
			if (PAGING_KEYS.contains(key)) {
				continue;
			}
			if (key.equals("$and") || key.equals("$or") || key.equals("$nor")) {
				List<Object> parts = (List<Object>) cond;
				int hits = 0;
				for (Object part : parts) {
					if (matches(doc, (Map<String, Object>) part)) {
						hits++;
					}
				}
				// An empty $and or $nor list lets every document through, and so does an empty
				// $or, while MongoDB refuses an empty array for any of these operators with a
				// query error.
				boolean ok = key.equals("$and") ? hits == parts.size()
						: key.equals("$or") ? hits > 0 || parts.isEmpty() : hits == 0;
				if (!ok) {
					return false;
				}
			} else if (!matchField(doc.get(key), cond)) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static boolean isOperatorMap(Object cond) {
		if (!(cond instanceof Map) || plain(cond) != cond) {
			return false;
		}
		for (String k : ((Map<String, Object>) cond).keySet()) {
			if (!k.startsWith("$")) {
				return false;
			}
		}
		return !((Map<String, Object>) cond).isEmpty();
	}

	@SuppressWarnings("unchecked")
	private static boolean matchField(Object value, Object cond) {
		if (!isOperatorMap(cond)) {
			return equalsOrContains(value, cond);
		}
		Map<String, Object> ops = (Map<String, Object>) cond;
		for (Map.Entry<String, Object> op : ops.entrySet()) {
			String name = op.getKey();
			Object operand = plain(op.getValue());
			boolean ok;
			if (name.equals("$gt") || name.equals("$lt") || name.equals("$gte") || name.equals("$lte")) {
				ok = false;
				List<Object> candidates = value instanceof List ? (List<Object>) value : Collections.singletonList(value);
				for (Object c : candidates) {
					Object v = plain(c);
					if (!comparable(v, operand)) {
						continue;
					}
					int cmp = compare(v, operand);
					ok |= name.equals("$gt") ? cmp > 0 : name.equals("$lt") ? cmp < 0
							: name.equals("$gte") ? cmp >= 0 : cmp <= 0;
				}
			} else if (name.equals("$ne")) {
				ok = !equalsOrContains(value, operand);
			} else if (name.equals("$in")) {
				ok = false;
				for (Object o : (List<Object>) operand) {
					ok |= equalsOrContains(value, o);
				}
			} else if (name.equals("$regex")) {
				// Only the i option changes the match; other $options letters such as m, s or x
				// are read but ignored, unlike MongoDB, which applies them.
				String options = ops.get("$options") == null ? "" : String.valueOf(ops.get("$options"));
				ok = plain(value) instanceof String && Pattern.compile(String.valueOf(operand),
						options.contains("i") ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
						.matcher((String) plain(value)).find();
			} else if (name.equals("$nearSphere")) {
				double d = distance(value, operand);
				Object max = ops.get("$maxDistance");
				ok = !Double.isNaN(d) && (!(max instanceof Number) || d <= ((Number) max).doubleValue());
			} else {
				// An operator not handled above, such as $exists, $nin or $all, makes the field
				// fail to match, whereas MongoDB evaluates those and rejects only operator names
				// it does not know.
				ok = name.equals("$options") || name.equals("$maxDistance");
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** Great-circle angle in radians between two [longitude, latitude] pairs; NaN if either is not one. */
	@SuppressWarnings("unchecked")
	static double distance(Object location, Object center) {
		// Only legacy [longitude, latitude] pairs are measured; a GeoJSON {$geometry: ...} center,
		// which MongoDB accepts with $maxDistance in meters, gives NaN here and so never matches.
		if (!(location instanceof List) || !(center instanceof List)
				|| ((List<Object>) location).size() < 2 || ((List<Object>) center).size() < 2) {
			return Double.NaN;
		}
		List<Object> a = (List<Object>) location;
		List<Object> b = (List<Object>) center;
		if (!(a.get(0) instanceof Number && a.get(1) instanceof Number && b.get(0) instanceof Number
				&& b.get(1) instanceof Number)) {
			return Double.NaN;
		}
		double lon1 = Math.toRadians(((Number) a.get(0)).doubleValue());
		double lat1 = Math.toRadians(((Number) a.get(1)).doubleValue());
		double lon2 = Math.toRadians(((Number) b.get(0)).doubleValue());
		double lat2 = Math.toRadians(((Number) b.get(1)).doubleValue());
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
		return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Finds the first $nearSphere condition in a filter: {field, center}, or null. */
	@SuppressWarnings("unchecked")
	static Object[] findNear(Object filter) {
		if (filter instanceof List) {
			for (Object part : (List<Object>) filter) {
				Object[] found = findNear(part);
				if (found != null) {
					return found;
				}
			}
		} else if (filter instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) filter).entrySet()) {
				if (e.getValue() instanceof Map && ((Map<String, Object>) e.getValue()).containsKey("$nearSphere")) {
					return new Object[] { e.getKey(), ((Map<String, Object>) e.getValue()).get("$nearSphere") };
				}
				Object[] found = findNear(e.getValue());
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Filters, sorts (by SF, ascending when ST is 0; by distance for a radius query on the default
	 * sort field) and pages (PG is 1-based, RC records per page) a collection.
	 */
	static List<Map<String, Object>> run(List<Map<String, Object>> all, Map<String, Object> params) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> doc : all) {
			if (matches(doc, params)) {
				found.add(doc);
			}
		}
		if (params == null) {
			return found;
		}
		final String sortField = params.get("SF") == null ? "_id" : String.valueOf(params.get("SF"));
		final boolean descending = params.get("ST") instanceof Number && ((Number) params.get("ST")).intValue() == 1;
		final Object[] near = findNear(params);
		Comparator<Map<String, Object>> order = near != null && sortField.equals("_id")
				? (a, b) -> Double.compare(distance(a.get(near[0]), near[1]), distance(b.get(near[0]), near[1]))
				: (a, b) -> (descending ? -1 : 1) * compare(plain(a.get(sortField)), plain(b.get(sortField)));
		Collections.sort(found, order);
		if (params.get("PG") instanceof Number && params.get("RC") instanceof Number) {
			int rc = Math.max(1, ((Number) params.get("RC")).intValue());
			int from = Math.max(0, (((Number) params.get("PG")).intValue() - 1) * rc);
			return new ArrayList<>(found.subList(Math.min(from, found.size()),
					Math.min(from + rc, found.size())));
		}
		return found;
	}
}
