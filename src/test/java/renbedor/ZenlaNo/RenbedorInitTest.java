package renbedor.ZenlaNo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiStore;

import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.kit.IAP.IAP;

@RunWith(RobolectricTestRunner.class)
public class RenbedorInitTest extends LiBackendTestCase
{
	/** The app's init callback; counts the starts that completed. */
	static class Starts implements LiObjRequest.LiCallbackInitialize
	{
		/**
		 * volatile because the callbacks run on other threads while waitFor reads these fields
		 * from the test thread.
		 */
		volatile int completed;
		volatile LiErrorHandler failure;

		public void onCompleteInitialize()
		{
			completed++;
		}

		public void onFailure(LiErrorHandler exception)
		{
			failure = exception;
		}
	}

	/**
	 * Init on a fresh install, then the restarts an app goes through (Renbedor.onDestroy, then
	 * Renbedor.onResume, which starts again through LiManager.initialize): the stored device is reused,
	 * a new inner schema version and a new versionName are caught, tampered preferences are wiped.
	 */
	@Test
	public void initRegistersTheDeviceAndCompletes() throws Exception
	{
		LiSharedPrefrences prefs = Renbedor.getSharedPrefrences();
		// A first start with another key than the app's: requests are signed with the key given to
		// init, so the server refuses them and the device is not registered.
		final Starts refused = new Starts();
		Renbedor.initializeRenbedor(app, "not-the-app-key", refused);
		waitFor(() -> refused.completed == 1 || refused.failure != null);
		assertNotNull(refused.failure);
		assertNull(server.getDevice(Renbedor.getDeviceUID()));
		// Its game version update is refused too.
		waitFor(() -> updates() == 1);

		final Starts starts = new Starts();
		Renbedor.initializeRenbedor(app, LiConfig.getApplicationKey(), starts);
		waitFor(() -> starts.completed == 1 || starts.failure != null);
		assertNull(starts.failure);
		assertTrue(Renbedor.isInitialized());

		// The device is registered and the current user is the one the server made for it.
		String deviceId = Renbedor.getDeviceUID();
		final String userId = Renbedor.getCurrentUser().UserID;
		assertEquals(userId, server.getDevice(deviceId).get("DeviceUser"));
		Map<String, Object> user = server.getObject("User", userId);
		// The local main-currency balance must equal the balance the server holds for this user.
		assertEquals(((Number) user.get("UserMainCurrencyBalance")).intValue(),
				LiStore.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		// The store and promotions of the init reply are in the local DB.
		for (String className : new String[] {"VirtualGoodCategory", "VirtualGood", "VirtualCurrency", "Promotion"})
		{
			for (Map<String, Object> item : server.getObjects(className))
			{
				assertTrue(className + " " + item.get("_id"), isStoredLocally(className, (String) item.get("_id")));
			}
		}
		// Settings from LiConfig: the sandbox reminder.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Working in Sandbox Mode"));
		assertEquals(ZenlaNo.INNER_VERSION, prefs.getStringValueFromSharedPref(LiRequestConst.getSpInnerSchemaVersion()));
		// A first start sends the game version.
		waitFor(() -> updates() == 2);
		long registerDate = prefs.getLongValueFromSharedPref(LiRequestConst.getSpRegisterDate());
		int users = server.getObjects("User").size();

		// Second start, nothing changed: same device and user, no new registration, no flags.
		ZenlaNoManager.didInnerSchemaChanged = false;
		Renbedor.onDestroy();
		assertFalse(Renbedor.isInitialized());
		Renbedor.onResume(app);
		waitFor(() -> starts.completed == 2 || starts.failure != null);
		assertNull(starts.failure);
		assertEquals(deviceId, Renbedor.getDeviceUID());
		assertEquals(userId, Renbedor.getCurrentUser().UserID);
		assertEquals(users, server.getObjects("User").size());
		assertEquals(registerDate, prefs.getLongValueFromSharedPref(LiRequestConst.getSpRegisterDate()).longValue());
		assertFalse(ZenlaNoManager.didInnerSchemaChanged);
		// With nothing queued, a game record made while an init request is out (here by a trigger as the
		// reply's user is stored) stays queued for the next send.
		ZenlaNoDBmanager.getDatabase().delete("tbl_AnAction", null, null);
		ZenlaNoDBmanager.getDatabase().execSQL("CREATE TRIGGER recorded AFTER INSERT ON tbl_User BEGIN "
				+ "INSERT OR REPLACE INTO tbl_AnAction (AnActionID, AnActionKind) VALUES ('level-9', 3); END");
		// The init request is called directly, so the trigger fires while this request is out.
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL, ZenlaNoManager.InitRenbedorRequest().LiRespType);
		// Dropped so later starts do not add action rows.
		ZenlaNoDBmanager.getDatabase().execSQL("DROP TRIGGER recorded");
		assertTrue(isStoredLocally("AnAction", "level-9"));

		// Third start after an update of the app ("1.2.3" is sent as 1.23) over an older SDK schema.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2.3";
		// A stored schema version other than ZenlaNo.INNER_VERSION makes this start see a schema
		// change and overwrite the stored value.
		prefs.putStringValueToSharedPref(LiRequestConst.getSpInnerSchemaVersion(), "3.1.0");
		Renbedor.onDestroy();
		Renbedor.onResume(app);
		waitFor(() -> starts.completed == 3 || starts.failure != null);
		assertNull(starts.failure);
		assertEquals(ZenlaNo.INNER_VERSION, prefs.getStringValueFromSharedPref(LiRequestConst.getSpInnerSchemaVersion()));
		assertTrue(ZenlaNoManager.didInnerSchemaChanged);
		// Double.valueOf is needed because the comparison uses equals: a server value of another
		// numeric type would not match.
		waitFor(() -> Double.valueOf(1.23).equals(server.getObject("User", userId).get("UserAppVersion")));
		// Sent on the first start and this one only, not on the second.
		assertEquals(3, updates());

		// Fourth start after the stored user id was changed behind the SDK's back: the signature check
		// wipes the preferences, so the device registers again and keeps its own user.
		app.getSharedPreferences(LiRequestConst.getPrefsName(), 0).edit()
				.putString(LiRequestConst.getSpRenbedorUserId(), "5a0000000000000000000a01").commit();
		Renbedor.onDestroy();
		Renbedor.onResume(app);
		waitFor(() -> starts.completed == 4 || starts.failure != null);
		assertNull(starts.failure);
		// A new register date shows the device registered again.
		assertNotEquals(registerDate, prefs.getLongValueFromSharedPref(LiRequestConst.getSpRegisterDate()).longValue());
		assertEquals(deviceId, Renbedor.getDeviceUID());
		assertEquals(userId, Renbedor.getCurrentUser().UserID);
		assertEquals(userId, prefs.getStringValueFromSharedPref(LiRequestConst.getSpRenbedorUserId()));

		// The database opened after an update of the SDK schema (LiSQLiteHelper.onOpen upgrades it) keeps the
		// local rows: the users' positions, and a table whose temporary copy an upgrade cut short left behind.
		android.database.sqlite.SQLiteDatabase db = renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager.getDatabase();
		// Fetching alice first puts a local row in place before the upgrade.
		assertEquals(1, fetchUser("alice"));
		// Marks a schema change for the onOpen that follows; it is set again before the second
		// call.
		ZenlaNoManager.didInnerSchemaChanged = true;
		new renbedor.ZenlaNo.sqlDB.database.LiSQLiteHelper(app).onOpen(db);
		assertEquals("34.78", local("SELECT UserLocationLong FROM tbl_User WHERE UserName='alice'"));
		// The leftover copy stands for an upgrade cut short. The next upgrade must still succeed
		// and keep both users' rows.
		db.execSQL("CREATE TABLE temp_tbl_User AS SELECT * FROM tbl_User");
		assertEquals(1, fetchUser("bob"));
		ZenlaNoManager.didInnerSchemaChanged = true;
		new renbedor.ZenlaNo.sqlDB.database.LiSQLiteHelper(app).onOpen(db);
		assertEquals("2.35", local("SELECT UserLocationLong FROM tbl_User WHERE UserName='bob'"));
		assertEquals("34.78", local("SELECT UserLocationLong FROM tbl_User WHERE UserName='alice'"));
	}

