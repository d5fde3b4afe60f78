package renbedor.ZenlaNo;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server time: Renbedor.getServerTime asks the back end (GET_SERVER_TIME) for its clock. */
@RunWith(RobolectricTestRunner.class)
public class RenbedorServerTimeTest extends LiBackendTestCase
{
	@Test
	public void serverTimeIsTheBackEndClock() throws Exception
	{
		assertNull(initSdk());

		long before = System.currentTimeMillis();
		Object time = offMainThread(Renbedor::getServerTime);
		long after = System.currentTimeMillis();
		// The back end runs on this machine's clock, so its time must fall between before and
		// after.
		assertTrue("server time " + time, time instanceof Long && (Long) time >= before && (Long) time <= after);
		assertTrue(server.getRequestLog().contains("GetServerTime"));

		// with the back end gone there is no time to give: the call throws
		server.stop();
		Object none = offMainThread(Renbedor::getServerTime);
		// What getServerTime threw is returned by offMainThread as the result.
		assertTrue("no server time " + none, none instanceof LiErrorHandler);
		assertEquals("Server Unavailable", ((LiErrorHandler) none).getMessage());
	}

	/** Runs a synchronous SDK call on a worker thread, as an app must; its result or what it threw. */
	private static Object offMainThread(Callable<Object> call) throws Exception
	{
		final Object[] result = new Object[1];
		Thread worker = new Thread(() -> {
			try
			{
				result[0] = call.call();
			}
			catch (Exception e)
			{
				// A thrown exception is returned as the result so the caller can check its type
				// and message.
				result[0] = e;
			}
		});
		worker.start();
		// join gives up after 20 s; isAlive then fails the test instead of leaving a hanging call
		// unnoticed.
		worker.join(20000);
		assertFalse("timed out", worker.isAlive());
		return result[0];
	}
}
