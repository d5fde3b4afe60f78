package renbedor.ZenlaNo;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;

import renbedor.ZenlaNo.communication.LiCallback.LiCallbackGetCachedFile;
import renbedor.ZenlaNo.communication.LiUtility;

/**
 * Files the back end serves, downloaded once through LiFileCacher and LiURL, read back from
 * the cache, deleted; a URL that fails reported through the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LiFileCacherTest extends LiBackendTestCase
{
	/**
	 * Content of hello.txt as the back end serves it.
	 */
	private static final String HELLO = "Hello from the back end\n";

	/** What one cache call handed back to the app. */
	private static class Result implements LiCallbackGetCachedFile
	{
		/**
		 * Set last from the callback, after the fields that callback fills.
		 */
		volatile boolean done;
		Bitmap bitmap;
		String text;
		LiErrorHandler error;

		public void onSuccessfull(InputStream is)
		{
			try
			{
				text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				is.close();
			}
			catch (java.io.IOException e)
			{
				throw new AssertionError(e);
			}
			done = true;
		}

		public void onSuccessfullBitmap(Bitmap bm)
		{
			bitmap = bm;
			done = true;
		}

		public void onFailure(LiErrorHandler e)
		{
			error = e;
			done = true;
		}
	}

	private static Result waitForResult(Result result) throws Exception
	{
		waitFor(() -> result.done);
		return result;
	}

	private File cacheFolder()
	{
		// The cache folder is the application ID under the app's files directory.
		return new File(app.getFilesDir(), LiConfigInner.getApplicationId());
	}

	@Test
	public void filesAreDownloadedOnceThenReadFromTheCacheAndDeleted() throws Exception
	{
		assertNull(initSdk());
		final String sword = server.getUrl() + "/files/sword.png";
		String hello = server.getUrl() + "/files/hello.txt";
		// init caches the store's images: the sword is fetched once
		waitFor(() -> LiFileCacher.fileHash.contains(sword));
		// The server counts the requests for each file, so a cache hit shows as an unchanged
		// count.
		assertEquals(1, server.getFileHits("files/sword.png"));

		// read back from the cache, with no request
		Result bitmap = new Result();
		new LiURL(sword).getBitmapFile(bitmap);
		assertEquals(1, waitForResult(bitmap).bitmap.getWidth());
		assertEquals(1, LiFileCacher.getBitmapFromCache(sword, 1).getHeight());
		assertEquals(1, server.getFileHits("files/sword.png"));

		// a file: downloaded once, then read from the cache
		Result file = new Result();
		LiFileCacher.getFileFromCache(hello, file);
		assertEquals(HELLO, waitForResult(file).text);
		Result cached = new Result();
		new LiURL(hello).getFile(cached);
		assertEquals(HELLO, waitForResult(cached).text);
		assertEquals(1, server.getFileHits("files/hello.txt"));

		// a deleted file is downloaded again
		assertTrue(LiFileCacher.deleteFile(hello));
		// A cached file is named after its URL escaped by escapeBackslash.
		assertFalse(new File(cacheFolder(), LiUtility.LiStringEscapeUtils.escapeBackslash(hello)).exists());
		Result again = new Result();
		LiFileCacher.getFileFromCache(hello, again);
		assertEquals(HELLO, waitForResult(again).text);
		assertEquals(2, server.getFileHits("files/hello.txt"));

		// after deleteAllFiles every file is downloaded again
		LiFileCacher.deleteAllFiles();
		assertEquals(0, cacheFolder().list().length);
		Result swordAgain = new Result();
		LiFileCacher.getBitmapFromCache(sword, swordAgain);
		assertEquals(1, waitForResult(swordAgain).bitmap.getWidth());
		assertEquals(2, server.getFileHits("files/sword.png"));

		// a URL that fails is reported through the callback, for a bitmap and for a file
		Result missingBitmap = new Result();
		LiFileCacher.getBitmapFromCache(server.getUrl() + "/files/missing.png", missingBitmap);
		assertNotNull(waitForResult(missingBitmap).error);
		Result missingFile = new Result();
		new LiURL(server.getUrl() + "/files/missing.txt").getFile(missingFile);
		assertNotNull(waitForResult(missingFile).error);

		// a failed download leaves no file: after a restart (the cached URLs read again from the
		// files) the missing file is still asked for and still fails
		LiFileCacher.fileHash.clear();
		LiFileCacher.getInstance().initList();
		Result missingAfterRestart = new Result();
		new LiURL(server.getUrl() + "/files/missing.txt").getFile(missingAfterRestart);
		assertNotNull(waitForResult(missingAfterRestart).error);
		// A second hit shows the failed download left nothing in the cache.
		assertEquals(2, server.getFileHits("files/missing.txt"));
	}

	/** Real decoding (NATIVE), so that a file that is no picture decodes to nothing. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void filesThatCannotBeReadAreReportedThroughTheCallback() throws Exception
	{
		assertNull(initSdk());
		String hello = server.getUrl() + "/files/hello.txt";

		// a downloaded file that is not a picture, asked for as a bitmap
		Result notAPicture = new Result();
		LiFileCacher.getBitmapFromCache(hello, notAPicture);
		assertNotNull(waitForResult(notAPicture).error);
		// The file stays listed even though it does not decode.
		assertTrue(LiFileCacher.fileHash.contains(hello));

		// a relative file name, which is neither a URL nor a file URI
		Result relative = new Result();
		LiFileCacher.getBitmapFromCache("hello.txt", relative);
		assertNotNull(waitForResult(relative).error);

		// a cached file that is gone from the cache folder
		assertTrue(new File(cacheFolder(), LiUtility.LiStringEscapeUtils.escapeBackslash(hello)).delete());
		try
		{
			// The synchronous call throws for a gone file, while the callback calls below report
			// it as an error.
			LiFileCacher.getBitmapFromCache(hello, 1);
			fail("a file that is gone is not read");
		}
		catch (java.io.FileNotFoundException expected)
		{
		}
		Result goneBitmap = new Result();
		LiFileCacher.getBitmapFromCache(hello, goneBitmap);
		assertNotNull(waitForResult(goneBitmap).error);
		Result goneFile = new Result();
		LiFileCacher.getFileFromCache(hello, goneFile);
		assertNotNull(waitForResult(goneFile).error);
	}
}
