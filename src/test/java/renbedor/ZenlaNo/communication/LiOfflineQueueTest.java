/*
 * Writes made while offline are queued and then sent when the network returns. The test seeds the
 * server with one Score, starts the SDK, waits for the init's own sync and makes two online adds.
 * It then cuts the network with setNetwork and makes adds, updates, a delete, a refused user
 * request and a file upload, all while offline. Finally it restores the network, waits for the
 * sync-finished callback and checks the server and local copy. The shared syncs counter is reset
 * before going offline, so that any later call must come from the return online.
 */
package renbedor.ZenlaNo.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.communication.LiDataObjectTest.LiFieldScore;
import renbedor.ZenlaNo.communication.LiDataObjectTest.Result;
import renbedor.ZenlaNo.communication.LiRequestConst.QueryKind;
import renbedor.ZenlaNo.communication.LiRequestConst.RequestAction;

/**
 * Writes made offline stay in the local queue and are sent when the connectivity receiver
 * (ZenlaNoManager) hears the network come back; the sync-finished callback is called.
 */
@RunWith(RobolectricTestRunner.class)
public class LiOfflineQueueTest extends LiBackendTestCase
{
	/**
	 * Id under which restartBackendWith seeds the one Score the server holds before init; the
	 * offline upload targets it, and the end reads its photo URL back from the server.
	 */
	private static final String REMOTE_ID = "5a00000000000000000000c1";

