package renbedor.ZenlaNo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renbedor.ZenlaNo.communication.LiObjRequest;

@RunWith(RobolectricTestRunner.class)
public class RenbedorInitTest extends LiBackendTestCase
{
	@Test
	public void initRegistersTheDeviceAndCompletes() throws Exception
	{
		assertNull(initSdk());
		assertTrue(Renbedor.isInitialized());
		String deviceId = Renbedor.getDeviceUID();
		assertNotNull(server.getDevice(deviceId));
		assertNotNull(Renbedor.getCurrentUser().UserID);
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
		assertNotNull(failure[0]);
	}
}
