package renbedor.ZenlaNo.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import renbedor.LiJson.LiJSONObject;
import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.LiField;
import renbedor.ZenlaNo.communication.LiDataObjectTest.Result;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.communication.LiRequestConst.RequestAction;
import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;

/**
 * A file attached to an object of an app class, put to the bucket with credentials from the
 * back end, online and after returning online.
 */
@RunWith(RobolectricTestRunner.class)
public class LiFileUploadTest extends LiBackendTestCase
{
	/** The fields of the app class "Hero", as an app declares them. */
	enum LiFieldHero implements LiField
	{
		HeroID, HeroName, HeroAvatar
	}

	/**
	 * The local table for Hero. Its avatar column is TEXT and ends up holding the file's URL.
	 */
	static LiDbObject heroTable()
	{
		LiDbObject table = new LiDbObject();
		table.put("LiClassName", "Hero");
		table.put(LiFieldHero.HeroID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
		table.put(LiFieldHero.HeroName, ZenlaNoDBmanager.TEXT, "");
		table.put(LiFieldHero.HeroAvatar, ZenlaNoDBmanager.TEXT, "");
		return table;
	}

	/** Saves a Hero (online: the server's id; offline: the local id). */
	static String addHero(String name) throws Exception
	{
		LiObjRequest request = LiDataObjectTest.request("Hero", RequestAction.ADD_ACTION);
		request.addParametersArrayValue(LiFieldHero.HeroName, name);
		return LiDataObjectTest.start(request).response.newObjID;
	}

	/** Attaches the file to the Hero's avatar, as an app does. */
	static Result upload(String heroId, File file) throws Exception
	{
		LiObjRequest request = LiDataObjectTest.request("Hero", RequestAction.UPLOAD_FILE);
		request.setRecordID(heroId);
		request.setFilePath(file.getPath());
		request.setFileFieldName(LiFieldHero.HeroAvatar);
		return LiDataObjectTest.send(request);
	}

	/**
	 * Written to the app's cache dir as UTF-8, so bucketFile can compare the content as a string.
	 */
	File file(String name, String content) throws Exception
	{
		File file = new File(app.getCacheDir(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The file actions (kind 4) still waiting in the local queue. */
	static int pendingFiles()
	{
		// local is a helper from the base test case. The count is parsed from its string result.
		return Integer.parseInt(local("SELECT COUNT(*) FROM tbl_Action WHERE DbActionKind = 4"));
	}

	/** The server's copy of the Hero with this name. */
	Map<String, Object> serverHero(String name)
	{
		for (Map<String, Object> hero : server.getObjects("Hero"))
			if (name.equals(hero.get("HeroName")))
				return hero;
		return null;
	}

	/** The content the bucket holds under the URL. */
	String bucketFile(String url)
	{
		// The bucket key is the URL without the server's base URL. Returns null when nothing is
		// stored under it.
		byte[] content = server.getFile(url.substring(server.getUrl().length()));
		return content == null ? null : new String(content, StandardCharsets.UTF_8);
	}

	private int count(String method)
	{
		return Collections.frequency(server.getRequestLog(), method);
	}

	/** Switches the device's network and tells the SDK, as the system's connectivity broadcast does. */
	private void setOnline(boolean online, NetworkInfo network) throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the device reports being offline.
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
		// Runs the queued broadcast so that the receiver has acted before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Returns online and waits until the SDK has sent what waited (Renbedor.setFinishSyncOfflineOperation). */
	private void returnOnline(NetworkInfo network) throws Exception
	{
		final boolean[] synced = new boolean[1];
		// offline, the callback is called at once; the next call comes when the sync ends
		Renbedor.setFinishSyncOfflineOperation(new LiObjRequest.LiCallbackInitialize()
		{
			public void onCompleteInitialize()
			{
				synced[0] = true;
			}

			public void onFailure(LiErrorHandler exception)
			{
			}
		});
		// Cleared after registering: offline, the callback fires during the call itself, and that
		// call must not count as the sync.
		synced[0] = false;
		setOnline(true, network);
		waitFor(() -> synced[0]);
	}

	@Test
	public void fileAttachedToAnObjectOnlineAndAfterReturningOnline() throws Exception
	{
		assertNull(initSdk());
		createAppTable(heroTable());
		// Captured while online, so that setOnline can bring the same network back.
		NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		// online: credentials from the back end, the file put to the bucket, the field holds its URL
		String ann = addHero("ann");
		Result uploaded = upload(ann, file("ann.png", "ann's avatar"));
		assertNull(uploaded.error);
		String annUrl = uploaded.response.newObjID;
		assertTrue(annUrl, annUrl.startsWith(server.getUrl() + "/appsmaterials/SAMPLE-APP-ID/"));
		assertEquals("ann's avatar", bucketFile(annUrl));
		assertEquals(annUrl, server.getObject("Hero", ann).get("HeroAvatar"));
		assertEquals(annUrl, local("SELECT HeroAvatar FROM tbl_Hero WHERE HeroID = ?", ann));
		// The first upload fetches credentials once. Later uploads reuse the stored ones.
		assertEquals(1, count("GetAmazonCredentials"));
		assertEquals(0, pendingFiles());

		// offline: a new hero and its avatar wait; the app is told the file is not sent yet
		setOnline(false, network);
		String ben = addHero("ben");
		Result offline = upload(ben, file("ben.png", "ben's avatar"));
		// The app gets a communication error, yet the file stays queued.
		assertEquals(RenbedorResponse.COMMUNICATION_ERROR, offline.error.errorType);
		assertNull(serverHero("ben"));
		assertEquals(1, pendingFiles());

		// back online: the hero is sent, then its avatar, once
		returnOnline(network);
		Map<String, Object> benOnServer = serverHero("ben");
		String benUrl = (String) benOnServer.get("HeroAvatar");
		assertEquals("ben's avatar", bucketFile(benUrl));
		// The local row is now keyed by the server's id, not the offline one.
		assertEquals(benUrl, local("SELECT HeroAvatar FROM tbl_Hero WHERE HeroID = ?", (String) benOnServer.get("_id")));
		assertEquals(0, pendingFiles());
		// A second return online must not send anything again. Both avatars keep their URLs.
		setOnline(false, network);
		returnOnline(network);
		assertEquals(benUrl, serverHero("ben").get("HeroAvatar"));
		assertEquals(annUrl, server.getObject("Hero", ann).get("HeroAvatar"));

		// credentials stored from an earlier server are refused by the bucket: new ones are fetched once and the file put
		LiObjRequest.getSharedPrefrences().putStringValueToSharedPref("AWS_ACCESS_KEY_ID", "ASIAEARLIERSERVER");
		LiObjRequest.getSharedPrefrences().putStringValueToSharedPref("AWS_DATE", String.valueOf(System.currentTimeMillis()));
		Result refreshed = upload(ann, file("ann2.png", "ann's new avatar"));
		assertNull(refreshed.error);
		assertEquals("ann's new avatar", bucketFile(refreshed.response.newObjID));
		assertEquals(refreshed.response.newObjID, server.getObject("Hero", ann).get("HeroAvatar"));
		assertEquals(2, count("GetAmazonCredentials"));

		// a file that does not exist is reported to the app
		Result missing = upload(ann, new File(app.getCacheDir(), "missing.png"));
		// send, not start, because an error is expected.
		assertEquals(RenbedorResponse.COMMUNICATION_ERROR, missing.error.errorType);

		// a file for a new object whose local add fails is reported to the app
		LiObjRequest orphan = LiDataObjectTest.request("NoSuchClass", RequestAction.UPLOAD_FILE);
		// With no record id the class has no table, so the local add fails before anything is
		// queued.
		orphan.setFilePath(file("orphan.png", "orphan").getPath());
		orphan.setFileFieldName(LiFieldHero.HeroAvatar);
		assertEquals(RenbedorResponse.RESPONSE_ERROR, LiDataObjectTest.send(orphan).error.errorType);

		// it leaves nothing in the queue: a file queued offline after it is sent on returning online
		setOnline(false, network);
		// Checks that the failed upload left no queue entry that holds back later ones.
		upload(ann, file("ann3.png", "ann's offline avatar"));
		returnOnline(network);
		assertEquals("ann's offline avatar", bucketFile((String) server.getObject("Hero", ann).get("HeroAvatar")));
		assertEquals(0, pendingFiles());

		// a queued file deleted before the return is dropped, and the file queued after it is still sent at the first return
		setOnline(false, network);
		File scan = file("scan.png", "ann's scan");
		upload(ann, scan);
		upload(ann, file("bronze.png", "ann's bronze"));
		assertEquals(2, pendingFiles());
		// Deleted while still queued, so that only bronze can reach the bucket. Both entries must
		// still leave the queue.
		assertTrue(scan.delete());
		returnOnline(network);
		assertEquals("ann's bronze", bucketFile((String) server.getObject("Hero", ann).get("HeroAvatar")));
		assertEquals(0, pendingFiles());

		// a file action queued for an object made offline still passes the queue's check once the object has its server id
		ZenlaNoDBmanager db = LiObjRequest.getDatasourceWriter();
		// A queued offline add under the local id temp_cat, followed by a file action for the same
		// object.
		long add = db.updateActionTable("Hero", ZenlaNoDBmanager.ACTION_ADD, false, new LiJSONObject().put("HeroName", "cat"), "temp_cat", "0");
		long fileAction = db.addFileToAction("Hero", "temp_cat", "HeroAvatar", file("cat.png", "cat's avatar").getPath());
		// Finishing the add puts the server id into the actions still queued for temp_cat.
		db.deleteActionAndUpdateItem(add, System.currentTimeMillis(), "5a00000000000000000000c1");
		Cursor row = db.getActionById(fileAction);
		assertTrue(row.moveToFirst());
		assertEquals("5a00000000000000000000c1", row.getString(row.getColumnIndex("DbActionLocalClassID")));
		assertTrue(db.validateCursor(row));
		row.close();
	}
}
