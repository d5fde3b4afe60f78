package renbedor.ZenlaNo.communication;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;

import com.renbedor.User.User;
import com.renbedor.User.UserData.LiFieldUser;

import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.LiField;
import renbedor.ZenlaNo.LiLocation;
import renbedor.ZenlaNo.communication.LiRequestConst.LiObjResponse;
import renbedor.ZenlaNo.communication.LiRequestConst.QueryKind;
import renbedor.ZenlaNo.communication.LiRequestConst.RequestAction;
import renbedor.ZenlaNo.communication.LiRequestConst.SortType;
import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;

/**
 * Objects of an app class saved, read, queried and deleted through LiObjRequest, with the
 * local copy, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiDataObjectTest extends LiBackendTestCase
{
	/** The fields of the app class "Score", as an app declares them. */
	enum LiFieldScore implements LiField
	{
		ScoreID, ScoreName, ScorePoints, ScoreLocation, ScorePhoto
	}

	/**
	 * The local table for Score: each field with its column type and default, and LiClassName
	 * naming the class. The raw SQL below reads and deletes these rows as tbl_Score.
	 */
	static LiDbObject scoreTable()
	{
		LiDbObject table = new LiDbObject();
		table.put("LiClassName", "Score");
		table.put(LiFieldScore.ScoreID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
		table.put(LiFieldScore.ScoreName, ZenlaNoDBmanager.TEXT, "");
		table.put(LiFieldScore.ScorePoints, ZenlaNoDBmanager.INTEGER, 0);
		table.put(LiFieldScore.ScoreLocation, ZenlaNoDBmanager.LOCATION, "");
		table.put(LiFieldScore.ScorePhoto, ZenlaNoDBmanager.TEXT, "");
		return table;
	}

	/** What a RequestCallback was told; rows are read inside onCompleteGet, before the cursor closes. */
	static class Result implements LiRequestConst.RequestCallback
	{
		/**
		 * A callback may run on another thread than the test. Each callback writes done last, so
		 * once waitFor sees it, the values written before are visible as well.
		 */
		volatile boolean done;
		volatile LiObjResponse response;
		volatile LiErrorHandler error;
		final List<String> names = new ArrayList<>();
		final List<String> ids = new ArrayList<>();

		public void onCompleteAction(String requestId, LiObjResponse response)
		{
			this.response = response;
			done = true;
		}

		public void LiException(String requestId, LiErrorHandler error)
		{
			this.error = error;
			done = true;
		}

		public void onCompleteGet(String requestId, Cursor cursor)
		{
			// Rows are found by column name, so column order does not matter. An empty cursor adds
			// nothing, so a query with no match gives an empty list.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				names.add(cursor.getString(cursor.getColumnIndex("ScoreName")));
				ids.add(cursor.getString(cursor.getColumnIndex("ScoreID")));
			}
			done = true;
		}
	}

	/** Starts the request as an app does and waits for its callback. */
	static Result send(LiObjRequest request) throws Exception
	{
		Result result = new Result();
		request.setCallback(result);
		request.startASync();
		waitFor(() -> result.done);
		return result;
	}

	/**
	 * Unlike send, fails the test on any reported error. Cases that expect a refusal call send.
	 */
	static Result start(LiObjRequest request) throws Exception
	{
		Result result = send(request);
		assertNull(result.error);
		return result;
	}

	static LiObjRequest request(String className, RequestAction action)
	{
		LiObjRequest request = new LiObjRequest();
		request.setClassName(className);
		request.setAction(action);
		return request;
	}

	/** Saves one Score and returns the id the server gave it. */
	static String addScore(String name, int points, double longitude, double latitude) throws Exception
	{
		LiObjRequest request = request("Score", RequestAction.ADD_ACTION);
		request.addParametersArrayValue(LiFieldScore.ScoreName, name);
		request.addParametersArrayValue(LiFieldScore.ScorePoints, Integer.valueOf(points));
		request.addParametersArrayValue(LiFieldScore.ScoreLocation, new LiLocation(longitude, latitude));
		LiObjResponse response = start(request).response;
		assertEquals(RenbedorResponse.RESPONSE_SUCCESSFUL, response.LiRespType);
		// Online this is the server's id. Later requests and server.getObject use it.
		return response.newObjID;
	}

	static List<String> get(RequestAction action, LiQuery query, QueryKind kind) throws Exception
	{
		LiObjRequest request = request("Score", action);
		request.setQueryToRequest(query);
		request.setGet(kind);
		return start(request).names;
	}

	static LiQuery pointsAbove(int points)
	{
		// A strict comparison: pointsAbove(15) leaves out a 10-point score, and pointsAbove(0)
		// keeps every score above zero.
		LiQuery query = new LiQuery();
		query.setFilter(new LiFilters(LiFieldScore.ScorePoints, LiFilters.Operation.GREATER_THAN, Integer.valueOf(points)));
		return query;
	}

	@Test
	public void objectsSavedQueriedAndDeleted() throws Exception
	{
		assertNull(initSdk());
		createAppTable(scoreTable());

		// Save several objects and read one back by id, from the server and the local copy.
		String ann = addScore("ann", 10, 34.78, 32.08);
		String ben = addScore("ben", 20, 34.80, 32.10);
		String cid = addScore("cid", 30, 2.35, 48.86);
		String dan = addScore("dan", 40, 34.77, 32.07);
		String eve = addScore("eve", 50, -74.0, 40.7);
		// Five saves give five server objects: ann 10, ben 20, cid 30, dan 40 and eve 50 points.
		assertEquals(5, server.getObjects("Score").size());
		assertEquals("ben", server.getObject("Score", ben).get("ScoreName"));
		LiQuery byId = new LiQuery();
		byId.setFilter(new LiFilters(LiFieldScore.ScoreID, LiFilters.Operation.EQUAL, ben));
		assertEquals(Arrays.asList("ben"), get(RequestAction.GET_ACTION, byId, QueryKind.FULL));
		// LOCAL is answered from the row the add wrote to the local copy.
		assertEquals(Arrays.asList("ben"), get(RequestAction.GET_ACTION, byId, QueryKind.LOCAL));

		// Update one.
		LiObjRequest update = request("Score", RequestAction.UPDATE_ACTION);
		update.setRecordID(ann);
		update.addParametersArrayValue(LiFieldScore.ScorePoints, Integer.valueOf(60));
		start(update);
		// Compared as a long because the server may hold the number as Integer or Long.
		assertEquals(60L, ((Number) server.getObject("Score", ann).get("ScorePoints")).longValue());

		// A filter with a sort in each direction and paging: the server picks the page.
		LiQuery ascending = pointsAbove(15);
		ascending.addOrderBy(LiFieldScore.ScorePoints, SortType.ASCENDING);
		ascending.setPager(1, 2);
		// After the update ann has 60. Above 15 in ascending order the matches are ben 20, cid 30,
		// dan 40, eve 50 and ann 60, so page 1 of size 2 is ben and cid.
		assertEquals(Arrays.asList("ben", "cid"), get(RequestAction.GET_ARRAY, ascending, QueryKind.PAGER));
		ascending.setPager(2, 2);
		assertEquals(Arrays.asList("dan", "eve"), get(RequestAction.GET_ARRAY, ascending, QueryKind.PAGER));
		// Page 4 of size 2 starts at the seventh match, and there are only five.
		ascending.setPager(4, 2);
		assertEquals(new ArrayList<String>(), get(RequestAction.GET_ARRAY, ascending, QueryKind.PAGER));
		LiQuery descending = pointsAbove(15);
		descending.addOrderBy(LiFieldScore.ScorePoints, SortType.DESCENDING);
		descending.setPager(1, 2);
		// In descending order the first two are ann 60 and eve 50.
		assertEquals(Arrays.asList("ann", "eve"), get(RequestAction.GET_ARRAY, descending, QueryKind.PAGER));

		// Within 10 km of a point in Tel Aviv.
		LiQuery near = new LiQuery();
		// Longitude comes first, then latitude, with the radius in meters. ben and dan lie about 3
		// km and 1.5 km away. cid and eve are on other continents.
		near.setGeoFilter(LiFieldScore.ScoreLocation, new LiLocation(34.78, 32.08), 10000);
		List<String> nearby = get(RequestAction.GET_ARRAY_IN_RADIUS, near, QueryKind.FULL);
		// Sorted because the order of a radius query is not checked.
		assertEquals(Arrays.asList("ann", "ben", "dan"), sorted(nearby));
		// The same query from the local copy, with startSync.
		LiObjRequest nearLocal = request("Score", RequestAction.GET_ARRAY_IN_RADIUS);
		nearLocal.setQueryToRequest(near);
		nearLocal.setGet(QueryKind.LOCAL);
		// startSync returns the response itself and calls no callback, so the rows are read from
		// getCursor.
		LiObjResponse nearResponse = nearLocal.startSync();
		assertEquals(RenbedorResponse.RESPONSE_SUCCESSFUL, nearResponse.LiRespType);
		Result nearRows = new Result();
		nearRows.onCompleteGet(null, nearLocal.getCursor());
		assertEquals(Arrays.asList("ann", "ben", "dan"), sorted(nearRows.names));

		// A deleted object is gone from the server and from the local copy.
		LiObjRequest delete = request("Score", RequestAction.DELETE_ACTION);
		delete.setRecordID(cid);
		start(delete);
		assertNull(server.getObject("Score", cid));
		LiQuery all = pointsAbove(0);
		// "all" only because every score has more than zero points.
		assertEquals(Arrays.asList("ann", "ben", "dan", "eve"), sorted(get(RequestAction.GET_ARRAY, all, QueryKind.FULL)));
		assertEquals(Arrays.asList("ann", "ben", "dan", "eve"), sorted(get(RequestAction.GET_ARRAY, all, QueryKind.LOCAL)));

		// NOT over a combined filter covers both parts.
		LiQuery notAnnOrBen = new LiQuery();
		// NOT applies to the whole OR. After cid's delete this leaves only dan and eve.
		notAnnOrBen.setFilter(new LiFilters(new LiFilters(LiFieldScore.ScoreName, LiFilters.Operation.EQUAL, "ann"),
				LiFilters.Condition.OR, new LiFilters(LiFieldScore.ScoreName, LiFilters.Operation.EQUAL, "ben")).NOT());
		assertEquals(Arrays.asList("dan", "eve"), sorted(get(RequestAction.GET_ARRAY, notAnnOrBen, QueryKind.LOCAL)));

		// A query with no match.
		assertEquals(new ArrayList<String>(), get(RequestAction.GET_ARRAY, pointsAbove(100), QueryKind.FULL));

		// The model class's query: users on the server, read back through the local copy.
		LiQuery alice = new LiQuery();
		alice.setFilter(new LiFilters(LiFieldUser.UserName, LiFilters.Operation.EQUAL, "alice"));
		List<User> users = User.getArrayWithQuery(alice, QueryKind.FULL);
		assertEquals(1, users.size());
		assertEquals("5a0000000000000000000a01", users.get(0).UserID);

		// A local add that fails (no table for the class) is not reported as a success.
		LiObjRequest failedAdd = request("NoSuchClass", RequestAction.ADD_ACTION);
		failedAdd.addParametersArrayValue("NoSuchClassName", "x");
		failedAdd.setGet(QueryKind.LOCAL);
		// start asserts that there is no error, so the local failure must come back as the
		// response type, not through LiException.
		assertEquals(RenbedorResponse.RESPONSE_ERROR, start(failedAdd).response.LiRespType);

		// An update of an object the local copy lacks stores the row under its id.
		String fay = addScore("fay", 5, 0, 0);
		// Removes the row from the local copy only, while the server keeps the object.
		ZenlaNoDBmanager.getDatabase().delete("tbl_Score", "ScoreID=?", new String[] { fay });
		LiObjRequest updateFay = request("Score", RequestAction.UPDATE_ACTION);
		updateFay.setRecordID(fay);
		updateFay.addParametersArrayValue(LiFieldScore.ScorePoints, Integer.valueOf(70));
		start(updateFay);
		LiObjRequest localAll = request("Score", RequestAction.GET_ARRAY);
		localAll.setQueryToRequest(all);
		localAll.setGet(QueryKind.LOCAL);
		List<String> ids = start(localAll).ids;
		// A row stored without its id would read back here as null.
		assertFalse("a local row without its id", ids.contains(null));
		assertTrue(ids.contains(fay));

		// The server's own filtering: with the local copy emptied, the rows come only from its answer.
		addScore("o'k.ay", 80, 0, 0);
		// With the local copy empty, any row returned under FULL must come from the server's
		// answer.
		ZenlaNoDBmanager.getDatabase().delete("tbl_Score", null, null);
		LiQuery like = new LiQuery();
		// The quote and the dot must reach the filter as they stand for o'k.ay to match.
		like.setFilter(new LiFilters(LiFieldScore.ScoreName, LiFilters.Operation.LIKE, "%o'k.a%"));
		assertEquals(Arrays.asList("o'k.ay"), get(RequestAction.GET_ARRAY, like, QueryKind.FULL));
		// The server now holds ann, ben, dan, eve, fay and o'k.ay, because cid was deleted.
		assertEquals(Arrays.asList("dan", "eve", "fay", "o'k.ay"), sorted(get(RequestAction.GET_ARRAY, notAnnOrBen, QueryKind.FULL)));

		// An IN filter with no values matches nothing.
		LiQuery inNone = new LiQuery();
		// A field with a list of values is an IN filter. Here the list is empty.
		inNone.setFilter(new LiFilters(LiFieldScore.ScoreName, new ArrayList<Object>()));
		assertEquals(new ArrayList<String>(), get(RequestAction.GET_ARRAY, inNone, QueryKind.LOCAL));

		// Expressions from the other constructors: a radius through the public one stays empty, the others name their column.
		assertEquals("", new LiFilters(LiFieldScore.ScoreLocation, LiFilters.Operation.INRADIUS, new LiLocation(0, 0)).toString());
		// The string form begins with the bare column name followed by a space.
		assertTrue(new LiFilters("ScoreName", LiFilters.Operation.EQUAL, "ann").toString().startsWith("ScoreName "));
		assertFalse(near.getGeoFilter().getGeoBasicFilter().toString().contains("null"));
	}

	/** The fields of the app class "Medal", whose MedalScore names the Score it was won with. */
	enum LiFieldMedal implements LiField
	{
		MedalID, MedalName, MedalScore
	}

	/** Objects from the server whose fields hold a reference ({"$oid"}) or the active flag are stored as they came. */
	@Test
	public void serverObjectsKeepTheirReferencesAndActiveFlag() throws Exception
	{
		restartBackendWith("Medal", "[{\"_id\":\"5a00000000000000000000e1\",\"MedalName\":\"gold\","
				+ "\"MedalScore\":{\"$oid\":\"5a00000000000000000000c1\"}}]");
		assertNull(initSdk());
		createAppTable(scoreTable());
		LiDbObject medals = new LiDbObject();
		medals.put("LiClassName", "Medal");
		medals.put(LiFieldMedal.MedalID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
		medals.put(LiFieldMedal.MedalName, ZenlaNoDBmanager.TEXT, "");
		// The column type names the referenced class after FOREIGN_KEY.
		medals.put(LiFieldMedal.MedalScore, ZenlaNoDBmanager.FOREIGN_KEY + "_Score", "0");
		createAppTable(medals);

		LiObjRequest get = request("Medal", RequestAction.GET_ARRAY);
		LiQuery gold = new LiQuery();
		gold.setFilter(new LiFilters(LiFieldMedal.MedalName, LiFilters.Operation.EQUAL, "gold"));
		get.setQueryToRequest(gold);
		get.setGet(QueryKind.FULL);
		// The inherited onCompleteGet reads ScoreName and ScoreID, which tbl_Medal lacks. This one
		// only marks the request done.
		final Result result = new Result()
		{
			public void onCompleteGet(String requestId, Cursor cursor)
			{
				done = true;
			}
		};
		get.setCallback(result);
		get.startASync();
		waitFor(() -> result.done);
		assertNull(result.error);
		// The FULL get stored the server's Medal locally, and the reference is kept as the bare
		// id, not the {"$oid"} object.
		Cursor medal = LiObjRequest.GetRawSQL("SELECT MedalScore FROM tbl_Medal WHERE MedalID=?", new String[] { "5a00000000000000000000e1" });
		assertTrue(medal.moveToFirst());
		assertEquals("5a00000000000000000000c1", medal.getString(0));
		medal.close();

		// The same values for a local write.
		android.content.ContentValues values = ZenlaNoDBmanager.convertJsonToContentValues(new renbedor.LiJson.LiJSONObject(
				"{\"AC\":0,\"MedalScore\":{\"$oid\":\"5a00000000000000000000c1\"}}"), "Medal", "5a00000000000000000000e1");
		// The field AC is stored under the class name plus AC, as the string "0".
		assertEquals("0", values.getAsString("MedalAC"));
		assertEquals("5a00000000000000000000c1", values.getAsString("MedalScore"));
		// The id passed as the third argument is not put among the values.
		assertNull(values.getAsString("MedalID"));
	}

	/**
	 * Sorts a copy, for the results whose order is not part of what is checked.
	 */
	static List<String> sorted(List<String> names)
	{
		List<String> copy = new ArrayList<>(names);
		java.util.Collections.sort(copy);
		return copy;
	}
}
