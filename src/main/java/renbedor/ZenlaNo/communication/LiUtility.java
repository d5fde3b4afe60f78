package renbedor.ZenlaNo.communication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import android.os.StrictMode;

import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * Small static helpers for geo math, dates, rounding and file names.
 */
public final class LiUtility {

	/**
	 * Earth radius in km, the same value the server query uses for $maxDistance.
	 */
	private static final double EARTH_RADIUS_KM = 6378;

	/**
	 * Converts degrees to radians; 180 gives π and 90 gives π/2.
	 */
	public static double deg2rad(double deg) {
		return deg * Math.PI / 180.0;
	}

	/**
	 * The local geo queries compare the cosine of the angle between two points (larger means
	 * closer), so a radius in km becomes the cosine of the angle it spans.
	 */
	public static double convertKmToPartialDistance(double km) {
		// The span is km / EARTH_RADIUS_KM radians. For example, 0 km gives 1 and 6.378 km gives
		// cos(0.001) ≈ 0.9999995. The result falls as km grows, up to about 20037 km (π radians).
		return Math.cos(km / EARTH_RADIUS_KM);
	}

	/**
	 * True for a non-empty string made only of hex digits, such as an object id.
	 */
	public static boolean isHex(String value) {
		// Null and the empty string are not hex.
		if (value == null || value.length() == 0) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			// Character.digit returns -1 for any character that is not a base-16 digit. Upper- and
			// lower-case letters both pass.
			if (Character.digit(value.charAt(i), 16) == -1) {
				return false;
			}
		}
		return true;
	}

	public static float onlyTwoDecimalPlaces(float value) {
		// Rounds half up to two decimals: 3.14159 → 314.159 → 314 → 3.14. Math.round(float)
		// returns an int, so values whose hundredfold passes Integer.MAX_VALUE (about 21.47
		// million) come back clamped.
		return Math.round(value * 100) / 100f;
	}

	/**
	 * A number in text rounded to two decimals, always with a '.' separator: "0.123" gives
	 * "0.12".
	 */
	public static String onlyTwoDecimalPlaces(String value) {
		// Float.parseFloat throws NumberFormatException for text that is not a number. Locale.US
		// keeps '.' as the separator on any device locale.
		return String.format(Locale.US, "%.2f", Float.parseFloat(value));
	}

	/**
	 * Request time as sent in the RequestDate header: UTC, ISO 8601 with milliseconds, for example
	 * "2024-01-31T12:00:00.000Z".
	 */
	public static String convertDateToString(Date date) {
		// SimpleDateFormat is not thread-safe, so each call builds its own.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// 'Z' is only a literal in the pattern; without UTC the device's zone would be written
		// under it.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * The date as the server's date object {"$date": millis}; null gives null, so a put of the
	 * result drops the key.
	 */
	public static LiJSONObject convertDateToDictionaryRepresenataion(GregorianCalendar date) throws LiJSONException {
		if (date == null) {
			return null;
		}
		return LiRequestConst.getDateObject(date);
	}

	/**
	 * Detects disk and network work on the calling thread and leaks in the app; violations are
	 * only logged.
	 */
	public static void turnOnStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}

	/**
	 * Turns a URL into one file name and back. '\' is the escape character: '\' becomes "\\" and
	 * '/' becomes "\s", so "http://a.com/b" is stored as "http:\s\sa.com\sb".
	 */
	public static final class LiStringEscapeUtils {

		public static String escapeBackslash(String value) {
			StringBuilder escaped = new StringBuilder(value.length() + 16);
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				// Each character is handled once, so "\\" and "\s" produced here never get escaped
				// a second time.
				if (c == '\\') {
					escaped.append("\\\\");
				} else if (c == '/') {
					escaped.append("\\s");
				} else {
					escaped.append(c);
				}
			}
			return escaped.toString();
		}

		public static String unEscapeBackslash(String value) {
			StringBuilder plain = new StringBuilder(value.length());
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				// A '\' takes the next character: "\s" gives '/' and any other pair gives that
				// character, so "\\" gives '\'. A '\' at the very end is copied as is.
				if (c == '\\' && i + 1 < value.length()) {
					char next = value.charAt(++i);
					plain.append(next == 's' ? '/' : next);
				} else {
					plain.append(c);
				}
			}
			return plain.toString();
		}
	}
}
