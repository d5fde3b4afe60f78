package renbedor.ZenlaNo;

import android.util.Log;

/**
 * Renbedor Logger. All logs are forwarded to native android logger
 * 
 * 
 */
public final class LiLogger {
	/**
	 * Warnings print only while this flag is on, and it is always true here.
	 */
	private static Boolean Debug_alert_ON = true;
	private static final String RenbedorTag = "Renbedor_LOG ";

	/**
	 * Logs Information
	 * 
	 * @param Tag
	 * @param Info
	 */
	public static void logInfo(String Tag, String Info) {

		// Info is logged regardless of debug mode.
		Log.i(RenbedorTag + Tag, Info);

	}

	/**
	 * Log an Error
	 * 
	 * @param Tag
	 * @param Info
	 */
	public static void logError(String Tag, String Info) {
		Log.e(RenbedorTag + Tag, Info);

	}

	/**
	 * log an Error with Exception
	 * 
	 * @param Tag
	 * @param Info
	 * @param ex
	 */
	public static void logError(String Tag, String Info, Exception ex) {
		Log.e(RenbedorTag + Tag, Info);
		if (ZenlaNo.RENBEDOR_DEBUG) {
			ex.printStackTrace();
		}

	}

	/**
	 * Log debug information, only when debug mode is on
	 * 
	 * @param Tag
	 * @param Info
	 */
	public static void logDebug(String Tag, String Info) {
		// A null debug flag counts as off.
		if (ZenlaNo.RENBEDOR_DEBUG == null || ZenlaNo.RENBEDOR_DEBUG == false)
			return;
		Log.d(RenbedorTag + Tag, Info);
	}

	/**
	 * Log a warning
	 * 
	 * @param Tag
	 * @param Info
	 */
	public static void logWarning(String Tag, String Info) {
		if (Debug_alert_ON) {
			Log.w(RenbedorTag + Tag, Info);
		}

	}
	/**
	 * log a massage
	 * @param Tag
	 * @param Info
	 */
	public static void log(String Tag, String Info){
		Log.i(RenbedorTag + Tag, Info);
	}

}