	/** Switches the network as Android would and sends the CONNECTIVITY_CHANGE broadcast. */
	private void setNetwork(boolean connected)
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both states set a NetworkInfo, and only its connected flag and state differ, so the
		// receiver must judge from those rather than from a missing network.
		shadowOf(cm).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
						NetworkInfo.State.DISCONNECTED));
		// The extra is the negation of connected, matching what the system broadcast carries.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
		// Idling the main looper delivers the broadcast to the receiver before this method
		// returns, so the getIsOnline check right after the call already sees the new state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int queuedWrites()
	{
		// Counts only action kinds 1 to 3. The file upload queued offline is not counted, so the
		// expected count stays 4 after it.
		Cursor cursor = LiObjRequest.GetRawSQL("SELECT COUNT(*) FROM tbl_Action WHERE DbActionKind IN (1,2,3)", null);
		// COUNT(*) always yields exactly one row, so the result of moveToFirst is not checked.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	private static String localPhoto(String id)
	{
		Cursor cursor = LiObjRequest.GetRawSQL("SELECT ScorePhoto FROM tbl_Score WHERE ScoreID=?", new String[] { id });
		// A missing row gives null instead of failing on an empty cursor.
		String photo = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return photo;
	}

	/**
	 * A null id, a null name or negative points leave that part out. For example, the delete
	 * passes (gone, null, -1), so only the record id is set, and adds pass a null id.
	 */
	private static LiObjRequest write(RequestAction action, String id, String name, int points) throws Exception
	{
		LiObjRequest request = LiDataObjectTest.request("Score", action);
		if (id != null)
		{
			request.setRecordID(id);
		}
		if (name != null)
		{
			request.addParametersArrayValue(LiFieldScore.ScoreName, name);
		}
		if (points >= 0)
		{
			request.addParametersArrayValue(LiFieldScore.ScorePoints, Integer.valueOf(points));
		}
		return request;
	}

	private static Result localScores() throws Exception
	{
		LiObjRequest request = LiDataObjectTest.request("Score", RequestAction.GET_ARRAY);
		// A filter of points above -1 matches every Score here, since all points in this test are
		// 1 or more.
		request.setQueryToRequest(LiDataObjectTest.pointsAbove(-1));
		request.setGet(QueryKind.LOCAL);
		return LiDataObjectTest.start(request);
	}

	@Test
	public void offlineWritesAreSentWhenTheNetworkReturns() throws Exception
	{
		restartBackendWith("Score", "[{\"_id\":\"" + REMOTE_ID + "\",\"ScoreName\":\"remote\",\"ScorePoints\":5}]");
		assertNull(initSdk());
		LiBackendTestCase.createAppTable(LiDataObjectTest.scoreTable());
		// Atomic because the callback may run on another thread while waitFor polls from the test
		// thread.
		final AtomicInteger syncs = new AtomicInteger();
		Renbedor.setFinishSyncOfflineOperation(new LiObjRequest.LiCallbackInitialize()
		{
			public void onCompleteInitialize()
			{
				syncs.incrementAndGet();
			}

			public void onFailure(LiErrorHandler exception)
			{
				fail(exception.getMessage());
			}
		});
		// The init's own sync ends too.
		waitFor(() -> syncs.get() > 0);

		// Both adds are made online, so they return server ids and reach the server.
		String kept = LiDataObjectTest.start(write(RequestAction.ADD_ACTION, null, "kept", 1)).response.newObjID;
		String gone = LiDataObjectTest.start(write(RequestAction.ADD_ACTION, null, "gone", 2)).response.newObjID;

		// From here on as for an app whose LiConfig leaves the store (IAP) off.
		ZenlaNoManager.isIAPenabled = false;
		setNetwork(false);
		assertFalse(ZenlaNoManager.getIsOnline());
		// Reset so the check at the end of the offline phase proves that none of the offline
		// operations called the sync-finished callback.
		syncs.set(0);

		// Offline: two adds (one changed again, one made with startSync), an update and a delete, kept
		// locally and queued.
		String added = LiDataObjectTest.start(write(RequestAction.ADD_ACTION, null, "added", 3)).response.newObjID;
		// The response of startSync is not checked; the row is shown to exist by the "other" name
		// in the local read below.
		write(RequestAction.ADD_ACTION, null, "other", 4).startSync();
		LiDataObjectTest.start(write(RequestAction.UPDATE_ACTION, added, null, 30));
		LiDataObjectTest.start(write(RequestAction.UPDATE_ACTION, kept, null, 10));
		LiDataObjectTest.start(write(RequestAction.DELETE_ACTION, gone, null, -1));
		// An offline add gets an id with the "temp_" prefix, which the sync later replaces
		// (checked after the return).
		assertTrue(added.startsWith("temp_"));
		assertEquals(Arrays.asList("added", "kept", "other"), LiDataObjectTest.sorted(localScores().names));
		// The server still holds remote, kept and gone, which shows that no offline write was
		// sent.
		assertEquals(3, server.getObjects("Score").size());
		assertEquals(1L, ((Number) server.getObject("Score", kept).get("ScorePoints")).longValue());
		// Five writes but four queued rows: the update of the still-unsent "added" object does not
		// get a row of its own.
		assertEquals(4, queuedWrites());

		// User operations are not queued: offline they are refused at once.
		final LiErrorHandler[] refused = new LiErrorHandler[1];
		LiObjRequest forgot = LiDataObjectTest.request("User", RequestAction.FORGOT_PASSWORD);
		forgot.addParametersArrayValue("UserName", "alice");
		forgot.setCallback(new LiCallback.LiCallbackUser()
		{
			public void onSuccessfull(RequestAction action)
			{
				fail("sent while offline");
			}

			public void onFailure(RequestAction action, LiErrorHandler error)
			{
				refused[0] = error;
			}
		});
		forgot.startASync();
		// The refusal arrives through the callback. The check after the return online also shows
		// that the request was never sent later.
		waitFor(() -> refused[0] != null);
		assertEquals(RenbedorResponse.COMMUNICATION_ERROR, refused[0].getErrorType());

		// An offline file upload for an object only the server has keeps the path on the local copy.
		File photo = File.createTempFile("photo", ".png");
		photo.deleteOnExit();
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		LiObjRequest upload = LiDataObjectTest.request("Score", RequestAction.UPLOAD_FILE);
		upload.setRecordID(REMOTE_ID);
		upload.setFilePath(photo.getPath());
		upload.setFileFieldName(LiFieldScore.ScorePhoto);
		Result uploaded = LiDataObjectTest.send(upload);
		assertEquals(RenbedorResponse.COMMUNICATION_ERROR, uploaded.error.getErrorType());
		// The local copy holds the file path until the upload is done.
		assertEquals(photo.getPath(), localPhoto(REMOTE_ID));
		assertEquals(0, syncs.get());

		// Back online: the queue is sent, the local ids become the server's, and the callback is called.
		setNetwork(true);
		waitFor(() -> syncs.get() > 0);
		assertEquals(0, queuedWrites());
		assertFalse(server.getRequestLog().contains("ForgotPassword"));
		List<String> names = new ArrayList<>();
		for (Map<String, Object> score : server.getObjects("Score"))
		{
			names.add((String) score.get("ScoreName"));
		}
		assertEquals(Arrays.asList("added", "kept", "other", "remote"), LiDataObjectTest.sorted(names));
		assertNull(server.getObject("Score", gone));
		assertEquals(10L, ((Number) server.getObject("Score", kept).get("ScorePoints")).longValue());
		Result local = localScores();
		// Names and ids are filled in the same cursor loop, so equal indexes belong to the same
		// row.
		String addedId = local.ids.get(local.names.indexOf("added"));
		assertFalse(addedId.startsWith("temp_"));
		assertEquals(30L, ((Number) server.getObject("Score", addedId).get("ScorePoints")).longValue());
		String photoUrl = (String) server.getObject("Score", REMOTE_ID).get("ScorePhoto");
		assertNotNull(photoUrl);
		// The stored URL is the server base plus the file's path, so stripping the base gives the
		// key the bucket uses.
		assertArrayEquals(new byte[] { 1, 2, 3 }, server.getFile(photoUrl.substring(server.getUrl().length())));
	}
}
