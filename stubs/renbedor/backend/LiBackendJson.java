// Stand-in for the hosted back end's JSON handling: a tiny reader and writer used by LiBackendServer
// (objects become LinkedHashMap, arrays ArrayList, numbers Long or Double).
package renbedor.backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LiBackendJson {
	private final String text;
	private int pos;

	private LiBackendJson(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		LiBackendJson reader = new LiBackendJson(text);
		Object value = reader.readValue();
		reader.skipSpace();
		if (reader.pos != text.length()) {
			throw reader.error("trailing characters");
		}
		return value;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON " + message + " at " + pos);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private Object readValue() {
		skipSpace();
		if (pos >= text.length()) {
			throw error("unexpected end");
		}
		char c = text.charAt(pos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			pos++;
			skipSpace();
			if (peek('}')) {
				return map;
			}
			do {
				skipSpace();
				String key = readString();
				skipSpace();
				expect(':');
				map.put(key, readValue());
				skipSpace();
			} while (peek(','));
			expect('}');
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			pos++;
			skipSpace();
			if (peek(']')) {
				return list;
			}
			do {
				list.add(readValue());
				skipSpace();
			} while (peek(','));
			expect(']');
			return list;
		}
		if (c == '"') {
			return readString();
		}
		if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String number = text.substring(start, pos);
		if (number.length() == 0) {
			throw error("unexpected character '" + c + "'");
		}
		try {
			if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
				return Long.valueOf(number);
			}
			return Double.valueOf(number);
		} catch (NumberFormatException e) {
			return Double.valueOf(number);
		}
	}

	private boolean peek(char c) {
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw error("expected '" + c + "'");
		}
	}

	private String readString() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length()) {
				throw error("unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = text.charAt(pos++);
			switch (e) {
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default: sb.append(e); break;
			}
		}
	}

	/**
	 * Writes compact JSON. '<', '>' and '&' are written as \\u escapes so the text can sit inside
	 * the XML envelope the client strips without any XML decoding.
	 */
	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			writeString((String) value, sb);
		} else if (value instanceof Map) {
			sb.append('{');
			Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				writeString(entry.getKey(), sb);
				sb.append(':');
				write(entry.getValue(), sb);
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			List<Object> list = (List<Object>) value;
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(list.get(i), sb);
			}
			sb.append(']');
		} else if (value instanceof Double) {
			double d = ((Number) value).doubleValue();
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : String.valueOf(d));
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value.toString());
		} else {
			writeString(value.toString(), sb);
		}
	}

	private static void writeString(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
