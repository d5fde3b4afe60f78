package renbedor.ZenlaNo.Udid;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

import renbedor.ZenlaNo.LiLogger;

/**
 * Hands out the device id: a random UUID made on first use and kept in its own preferences file,
 * so it stays the same for the life of the app installation.
 */
public final class OpenUDID_manager {

	private static final String TAG = OpenUDID_manager.class.getSimpleName();
	private static final String PREFS_NAME = "renbedor_openudid";
	private static final String PREF_KEY = "openudid";

	public interface RenbedorUdid {
		void onReceivedUDID(String udid);
	}

	/**
	 * Calls callback once with the device id, on the calling thread (the init task's worker
	 * thread).
	 */
	public static void sync(Context context, RenbedorUdid callback) {
		callback.onReceivedUDID(getUdid(context));
	}

	/**
	 * Synchronized so that two first calls in one process cannot each make and store a different
	 * UUID.
	 */
	private static synchronized String getUdid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String udid = prefs.getString(PREF_KEY, null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			// commit writes before returning, so the id is stored before any callback receives it.
			// Clearing app data removes it, and a new id is made.
			prefs.edit().putString(PREF_KEY, udid).commit();
			LiLogger.logDebug(TAG, "New device id " + udid);
		}
		return udid;
	}
}
