package example;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.Renbedor;

/**
 * Starts ExampleActivity under Robolectric against the back-end stand-in (LiBackendTestCase starts it on
 * 127.0.0.1 and points LiConfig.ServerUrl at it), taps "Run" once init has completed and checks what the
 * calls returned. Run alone: mvn -B -q test -Dtest=ExampleActivityRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityRun extends LiBackendTestCase
{
	@Test
	public void exampleRunsAgainstTheStandIn() throws Exception
	{
		// setup() runs onCreate, which starts the SDK init.
		final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The button is enabled only by the init callback.
		waitFor(() -> activity.runButton.isEnabled());
		// The app's schema would hold the "Score" table from its start.
		createAppTable(ExampleActivity.createScoreDB());
		activity.runButton.performClick();
		// performClick starts a worker thread; waitFor drives the main looper until it sets done.
		waitFor(() -> activity.done);

		assertNull(activity.error);
		Map<String, Object> user = server.getObject("User", activity.userId);
		// The device on the server is linked to the user the app got.
		assertEquals(activity.userId, server.getDevice(Renbedor.getDeviceUID()).get("DeviceUser"));
		assertEquals(2, activity.savedIds.size());
		assertEquals("ann", server.getObject("Score", activity.savedIds.get(0)).get("ScoreName"));
		assertEquals("ben", server.getObject("Score", activity.savedIds.get(1)).get("ScoreName"));
		assertEquals(Arrays.asList("ann", "ben"), activity.queriedNames);
		assertEquals(((Number) user.get("UserMainCurrencyBalance")).intValue(), activity.mainBalance);
		// Allows up to a minute between the server's clock and the test's.
		assertTrue(Math.abs(activity.serverTime - System.currentTimeMillis()) < 60000);
	}
}
