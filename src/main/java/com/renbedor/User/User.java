package com.renbedor.User;

import android.database.Cursor;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.communication.LiFilters;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiQuery;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.RenbedorManager.LiCallbackQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class User: the application's user, one row of tbl_User.
 */
public class User extends UserData {

	private static final String TAG = "User";

	/**
	 * A fresh user. Its dictionary is what INIT, REGISTER_DEVICE and LOGOUT send as the anonymous
	 * user, and REGISTER_USER drops every parameter equal to it. This runs in ZenlaNoManager's
	 * static initializer, so it must not touch the manager, the database or a context.
	 */
	public User() {
		// Every field is set so a fresh user's dictionary is fully defined; REGISTER_USER then
		// drops any parameter equal to these values, such as a user name of "" or a balance of 0.
		this.UserID = "0";
		this.UserName = "";
		this.UserMainCurrencyBalance = 0;
		this.UserSecondaryCurrencyBalance = 0;
		this.UserIsRegistered = false;
		this.UserIsRegisteredFacebook = false;
	}

	/**
	 * Sets only the id.
	 */
	public User(String UserID) {
		// The other fields keep Java defaults: UserName null, balances 0, flags false. This
		// differs from the no-argument constructor.
		this.UserID = UserID;
	}

	public User(Cursor cursor) {
		this.initWithCursor(cursor);
	}

	public User(Cursor cursor, String prefix, int level) {
		this.initWithCursor(cursor, prefix, level);
	}

	public User initWithCursor(Cursor cursor) {
		return this.initWithCursor(cursor, "", 0);
	}

