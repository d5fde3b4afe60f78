package renbedor.ZenlaNo.promotion.sessions;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;
import android.database.Cursor;

import renbedor.LiJson.LiJSONObject;
import renbedor.ZenlaNo.AnAction;
import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager.ProfileType;

@RunWith(RobolectricTestRunner.class)
public class LiSessionAnalyticsTest extends LiBackendTestCase
{
	/**
	 * AnActionKind values of the analytics rows, matched both in tbl_AnAction and in the records
	 * the server receives.
	 */
	private static final int PROMO = 1, SESSION = 2, GAME = 3;

	@Test
	public void sessionsAndGamesAreRecordedProfiledAndSent() throws Exception
	{
		// One session is enough for the Sergeant usage profile here (the shared data asks five for Private).
		restartBackendWith("ProfileSettings", "[{\"_id\":\"5a0000000000000000000b03\",\"ProfileSettingsType\":2,"
				+ "\"ProfileSettingsMinCount\":1,\"ProfileSettingsMinTotal\":0,\"ProfileSettingsMinAvg\":0,\"ProfileSettingsMinMax\":0,"
				+ "\"ProfileSettingsPriority\":3,\"ProfileSettingsEnableCount\":true,\"ProfileSettingsEnableTotal\":false,"
				+ "\"ProfileSettingsEnableAvg\":false,\"ProfileSettingsEnableMax\":false}]");
		assertNull(initSdk());
		final String userId = Renbedor.getCurrentUser().UserID;

		// Init started the user's first session.
		assertTrue(LiSessionManager.isDurignSession());
		assertEquals(1, (int) ProfileData.getInstance().ProfileDataUseCount);

		// Two rounds of one game, the first paused and resumed, merge into one game record.
		LiSessionManager.gameStart("level-1", null);
		LiSessionManager.gamePause();
		LiSessionManager.gameResume();
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 5, 1, 100, 2, null);
		LiSessionManager.gameStart("level-1", null);
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.LOSE, 0, 0, 10, 0, null);
		// Rows are written off the calling thread; waiting for CountFailed as well as for the row
		// keeps the checks from reading it as it stood after the win alone.
		waitFor(() -> rows(GAME).size() == 1 && new LiJSONObject(rows(GAME).get(0)).has("CountFailed"));
		LiJSONObject game = new LiJSONObject(rows(GAME).get(0));
		assertEquals(1, game.getInt("CountSucceed"));
		assertEquals(100, game.getInt("ScoreSucceed"));
		assertEquals(1, game.getInt("CountFailed"));
		assertEquals(10, game.getInt("ScoreFailed"));

		// A level whose name is part of another's keeps a row of its own counts.
		LiSessionManager.gameStart("level", null);
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 7, 0, null);
		waitFor(() -> rows(GAME).size() == 2);
		// Looked up by exact id, so the row of "level-1" cannot answer for it.
		Cursor level = LiObjRequest.GetRawSQL("SELECT AnActionParameters FROM tbl_AnAction WHERE AnActionID=?", new String[] { "level" });
		assertTrue(level.moveToFirst());
		game = new LiJSONObject(level.getString(0));
		level.close();
		assertEquals(game.toString(), 1, game.getInt("CountSucceed"));
		assertEquals(game.toString(), 7, game.getInt("ScoreSucceed"));

		// The profile's win and loss totals go on across game names, a restarted game and a game
		// finished while paused.
		assertEquals(2, ProfileData.getInstance().ProfileDataJson.getInt("WinCount"));
		// Starting "level" twice drops the first round; the FailedCount of 4 below counts it, the
		// loss of level-1's second round and the two losses after it.
		LiSessionManager.gameStart("level", null);
		LiSessionManager.gameStart("level", null);
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
		assertEquals(3, ProfileData.getInstance().ProfileDataJson.getInt("WinCount"));
		LiSessionManager.gameStart("level", null);
		LiSessionManager.gamePause();
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.LOSE, 0, 0, 0, 0, null);
		LiSessionManager.gameStart("level", null);
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.LOSE, 0, 0, 0, 0, null);
		assertEquals(4, ProfileData.getInstance().ProfileDataJson.getInt("FailedCount"));
		LiSessionManager.gameStart("level", null);
		// Only the finished round of "level-2" adds a win, taking WinCount from 3 to 4.
		LiSessionManager.gameStart("level-2", null);
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
		assertEquals(4, ProfileData.getInstance().ProfileDataJson.getInt("WinCount"));

		// A game's time counts the play before each of two pauses, and none of an earlier round
		// finished while paused.
		LiSessionManager.gameStart("timed", null);
		// Two seconds a round make the time measurable: the counted round gives about 2, while
		// counting the round finished while paused too would give at least 4, past the bound of 3.
		Thread.sleep(2000);
		LiSessionManager.gamePause();
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.LOSE, 0, 0, 0, 0, null);
		LiSessionManager.gameStart("timed", null);
		Thread.sleep(2000);
		LiSessionManager.gamePause();
		LiSessionManager.gameResume();
		LiSessionManager.gamePause();
		LiSessionManager.gameResume();
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
		// gameRow gives an empty object until the row exists, so this can poll.
		waitFor(() -> gameRow("timed").has("CountSucceed"));
		int played = gameRow("timed").optInt("TimeSucceed");
		assertTrue(String.valueOf(played), played >= 2 && played <= 3);

		// A purchase's profile update (made after a Play purchase) computes the spending profile.
		ProfileData.getInstance().ProfileDataSpendCount = 1;
		ZenlaNoManager.getDatasource().updateProfile(ProfileType.PROFILE_SPENT);
		assertEquals(Renbedor.LiSpendingProfile.Tourist, Renbedor.getUserSpendingProfile());

		// Ending the session computes the usage profile, sends the profile and the analytics, and
		// removes the sent analytics.
		final boolean[] sent = new boolean[1];
		LiSessionManager.sessionEnd(app, new LiSessionManager.FinishedSendingAnalyticsCallback()
		{
			public void finishedSending()
			{
				sent[0] = true;
			}
		});
		assertFalse(LiSessionManager.isDurignSession());
		assertEquals(Renbedor.LiUsageProfile.Sergeant, Renbedor.getUserUsageProfile());
		waitFor(() -> sent[0]);
		// ProfileDataUseCount is 1: only the session started by init has been counted.
		waitFor(() -> number(server.getProfileData(userId).get("ProfileDataUseProfile")) == 3
				&& number(server.getProfileData(userId).get("ProfileDataSpendProfile")) == 2
				&& number(server.getProfileData(userId).get("ProfileDataUseCount")) == 1);
		// The profile's JSON goes with it, the game totals included.
		waitFor(() -> number(((Map<?, ?>) server.getProfileData(userId).get("ProfileDataJson")).get("WinCount")) == 5);
		List<Integer> kinds = new ArrayList<Integer>();
		int sessions = 0;
		// The server may hold several session records; their Counts are summed, and one session in
		// all must have been counted.
		for (Map<String, Object> record : server.getAnalytics())
		{
			kinds.add((int) number(record.get("AnActionKind")));
			assertTrue(record.toString(), number(record.get("AnActionLastUpdate")) > 0);
			if (number(record.get("AnActionKind")) == SESSION)
			{
				sessions += (int) number(((Map<?, ?>) record.get("AnActionParameters")).get("Count"));
			}
		}
		assertTrue(kinds.toString(), kinds.contains(PROMO) && kinds.contains(GAME));
		assertEquals(1, sessions);
		// Sent analytics are deleted locally, so no row of any of the three kinds remains.
		assertEquals(0, rows(PROMO).size() + rows(SESSION).size() + rows(GAME).size());

		// Started again within the pause time, the session goes on: no new session is counted.
		LiSessionManager.sessionStart(app);
		assertTrue(LiSessionManager.isDurignSession());
		assertEquals(1, (int) ProfileData.getInstance().ProfileDataUseCount);

		// Today's session record leaves alone a stored one of another day whose id begins with today's
		// (on the 1st, the 10th's, as after the clock was set back).
		Calendar now = Calendar.getInstance();
		// Built as the session record id is, with Calendar.MONTH counting from 0; on the 1st,
		// appending "0" gives the id of the 10th of the same month.
		String today = now.get(Calendar.YEAR) + "/" + now.get(Calendar.MONTH) + "/" + now.get(Calendar.DAY_OF_MONTH);
		ContentValues other = new ContentValues();
		other.put("AnActionID", today + "0");
		other.put("AnActionKind", SESSION);
		other.put("AnActionParameters", "{\"Count\":5}");
		ZenlaNoManager.getDatasourceWriter().replace("AnAction", null, other);
		final boolean[] stored = new boolean[1];
		// The callback signals that the record is stored, so the counts below are read after the
		// write.
		AnAction.addAnalytics(1, 0, 0, 0, false, new LiSessionManager.FinishedSendingAnalyticsCallback()
		{
			public void finishedSending()
			{
				stored[0] = true;
			}
		});
		waitFor(() -> stored[0]);
		// Today's record starts again at 1, the earlier one having been sent and removed; the
		// other day's keeps its 5.
		assertEquals(Arrays.asList(1, 5), Arrays.asList(count(today), count(today + "0")));

		// A login or logout while the session runs ends it and starts a new one.
		LiSessionManager.handleLoginAndLogout(app);
		assertTrue(LiSessionManager.isDurignSession());
		// The new session is counted: the use count goes from 1 to 2.
		assertEquals(2, (int) ProfileData.getInstance().ProfileDataUseCount);

		// The next session's end sends the profile's JSON again, with its change.
		LiSessionManager.gameStart("level", null);
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
		LiSessionManager.sessionEnd(app);
		// 6 is the five sent before plus this win.
		waitFor(() -> number(((Map<?, ?>) server.getProfileData(userId).get("ProfileDataJson")).get("WinCount")) == 6);
	}

	/** The Count of the local session record with this id. */
	private static int count(String id) throws Exception
	{
		Cursor cursor = LiObjRequest.GetRawSQL("SELECT AnActionParameters FROM tbl_AnAction WHERE AnActionID=?", new String[] { id });
		// The id is the failure message, so a missing row names the record.
		assertTrue(id, cursor.moveToFirst());
		LiJSONObject params = new LiJSONObject(cursor.getString(0));
		cursor.close();
		return params.getInt("Count");
	}

	/** The parameters of the local analytics row of one game, empty while it has none. */
	private static LiJSONObject gameRow(String level) throws Exception
	{
		Cursor cursor = LiObjRequest.GetRawSQL("SELECT AnActionParameters FROM tbl_AnAction WHERE AnActionID=? AND AnActionKind=?",
				new String[] { level, String.valueOf(GAME) });
		// An empty object rather than null lets waitFor poll with has() before the row is written.
		LiJSONObject row = cursor.moveToFirst() ? new LiJSONObject(cursor.getString(0)) : new LiJSONObject();
		cursor.close();
		return row;
	}

	/** The parameters of the local analytics rows of one kind. */
	private static List<String> rows(int kind)
	{
		List<String> rows = new ArrayList<String>();
		Cursor cursor = LiObjRequest.GetRawSQL("SELECT AnActionParameters FROM tbl_AnAction WHERE AnActionKind=?",
				new String[] { String.valueOf(kind) });
		while (cursor.moveToNext())
		{
			rows.add(cursor.getString(0));
		}
		cursor.close();
		return rows;
	}

	/** A number, or the milliseconds of a {"$date": ms} value. */
	private static double number(Object value)
	{
		// Dates come from the server as {"$date": ms} maps. A missing value reads as 0, so it
		// fails every comparison above against a positive number.
		if (value instanceof Map)
		{
			value = ((Map<?, ?>) value).get("$date");
		}
		// Going through String.valueOf lets Integer, Long and Double all parse alike.
		return value == null ? 0 : Double.parseDouble(String.valueOf(value));
	}
}
