// Stand-in for the Facebook Android SDK 3.x Session: only the members this SDK calls. There is no login UI:
// a login hands out the token a test set with setAccessToken (none set: the login fails), and the state
// callbacks are called at once on the calling thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.Date;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private final Context context;

		public Builder(Context c) {
			context = c;
		}

		/**
		 * The id is dropped here; the Facebook SDK uses it for the session it builds.
		 */
		public Builder setApplicationId(String id) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity a) {
		}

		public OpenRequest(Fragment f) {
		}

		public OpenRequest setCallback(StatusCallback cb) {
			callback = cb;
			return this;
		}

		/**
		 * Permissions are ignored here; the Facebook SDK requests them at login.
		 */
		public OpenRequest setPermissions(List<String> p) {
			return this;
		}
	}

	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

	private static String loginToken;
	private static Date loginExpiration;
	private static boolean tokenCached;
	private static Session activeSession;

	private SessionState state;
	private String accessToken = "";
	private Date expirationDate;
	private StatusCallback callback;

	// Test hook: the token every later login hands out, valid for 60 days; null makes logins fail.
	public static void setAccessToken(String token) {
		loginToken = token;
		loginExpiration = token == null ? null : new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
	}

	// Test hook: the token later logins hand out is already expired.
	public static void expireAccessToken() {
		loginExpiration = new Date(System.currentTimeMillis() - 1000);
	}

	public Session(Context c) {
		state = tokenCached ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session s) {
		activeSession = s;
	}

	public static Session openActiveSessionFromCache(Context c) {
		if (!tokenCached || loginToken == null)
			return null;
		return openNewActiveSession(c, null);
	}

	public static Session openActiveSession(Activity a, boolean allowLoginUI, StatusCallback cb) {
		if (!allowLoginUI && !tokenCached)
			return null;
		return openNewActiveSession(a, cb);
	}

	public static Session openActiveSession(Context c, Fragment f, boolean allowLoginUI, StatusCallback cb) {
		if (!allowLoginUI && !tokenCached)
			return null;
		return openNewActiveSession(c, cb);
	}

	private static Session openNewActiveSession(Context c, StatusCallback cb) {
		Session session = new Session(c);
		setActiveSession(session);
		session.open(cb);
		return session;
	}

	// No login activity is ever started, so no result belongs to a session.
	public boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Neither open call checks the state here, so a session opens again from any state; the
	 * Facebook SDK throws for one already opened.
	 */
	public void openForRead(OpenRequest r) {
		open(r.callback);
	}

	public void openForPublish(OpenRequest r) {
		open(r.callback);
	}

	public void closeAndClearTokenInformation() {
		tokenCached = false;
		accessToken = "";
		expirationDate = null;
		changeState(SessionState.CLOSED, null);
	}

	private void open(StatusCallback cb) {
		callback = cb;
		if (loginToken == null) {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed."));
			return;
		}
		accessToken = loginToken;
		expirationDate = loginExpiration;
		tokenCached = true;
		changeState(SessionState.OPENED, null);
	}

	private void changeState(SessionState newState, Exception exception) {
		state = newState;
		if (callback != null)
			callback.call(this, newState, exception);
	}
}