	/**
	 * Reads the cursor's current row only and never moves it. A column missing from the cursor
	 * leaves its field as it is; a cursor on no row (empty, or before the first or after the last
	 * row) leaves the whole user unchanged. Booleans are stored as 1/0.
	 */
	public User initWithCursor(Cursor cursor, String prefix, int level) {
		if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
			return this;
		}
		int columnIndex;
		// The prefix lets a joined row carry the user's columns under other names: prefix "u_"
		// reads column "u_UserID".
		columnIndex = cursor.getColumnIndex(prefix + LiFieldUser.UserID.toString());
		if (columnIndex != -1)
			this.UserID = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldUser.UserName.toString());
		if (columnIndex != -1)
			this.UserName = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldUser.UserMainCurrencyBalance.toString());
		if (columnIndex != -1)
			this.UserMainCurrencyBalance = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldUser.UserSecondaryCurrencyBalance.toString());
		if (columnIndex != -1)
			this.UserSecondaryCurrencyBalance = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldUser.UserIsRegistered.toString());
		if (columnIndex != -1)
			this.UserIsRegistered = cursor.getInt(columnIndex) == 1;
		columnIndex = cursor.getColumnIndex(prefix + LiFieldUser.UserIsRegisteredFacebook.toString());
		if (columnIndex != -1)
			this.UserIsRegisteredFacebook = cursor.getInt(columnIndex) == 1;
		return this;
	}

	public String getUserID() {
		return this.UserID;
	}

	/**
	 * Keys are exactly the LiFieldUser names. Only plain values are put: REGISTER_USER compares
	 * every JSON object or array value of a fresh user with a parameter of the same key, which
	 * fails when the parameters lack that key.
	 */
	public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
		try {
			LiJSONObject dictionary = new LiJSONObject();
			dictionary.put(LiFieldUser.UserID, this.UserID);
			dictionary.put(LiFieldUser.UserName, this.UserName);
			dictionary.put(LiFieldUser.UserMainCurrencyBalance, this.UserMainCurrencyBalance);
			dictionary.put(LiFieldUser.UserSecondaryCurrencyBalance, this.UserSecondaryCurrencyBalance);
			dictionary.put(LiFieldUser.UserIsRegistered, this.UserIsRegistered);
			dictionary.put(LiFieldUser.UserIsRegisteredFacebook, this.UserIsRegisteredFacebook);
			return dictionary;
		} catch (LiJSONException ex) {
			// JSON errors come out as INPUT_VALUES_ERROR carrying the JSON message.
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
	}

	/**
	 * tbl_User. The LOCATION column expands to UserLocationLong/Lat and their COS/SIN columns,
	 * which UPDATE_POSITION and radius queries use.
	 */
	public static LiDbObject createDB() {
		LiDbObject dbObject = new LiDbObject();
		dbObject.put("LiClassName", kClassName);
		dbObject.put(LiFieldUser.UserID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
		dbObject.put(LiFieldUser.UserName, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldUser.UserMainCurrencyBalance, ZenlaNoDBmanager.INTEGER, 0);
		dbObject.put(LiFieldUser.UserSecondaryCurrencyBalance, ZenlaNoDBmanager.INTEGER, 0);
		dbObject.put(LiFieldUser.UserIsRegistered, ZenlaNoDBmanager.BOOL, false);
		dbObject.put(LiFieldUser.UserIsRegisteredFacebook, ZenlaNoDBmanager.BOOL, false);
		dbObject.put(LiFieldUser.UserFacebookID, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldUser.UserLastLogin, ZenlaNoDBmanager.DATE, 0);
		dbObject.put(LiFieldUser.UserRegisterDate, ZenlaNoDBmanager.DATE, 0);
		dbObject.put(LiFieldUser.UserLocation, ZenlaNoDBmanager.LOCATION, "");
		return dbObject;
	}

	/// REQUESTS ---------------------------------------------------------------

	public static User getCurrentUser() {
		// Only forwards to ZenlaNoManager.
		return ZenlaNoManager.getCurrentUser();
	}

	/**
	 * Runs a GET_ARRAY on "User" with the query and kind and waits for it. LOCAL reads tbl_User
	 * only; the other kinds ask the server, store its answer and then read the local copy.
	 */
	public static List<User> getArrayWithQuery(LiQuery query, LiRequestConst.QueryKind kind) throws LiErrorHandler {
		LiObjRequest request = new LiObjRequest();
		request.setClassName(kClassName);
		request.setAction(LiRequestConst.RequestAction.GET_ARRAY);
		request.setQueryToRequest(query);
		request.setGet(kind);
		request.startSync();
		// buildUserFromCursor closes the cursor; a null cursor gives an empty list.
		return buildUserFromCursor(request.getCursor());
	}

	/**
	 * Asks for one user by id without waiting: the server's answer (for kinds other than LOCAL and
	 * while online) is stored, then the user is read from the local copy and handed to the
	 * callback on the main thread. No row gives onGetUserFailure with RESPONSE_ACCESS_NO_DATA.
	 */
	public static void getByID(String userID, LiRequestConst.QueryKind kind, LiCallbackQuery.LiUserGetByIDCallback callback) {
		LiObjRequest request = new LiObjRequest();
		request.setClassName(kClassName);
		request.setAction(LiRequestConst.RequestAction.GET_ACTION);
		LiQuery query = new LiQuery();
		// UserID is tbl_User's primary key, so the local read has at most one row; onCompleteGet
		// still takes only the first.
		query.setFilter(new LiFilters(LiFieldUser.UserID, LiFilters.Operation.EQUAL, userID));
		request.setQueryToRequest(query);
		request.setGet(kind);
		// One shared handler serves every getByID call; the request id picks the caller's callback
		// from userCallbacks.
		request.setCallback(callbackHandler);
		// Registered before the start, so the handler always finds it.
		userCallbacks.put(request.requestID, callback);
		request.startASync();
	}

	static LiRequestConst.RequestCallback callbackHandler = new LiRequestConst.RequestCallback() {

		@Override
		public void onCompleteGet(String requestId, Cursor cursor) {
			// remove, not get, so each entry leaves the map when its answer arrives.
			LiCallbackQuery.LiUserGetByIDCallback callback = (LiCallbackQuery.LiUserGetByIDCallback) userCallbacks.remove(requestId);
			List<User> users = buildUserFromCursor(cursor);
			if (users.size() > 0) {
				callback.onGetUserComplete(users.get(0));
			} else {
				callback.onGetUserFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ACCESS_NO_DATA));
			}
		}

		@Override
		public void LiException(String requestId, LiErrorHandler error) {
			LiCallbackQuery.LiUserGetByIDCallback callback = (LiCallbackQuery.LiUserGetByIDCallback) userCallbacks.remove(requestId);
			LiLogger.logError(TAG, "Failed getting user " + error.getMessage());
			// Logged here, then handed on unchanged.
			callback.onGetUserFailure(error);
		}

		@Override
		public void onCompleteAction(String requestId, LiRequestConst.LiObjResponse response) {
			// User requests issued here are gets only, so this is never called.
		}
	};

	/**
	 * One user per row from the first; the cursor is closed. A null or empty cursor gives an
	 * empty list, never null.
	 */
	static List<User> buildUserFromCursor(Cursor cursor) {
		List<User> returnList = new ArrayList<User>();
		if (cursor != null && cursor.getCount() != 0) {
			// Needed because User(cursor) reads only the current row and reads nothing from a
			// cursor still before the first row.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				returnList.add(new User(cursor));
				cursor.moveToNext();
			}
		}
		// Closed on every path, including an empty cursor, so callers must not use it afterwards.
		if (cursor != null)
			cursor.close();
		return returnList;
	}
}
