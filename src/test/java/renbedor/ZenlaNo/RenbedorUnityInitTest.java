package renbedor.ZenlaNo;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.renbedor.RenbedorManager.LiConfig;


/**
 * Init under Unity: the game's assets hold RenbedorConfig.xml, and the settings come from it instead of
 * LiConfig. Only this test's context serves the file (from an apk of its own), so no other test runs as
 * Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class RenbedorUnityInitTest extends LiBackendTestCase
{
	@Test
	public void unityInitTakesItsSettingsFromRenbedorConfigXml() throws Exception
	{
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>\n"
				+ "<key><key_name>SERVER_URL</key_name><key_value>" + server.getUrl() + "</key_value></key>\n"
				+ "<key><key_name>SANDBOX</key_name><key_value>false</key_value></key>\n"
				+ "<key><key_name>ENABLE_IAP</key_name><key_value>false</key_value></key>\n"
				// A setting left empty, and one without its value, read as empty text.
				+ "<key><key_name>FB_APPLICATION_KEY</key_name><key_value></key_value></key>\n"
				+ "<key><key_name>CHARTBOOST_ID</key_name></key>\n"
				+ "</config>\n";
		// Unity keeps the name the developer gave the file; it is found whatever its case.
		final AssetManager assets = assetsWith("renbedorconfig.xml", xml);
		Context game = new ContextWrapper(app)
		{
			@Override
			public AssetManager getAssets()
			{
				return assets;
			}

			@Override
			public Context getApplicationContext()
			{
				// Returns the wrapper itself, so code that goes to the application context still
				// sees these assets.
				return this;
			}
		};
		// LiConfig points nowhere: only the file's SERVER_URL reaches the stand-in.
		LiConfig.ServerUrl = "http://127.0.0.1:1";

		assertNull(initSdk(game));
		assertTrue(LiConfigInner.isUnity);
		// A registered device shows init reached the server through the file's SERVER_URL.
		assertNotNull(server.getDevice(Renbedor.getDeviceUID()));
		// LiConfig is sandbox with IAP on; the file says neither.
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(ZenlaNoManager.isIAPenabled);
		// Both the empty value and the missing value read as "".
		assertEquals("", LiConfigInner.getFbApplicationKey());
		assertEquals("", LiConfigInner.getCahartboostId());
	}

	/** An AssetManager over an apk of its own that holds one file in assets/. */
	private static AssetManager assetsWith(String name, String content) throws Exception
	{
		File apk = File.createTempFile("unity", ".apk");
		// The temporary apk is removed when the JVM exits.
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			// Only entries under assets/ in the apk are served as assets.
			zip.putNextEntry(new ZipEntry("assets/" + name));
			zip.write(content.getBytes("UTF-8"));
			zip.closeEntry();
		}
		AssetManager assets = new AssetManager();
		// addAssetPath returns 0 when the path could not be added.
		assertTrue(assets.addAssetPath(apk.getPath()) != 0);
		return assets;
	}
}
