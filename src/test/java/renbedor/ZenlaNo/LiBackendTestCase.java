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
		server = new LiBackendServer(0).start();
		LiConfig.ServerUrl = server.getUrl();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
	}

	@After
	public void stopBackend()
	{
		server.stop();
	}

	/** Initializes the SDK as an app does and waits for the init callback; returns the failure, if any. */
	protected LiErrorHandler initSdk() throws Exception
	{
		final boolean[] completed = new boolean[1];
		final LiErrorHandler[] failure = new LiErrorHandler[1];
		Renbedor.initializeRenbedor(app, LiConfig.getApplicationKey(), new LiObjRequest.LiCallbackInitialize()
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
		waitFor(() -> completed[0] || failure[0] != null);
		return failure[0];
	}

	/** Runs the main looper until the condition holds, as the app's main thread would. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
