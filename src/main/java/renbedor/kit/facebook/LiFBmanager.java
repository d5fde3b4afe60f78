/*
 * Holds the Facebook login permissions and closes the Facebook session when the user logs out. A
 * lazily created singleton registers itself through addLiCallBackLogout only when Facebook is
 * enabled in config, and otherwise just logs a notice. On LOGOUT_USER with hasExtention true,
 * hasNewUser closes the active session, or one opened from cache, and clears its token. The
 * permission list is static and shared by every caller.
 */
package renbedor.kit.facebook;

import android.app.Activity;
import android.content.Intent;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LiFBmanager implements LiInitializerCallbacks.LiCallbackHasNewUser {
	private String TAG = LiFBmanager.class.getSimpleName();

	public static final int FACEBOOK = 64206;

	static LiFBmanager mLiFBmanager;

	protected String[] permission;

	private static LiFBmanager instance;
	/**
	 * addPermission appends to this list and setPermissions replaces it, dropping anything added
	 * before.
	 */
	static List<String> permissions = new ArrayList<String>();

	/*
	 * To use special permission add this
	 */
	public static void addPermission(String permission) {
		permissions.add(permission);
	}

	/**
	 * IF called this will override any permissions added
	 * 
	 * @param permission
	 */
	public static void setPermissions(List<String> permission) {
		// The caller's list object itself is kept, so later addPermission calls append to it.
		permissions = permission;
	}

	protected List<String> getPermissions() {
		return permissions;
	}

	public static LiFBmanager getInstance() {
		if (instance == null)
			instance = new LiFBmanager();
		return instance;
	}

	private LiFBmanager() {
		if (LiConfigInner.isFacebookEnabled()) {
			ZenlaNoManager.addLiCallBackLogout(this);
		} else {
			LiLogger.logInfo(TAG, "To Use Facebook, Please enable Facebook in LiConfigInner.EnableFacebook");
		}
	}

	/**
	 * Static and synchronized on the class; hands the activity result to the active Facebook
	 * session.
	 */
	public synchronized static void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
		LiLogger.logInfo("onActivityResult", "onActivityResult");
		Session facebboksession = Session.getActiveSession();
		facebboksession.onActivityResult(ctx, requestCode, resultCode, data);
	}

	@Override
	public void hasNewUser(LiRequestConst.RequestAction action, boolean hasExtention) {

		if (hasExtention && action == LiRequestConst.RequestAction.LOGOUT_USER) {
			Session session = Session.getActiveSession();
			// With no active session, the cached session is tried so that a stored token can still
			// be cleared.
			if (session == null)
				session = Session.openActiveSessionFromCache(ZenlaNoManager.mContext);
			if (session != null && !session.isClosed())
				session.closeAndClearTokenInformation();
			hasExtention = false;
		}
	}

}
