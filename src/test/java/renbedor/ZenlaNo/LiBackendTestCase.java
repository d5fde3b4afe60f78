package renbedor.ZenlaNo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.renbedor.RenbedorManager.LiConfig;

import renbedor.backend.LiBackendServer;
import renbedor.ZenlaNo.communication.LiObjRequest;

/**
 * Base of the tests that run the SDK against the back-end stand-in: starts a fresh stand-in on
 * 127.0.0.1, points LiConfig at it and grants what an app's manifest would.
 */
public abstract class LiBackendTestCase
{
	protected LiBackendServer server;
	protected Application app;

	@Before
	public void startBackend() throws Exception
	{
		// Port 0 lets the system pick a free port; getUrl reports the one chosen.
		server = new LiBackendServer(0).start();
		// ServerUrl is static, so each test points the SDK at its own fresh server.
		LiConfig.ServerUrl = server.getUrl();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
	}

	@After
	public void stopBackend()
	{
		// Runs after each test, so the next test's server starts with fresh data.
		server.stop();
	}

	/** Initializes the SDK as an app does and waits for the init callback; returns the failure, if any. */
	protected LiErrorHandler initSdk() throws Exception
	{
		return initSdk(app);
	}

	/** The same with the context an app or game passes. */
	protected static LiErrorHandler initSdk(android.content.Context context) throws Exception
	{
		// One-element arrays let the anonymous callback set values the method reads.
		final boolean[] completed = new boolean[1];
		final LiErrorHandler[] failure = new LiErrorHandler[1];
		Renbedor.initializeRenbedor(context, LiConfig.getApplicationKey(), new LiObjRequest.LiCallbackInitialize()
		{
			public void onCompleteInitialize()
			{
				completed[0] = true;
			}

			public void onFailure(LiErrorHandler exception)
			{
				failure[0] = exception;
			}
		});
		// Returns once either callback has run: null after success, the error after a failure.
		waitFor(() -> completed[0] || failure[0] != null);
		return failure[0];
	}

	/**
	 * Restarts the stand-in on a copy of its data file with objects added to one class (a JSON array),
	 * for data the shared file lacks; LiConfig follows the new server. Call before initSdk().
	 */
	protected void restartBackendWith(String className, String objectsJson) throws Exception
	{
		// The path is relative to the working directory, which has to be the project root.
		byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/renbedor/backend/backend-data.json"));
		org.json.JSONObject data = new org.json.JSONObject(new String(bytes, "UTF-8"));
		org.json.JSONObject collections = data.getJSONObject("Collections");
		org.json.JSONArray objects = collections.optJSONArray(className) != null ? collections.getJSONArray(className)
				: new org.json.JSONArray();
		org.json.JSONArray added = new org.json.JSONArray(objectsJson);
		for (int i = 0; i < added.length(); i++)
		{
			// Appended after the objects the class already has in the file.
			objects.put(added.get(i));
		}
		collections.put(className, objects);
		java.io.File file = java.io.File.createTempFile("backend-data", ".json");
		file.deleteOnExit();
		java.nio.file.Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		// The old server is stopped first; the new one starts from the file, without the old one's
		// changes.
		server.stop();
		server = new LiBackendServer(0, file.getPath()).start();
		// Follows the new port, as startBackend does.
		LiConfig.ServerUrl = server.getUrl();
	}

	/**
	 * Builds the local table of an app class the way ZenlaNoDBBuilder builds those an app declares in
	 * LiManager.getDataBaseCreation(); call after initSdk().
	 */
	protected static void createAppTable(renbedor.ZenlaNo.sqlDB.database.LiDbObject table) throws Exception
	{
		// buildSchema is private and is reached by reflection, so its signature has to match these
		// parameter types.
		java.lang.reflect.Method build = renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder.class.getDeclaredMethod(
				"buildSchema", android.database.sqlite.SQLiteDatabase.class, renbedor.ZenlaNo.sqlDB.database.LiDbObject.class);
		build.setAccessible(true);
		build.invoke(null, renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager.getDatabase(), table);
	}

	/** The first column of the first row of a query on the local database, or null. */
	protected static String local(String sql, String... args)
	{
		android.database.Cursor cursor = LiObjRequest.GetRawSQL(sql, args);
		// An empty result gives null.
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	/** Runs the main looper until the condition holds, as the app's main thread would. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Each wait fails after 60 seconds.
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// SDK callbacks posted to the main looper run only when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives the SDK's background threads time to work.
			Thread.sleep(10);
		}
		// Runs what was posted just before the condition held, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