	/** Reads the named user from the server into the local copy; returns how many came. */
	private static int fetchUser(String name) throws Exception
	{
		renbedor.ZenlaNo.communication.LiQuery query = new renbedor.ZenlaNo.communication.LiQuery();
		query.setFilter(new renbedor.ZenlaNo.communication.LiFilters(com.renbedor.User.UserData.LiFieldUser.UserName,
				renbedor.ZenlaNo.communication.LiFilters.Operation.EQUAL, name));
		return com.renbedor.User.User.getArrayWithQuery(query, LiRequestConst.QueryKind.FULL).size();
	}

	/** UPDATE_ACTION_BUNDLE_VERSION requests the stand-in received (nothing else here goes to UpdateDatabase). */
	private int updates()
	{
		// Counts every log entry named "UpdateDatabase".
		return Collections.frequency(server.getRequestLog(), "UpdateDatabase");
	}

	private static boolean isStoredLocally(String className, String id)
	{
		// The table and id column come from the class name, e.g. "Promotion" gives tbl_Promotion
		// and PromotionID.
		Cursor cursor = LiObjRequest.GetRawSQL("SELECT COUNT(*) FROM tbl_" + className + " WHERE " + className + "ID=?",
				new String[] {id});
		cursor.moveToFirst();
		boolean stored = cursor.getInt(0) == 1;
		cursor.close();
		return stored;
	}

	@Test
	public void nullContextIsReportedThroughTheCallback()
	{
		final LiErrorHandler[] failure = new LiErrorHandler[1];
		Renbedor.initializeRenbedor(null, "sample-app-key", new LiObjRequest.LiCallbackInitialize()
		{
			public void onCompleteInitialize()
			{
				fail("init must not complete without a context");
			}

			public void onFailure(LiErrorHandler exception)
			{
				failure[0] = exception;
			}
		});
		// No wait is needed: the failure is reported before initializeRenbedor returns.
		assertNotNull(failure[0]);
	}
}
