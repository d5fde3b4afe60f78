package renbedor.ZenlaNo;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import renbedor.ZenlaNo.communication.LiFilters;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.ZenlaNo.promotion.sessions.LiSessionManager;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The Class AnAction.
 */
public final class AnAction extends AnActionData {
	
	/** The Params_identifier. */
	static private final String Params_Identifier = "Identifier";
	
	/** The Params_ eliglble. */
	static private final String Params_Eliglble = "Eligible";
	
	/** The Params_view. */
	static private final String Params_View = "View";
	
	/** The Params_used. */
	static private final String Params_Used = "Used";
	
	/** The Params_loc. */
	static private final String Params_Loc = "Loc";
	
	/** The Params_count. */
	static private final String Params_Count = "Count";
	
	/** The Params_sum. */
	static private final String Params_Sum = "Sum";
	
	/** The Params_unique. */
	static private final String Params_Unique = "Unique";
	
	/** The Params_mau. */
	static private final String Params_MAU = "MAU";
	
	/** The Params_count succeed. */
	static private final String Params_CountSucceed = "CountSucceed";
	
	/** The Params_time succeed. */
	static private final String Params_TimeSucceed = "TimeSucceed";
	
	/** The Params_score succeed. */
	static private final String Params_ScoreSucceed = "ScoreSucceed";
	
	/** The Params_mc succeed. */
	static private final String Params_MCSucceed = "MCSucceed";
	
	/** The Params_sc succeed. */
	static private final String Params_SCSucceed = "SCSucceed";
	
	/** The Params_bonus succeed. */
	static private final String Params_BonusSucceed = "BonusSucceed";
	
	/** The Params_count failed. */
	static private final String Params_CountFailed = "CountFailed";
	
	/** The Params_time failed. */
	static private final String Params_TimeFailed = "TimeFailed";
	
	/** The Params_score failed. */
	static private final String Params_ScoreFailed = "ScoreFailed";
	
	/** The Params_mc failed. */
	static private final String Params_MCFailed = "MCFailed";
	
	/** The Params_sc failed. */
	static private final String Params_SCFailed = "SCFailed";
	
	/** The Params_bonus failed. */
	static private final String Params_BonusFailed = "BonusFailed";
	
	/**
	 * The Enum AnActions contains the types of analytics actions registered in the DB.
	 */
	private static enum AnActions {NULL, PROMO, SESSION, GAME};

	/**
	 * Instantiates a new Renbedor analytics action.
	 */
	public AnAction() {
		// Defaults use the epoch for both dates, "0" for the id and empty params, so serialising
		// before any fields are set still produces valid values.
		this.AnActionID = "0";
		this.AnActionLastUpdate = new GregorianCalendar();
		this.AnActionLastUpdate.setTimeInMillis(0);
		this.AnActionKind = 0;
		this.AnActionLocalTime = new GregorianCalendar();
		this.AnActionLocalTime.setTimeInMillis(0);
		this.AnActionParameters = new LiJSONObject();
	}
	
	/**
	 * Instantiates a new Renbedor analytics action.
	 * 
	 * @param cursor the cursor
	 */
	public AnAction(Cursor cursor) {
		this.initWithCursor(cursor);
	}
	
	/**
	 * Instantiates a new Renbedor analytics action.
	 * 
	 * @param cursor the cursor
	 * @param headers the headers
	 * @param version the level
	 */
	public AnAction(Cursor cursor, String headers, int version) {
		this.initWithCursor(cursor, headers, version);
	}
	
	/**
	 * Instantiates a new Renbedor analytics action.
	 * 
	 * @param AnActionID the an action ID
	 */
	public AnAction(String AnActionID) {
		this.AnActionID = AnActionID;
	}
	
	/**
	 * Inits the AnActionData with cursor.
	 * 
	 * @param cursor the cursor to initialized the analytics action with
	 * @return the AnActionData analytics action
	 */
	public AnAction initWithCursor(Cursor cursor) {
		// An empty prefix reads the unprefixed column names. The version value is accepted but not
		// read by the shown code.
		return this.initWithCursor(cursor, "", 0);
	}
	
	/**
	 * Inits the AnActionData with cursor.
	 * 
	 * @param cursor the cursor to initialized the analytics promotion with
	 * @param headers the string prefix for cursor headers
	 * @param version the level
	 * @return the AnActionData analytics action
	 */
	public AnAction initWithCursor(Cursor cursor, String headers, int version) {
		int columnIndex = -1;
		// Each column is optional. A missing column leaves the field as it was, which for the
		// cursor constructors means the Java default of null or 0.
		columnIndex = cursor.getColumnIndex(headers + LiFieldAnAction.AnActionID.toString());
		if (columnIndex != -1)
			this.AnActionID = cursor.getString(columnIndex);		
		columnIndex = cursor.getColumnIndex(headers + LiFieldAnAction.AnActionLastUpdate.toString());
		if (columnIndex != -1) {
			// Dates are stored as epoch milliseconds and rebuilt in the default time zone.
			long dateStr = cursor.getLong(columnIndex);
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(dateStr);
			this.AnActionLastUpdate = gc;
		}
		columnIndex = cursor.getColumnIndex(headers + LiFieldAnAction.AnActionUdid.toString());
		if (columnIndex != -1)
			this.AnActionUdid = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(headers + LiFieldAnAction.AnActionKind.toString());
		if (columnIndex != -1)
			this.AnActionKind = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex(headers + LiFieldAnAction.AnActionLocalTime.toString());
		if (columnIndex != -1) {
			long dateStr = cursor.getLong(columnIndex);
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(dateStr);
			this.AnActionLocalTime = gc;
		}
		columnIndex = cursor.getColumnIndex(headers + LiFieldAnAction.AnActionParameters.toString());
		if (columnIndex != -1) {
			try {
				this.AnActionParameters = new LiJSONObject(cursor.getString(columnIndex));
			} catch (LiJSONException e) {
				// Malformed params JSON is logged and the field keeps its previous value, null
				// when built from a cursor.
				LiLogger.logError(AnAction.class.getSimpleName(), "Failed building Params " + cursor.getString(columnIndex));
			}
		}
		return this;
	}

	/**
	 * Gets the dictionary representation for sending the analytics to the server.
	 * 
	 * @param withFK the with fk
	 * @return the dictionary representation
	 * @throws LiErrorHandler the renbedor error handler
	 */
	public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
		try {
			LiJSONObject dictionary = new LiJSONObject();
			dictionary.put(LiFieldAnAction.AnActionID, AnActionID);
			// Both dates go through the shared dictionary date format rather than raw
			// milliseconds.
			dictionary.put(LiFieldAnAction.AnActionLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(this.AnActionLastUpdate));
			dictionary.put(LiFieldAnAction.AnActionKind, AnActionKind);
			dictionary.put(LiFieldAnAction.AnActionLocalTime, LiUtility.convertDateToDictionaryRepresenataion(this.AnActionLocalTime));
			dictionary.put(LiFieldAnAction.AnActionParameters, AnActionParameters);
			dictionary.put(LiFieldAnAction.AnActionUdid, AnActionUdid);
			return dictionary;
		}
		catch (LiJSONException ex) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
	}
	
	/**
	 * Creates the DB object describing the AnAction table in local DB.
	 * 
	 * @return the DB object describing the AnAction table in local DB
	 * @throws LiJSONException the renbedor json exception
	 */
	public static LiDbObject createDB() throws LiJSONException {
		LiDbObject DBdic = new LiDbObject();
		DBdic.put("LiClassName", AnAction.class.getSimpleName());
		// The id is the primary key. The third argument gives each column its default, and Udid
		// defaults to "0", which is the unsent marker checked by sendAnalytics.
		DBdic.put(AnActionData.LiFieldAnAction.AnActionID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
		DBdic.put(AnActionData.LiFieldAnAction.AnActionLastUpdate, ZenlaNoDBmanager.DATE, 0);
		DBdic.put(AnActionData.LiFieldAnAction.AnActionKind, ZenlaNoDBmanager.INTEGER, 0);
		DBdic.put(AnActionData.LiFieldAnAction.AnActionLocalTime, ZenlaNoDBmanager.DATE, 0);
		// Params default to an empty JSON object, so parsing a fresh row succeeds.
		DBdic.put(AnActionData.LiFieldAnAction.AnActionParameters, ZenlaNoDBmanager.TEXT, "{}");
		DBdic.put(AnActionData.LiFieldAnAction.AnActionUdid, ZenlaNoDBmanager.TEXT, "0");
		return DBdic;
	}
	
	/**
	 * Adds promotion analytics.
	 * 
	 * @param id the promotion id
	 * @param identifier the promotion identifier
	 * @param eligble the eligble value to add to the existing analytics
	 * @param view the view value to add to the existing analytics
	 * @param used the used value to add to the existing analytics
	 * @throws LiJSONException the json exception
	 */
	public static synchronized void addAnalytics (final String id, final String identifier, final int eligble, final int view, final int used) throws LiJSONException{
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(String... params) {
				int _eligble = eligble;
				int _view = view;
				int _used = used;				
				LiJSONObject Params = new LiJSONObject();
				// Only existing PROMO rows with this exact id are merged. Rows of other kinds are
				// never touched by the promotion path.
				LiFilters filter = new LiFilters(new LiFilters(LiFieldAnAction.AnActionID, LiFilters.Operation.EQUAL, id), LiFilters.Condition.AND, new LiFilters(LiFieldAnAction.AnActionKind, LiFilters.Operation.EQUAL, AnActions.PROMO.ordinal()));
				
				Cursor cursor = ZenlaNoManager.getDatasource().getArrayByClassAndParamsArray(AnAction.class.getSimpleName(), filter.toString(), null, null, false);
				List<AnAction> list = buildAnActionFromCursor(cursor);
				// The stored Eligible, View and Used values are added to the new increments. For
				// example, a stored View of 2 plus a new view of 1 is written back as 3.
				if (list.size() > 0) {
					Iterator<AnAction> iter = list.iterator();
					while (iter.hasNext()) {
						AnAction analytics = iter.next();
						try {
							if (analytics.AnActionParameters.has(Params_Eliglble))
								_eligble = _eligble + analytics.AnActionParameters.getInt(Params_Eliglble);
							if (analytics.AnActionParameters.has(Params_View))
								_view = _view + analytics.AnActionParameters.getInt(Params_View);
							if (analytics.AnActionParameters.has(Params_Used))
								_used = _used + analytics.AnActionParameters.getInt(Params_Used);
						} catch (LiJSONException e) {
							// A row whose params cannot be read is logged, and its values are left
							// out of the totals. The row is still deleted below, so those counts
							// are dropped.
							LiLogger.logError(AnAction.class.getSimpleName(), "Failed mergin Promo analytics action " + e.getMessage());
						}
					}
					// Only the matching id is deleted. The replace below then writes the single
					// merged row.
					ZenlaNoManager.getDatasourceWriter().delete(AnAction.class.getSimpleName(), LiFieldAnAction.AnActionID.toString() + "= ?", new String[] {id});
				}
				ContentValues values = new ContentValues();
				values.put(AnActionData.LiFieldAnAction.AnActionID.toString(), id);
				values.put(AnActionData.LiFieldAnAction.AnActionKind.toString(), AnActions.PROMO.ordinal());
				long dateStr =  GregorianCalendar.getInstance().getTimeInMillis();
				values.put(AnActionData.LiFieldAnAction.AnActionLocalTime.toString(), dateStr);
				values.put(AnActionData.LiFieldAnAction.AnActionLastUpdate.toString(), dateStr);
				try {
					Params.put(Params_Identifier, identifier);
					Params.put(Params_Eliglble, _eligble);
					Params.put(Params_View, _view);
					Params.put(Params_Used, _used);
					// The current localisation is recorded with every promotion row, so the last
					// writer's value wins after a merge.
					Params.put(Params_Loc, ZenlaNoManager.localized);
				} catch (LiJSONException e) {
					LiLogger.logError(AnAction.class.getSimpleName(), "Failed building Promo analytics action " + e.getMessage());
					// When the params cannot be built, nothing is written. The old row has already
					// been deleted at this point, so its counts are lost.
					return false;
				}
				values.put(AnActionData.LiFieldAnAction.AnActionParameters.toString(), Params.toString());
				ZenlaNoManager.getDatasourceWriter().replace(AnAction.class.getSimpleName(), null, values);
				return true;
			}
		};
		// The work runs on an AsyncTask, so this returns before the database is updated. The
		// synchronized modifier only covers scheduling the task, not the merge itself.
		task.execute();
	}
	
	
	/** The finished update. */
	public boolean finishedUpdate = false;
	
	/**
	 * Adds the session analytics.
	 * 
	 * @param count the session count to add to the existing analytics
	 * @param sum	the session duration to add to existing analytics
	 * @param unique the isUnique value to add to the existing analytics
	 * @param mau	the number of days of session for the current month
	 * @throws LiJSONException the json exception
	 */
	public static synchronized void addAnalytics(final int count, final long sum, final int unique, final int mau, final LiSessionManager.FinishedSendingAnalyticsCallback finishedSendingAnalytics) throws LiJSONException {
		// Session analytics default to being sent once they are stored.
		AnAction.addAnalytics(count, sum, unique, mau, true, finishedSendingAnalytics);
	}
	
	/**
	 * Adds the session analytics.
	 * 
	 * @param count the session count to add to the existing analytics
	 * @param sum	the session duration to add to existing analytics
	 * @param unique the isUnique value to add to the existing analytics
	 * @param mau	the number of days of session for the current month
	 * @param shouldSend the should send analytics at the end of session
	 * @throws LiJSONException the json exception
	 */
	public static synchronized void addAnalytics (final int count, final long sum, final int unique, final int mau, final boolean shouldSend, final LiSessionManager.FinishedSendingAnalyticsCallback finishedSendingAnalytics) throws LiJSONException{
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
			
			@Override
			protected void onPostExecute (Boolean result) {
				// The callback fires on the main thread after the merge and any send have
				// finished, whether the result was true or false.
				if (finishedSendingAnalytics != null)
					finishedSendingAnalytics.finishedSending();
			}
			
			@Override
			protected Boolean doInBackground(String... params) {
				// The callback is passed on, but the actual notification comes from onPostExecute.
				return insertSessionAnaylytics (count, sum, unique, mau, shouldSend, finishedSendingAnalytics);
			}
			
		};
		task.execute();
	}


	/**
	 * Merges the session analytics into today's stored session action and optionally sends them.
	 * 
	 * @param count the session count to add
	 * @param sum the session duration to add
	 * @param unique the isUnique value to add
	 * @param mau the number of days of session for the current month
	 * @param shouldSend whether to send the analytics when online
	 * @return false if building the action failed, true otherwise
	 */
	protected static boolean insertSessionAnaylytics(int count, long sum, int unique, int mau, boolean shouldSend, LiSessionManager.FinishedSendingAnalyticsCallback finishedSendingAnalytics) {
		int _count = count;
		long _sum = sum;
		int _unique = unique;
		int _mau = mau;
		Calendar date = GregorianCalendar.getInstance();
		// The id is year/month/day with Calendar's zero-based month, so all sessions of one local
		// day share a row: on 5 March 2024 the id is "2024/2/5".
		String _id = new StringBuilder().append(String.valueOf(date.get(Calendar.YEAR))).append("/").append(String.valueOf(date.get(GregorianCalendar.MONTH))).append("/").append(String.valueOf(date.get(GregorianCalendar.DAY_OF_MONTH))).toString();
		LiJSONObject Params = new LiJSONObject();
		// Only today's row is read, the same row the delete below removes.
		LiFilters filter = new LiFilters(new LiFilters(LiFieldAnAction.AnActionID, LiFilters.Operation.EQUAL, _id), LiFilters.Condition.AND, new LiFilters(LiFieldAnAction.AnActionKind, LiFilters.Operation.EQUAL, AnActions.SESSION.ordinal()));
		Cursor cursor = ZenlaNoManager.getDatasource().getArrayByClassAndParamsArray(AnAction.class.getSimpleName(), filter.toString(), null, null, false);
		List<AnAction> list = buildAnActionFromCursor(cursor);
		// Stored rows are summed into the new values before they are removed, so the single
		// replacement row carries the day's running totals. For example, a stored Count of 3 plus
		// a new count of 1 gives 4.
		if (list.size() > 0) {
			Iterator<AnAction> iter = list.iterator();
			while (iter.hasNext()) {
				AnAction analytics = iter.next();
				try {
					if (analytics.AnActionParameters.has(Params_Count))
						_count = _count + analytics.AnActionParameters.getInt(Params_Count);
					if (analytics.AnActionParameters.has(Params_Sum))
						_sum = _sum + analytics.AnActionParameters.getInt(Params_Sum);
					if (analytics.AnActionParameters.has(Params_Unique))
						_unique = _unique + analytics.AnActionParameters.getInt(Params_Unique);
					if (analytics.AnActionParameters.has(Params_MAU))
						_mau = _mau + analytics.AnActionParameters.getInt(Params_MAU);
				} catch (LiJSONException e) {
					LiLogger.logError(AnAction.class.getSimpleName(), "Failed mergin Session analytics action " + e.getMessage());
				}
			}
			// The delete matches the exact day id and the SESSION kind, so other kinds that happen
			// to share the id are left in place.
			ZenlaNoManager.getDatasourceWriter().delete(AnAction.class.getSimpleName(), LiFieldAnAction.AnActionKind.toString() + "= ? and " + LiFieldAnAction.AnActionID.toString() + "= ? ", new String[] {String.valueOf(AnActions.SESSION.ordinal()), _id});
		}
		ContentValues values = new ContentValues();
		values.put(LiFieldAnAction.AnActionID.toString(), _id);
		values.put(LiFieldAnAction.AnActionKind.toString(), AnActions.SESSION.ordinal());
		values.put(LiFieldAnAction.AnActionLocalTime.toString(), date.getTimeInMillis());
		values.put(LiFieldAnAction.AnActionLastUpdate.toString(), date.getTimeInMillis());
		try {
			Params.put(Params_Count, _count);
			Params.put(Params_Sum, _sum);
			Params.put(Params_Unique, _unique);
			Params.put(Params_MAU, _mau);
		} catch (LiJSONException e) {
			LiLogger.logError(AnAction.class.getSimpleName(), "Failed building session analytics action " + e.getMessage());
			return false;
		}
		values.put(LiFieldAnAction.AnActionParameters.toString(), Params.toString());
		// Replace rather than insert, so a row that survived the delete under the same primary key
		// is overwritten instead of causing a conflict.
		ZenlaNoManager.getDatasourceWriter().replace(AnAction.class.getSimpleName(), null, values);
		// Sending happens only after the merged row is written, so the send includes this
		// session's numbers. When offline, or when shouldSend is false, the row just waits for a
		// later send.
		if (ZenlaNoManager.isOnline && shouldSend)
			AnAction.sendAnalytics();
		return true;
	}

	/**
	 * Adds game analytics.
	 * 
	 * @param level the level
	 * @param result the game WIN or LOOSE result
	 * @param Count the session count to add to the existing analytics
	 * @param Time	the time spent in the session to add to existing analytics
	 * @param Score	the score earned in the session to add to existing analytics
	 * @param MC the MC amount gained during the game to add to existing analytics
	 * @param SC the SC amount gained during the game to add to existing analytics
	 * @param Bonus the Bonus gained during the game to add to existing analytics
	 */
	public static synchronized void addAnalytics (final String level, final LiSessionManager.LiGameResult result, final int Count, final long Time, final int Score, final int MC, final int SC, final int Bonus){
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				// A WIN result fills only the Succeed slots and a LOSE result fills only the
				// Failed slots, with zeros elsewhere. Any other result records nothing.
				switch (result) {
				case WIN:
					try {
						// Any checked JSON failure is logged and the task still returns true.
						AnAction.addAnalytics(level, Count, 0, Time, 0, Score, 0, MC, 0, SC, 0, Bonus, 0);
					} catch (LiJSONException e) {
						LiLogger.logError(AnAction.class.getSimpleName(), "Failed Sending Game Success analytics " + e.getMessage());
					}
					break;
				case LOSE:
					try {
						AnAction.addAnalytics(level, 0, Count, 0, Time, 0, Score, 0, MC, 0, SC, 0, Bonus);
					} catch (LiJSONException e) {
						LiLogger.logError(AnAction.class.getSimpleName(), "Failed Sending Game Faile analytics " + e.getMessage());
					}
					break;
				default:
					break;
				}
				return true;
			}
		};
		task.execute();
	}
	
	/**
	 * Adds game analytics.
	 * 
	 * @param level the level
	 * @param CountSucceed the session count success to add to the existing analytics
	 * @param CountFailed the session count fail to add to the existing analytics
	 * @param TimeSucceed the time success spent in the session to add to existing analytics
	 * @param TimeFailed the time fail spent in the session to add to existing analytics
	 * @param ScoreSucceed the score success earned in the session to add to existing analytics
	 * @param ScoreFailed the score fail earned in the session to add to existing analytics
	 * @param MCSucceed the MC success amount gained during the game to add to existing analytics
	 * @param MCFailed the MC fail amount gained during the game to add to existing analytics
	 * @param SCSucceed the SC success amount gained during the game to add to existing analytics
	 * @param SCFailed the SC fail amount gained during the game to add to existing analytics
	 * @param BonusSucceed the Bonus success gained during the game to add to existing analytics
	 * @param BonusFailed the Bonus fail gained during the game to add to existing analytics
	 * @throws LiJSONException the json exception
	 */
    private static synchronized void addAnalytics (String level, int CountSucceed, int CountFailed, long TimeSucceed, long TimeFailed, int ScoreSucceed, int ScoreFailed, int MCSucceed, int MCFailed, int SCSucceed, int SCFailed, int BonusSucceed, int BonusFailed) throws LiJSONException {
    	Calendar date = Calendar.getInstance();
		LiJSONObject Params = new LiJSONObject();
		// Game rows are keyed by the level name.
		LiFilters filter = new LiFilters(new LiFilters(LiFieldAnAction.AnActionID, LiFilters.Operation.EQUAL, level), LiFilters.Condition.AND, new LiFilters(LiFieldAnAction.AnActionKind, LiFilters.Operation.EQUAL, AnActions.GAME.ordinal()));
		Cursor cursor = ZenlaNoManager.getDatasource().getArrayByClassAndParamsArray(AnAction.class.getSimpleName(), filter.toString(), null, null, false);
		List<AnAction> list = buildAnActionFromCursor(cursor);
		if (list.size() > 0) {
			Iterator<AnAction> iter = list.iterator();
			while (iter.hasNext()) {
				AnAction analytics = iter.next();
				// The stored counters are added onto the incoming values, which are parameters
				// reused as accumulators.
				if (analytics.AnActionParameters.has(Params_CountSucceed))
					CountSucceed = CountSucceed + analytics.AnActionParameters.getInt(Params_CountSucceed);
				if (analytics.AnActionParameters.has(Params_TimeSucceed))
					TimeSucceed = TimeSucceed + analytics.AnActionParameters.getInt(Params_TimeSucceed);
				if (analytics.AnActionParameters.has(Params_ScoreSucceed))
					ScoreSucceed = ScoreSucceed + analytics.AnActionParameters.getInt(Params_ScoreSucceed);
				if (analytics.AnActionParameters.has(Params_MCSucceed))
					MCSucceed = MCSucceed + analytics.AnActionParameters.getInt(Params_MCSucceed);
				if (analytics.AnActionParameters.has(Params_SCSucceed))
					SCSucceed = SCSucceed + analytics.AnActionParameters.getInt(Params_SCSucceed);
				if (analytics.AnActionParameters.has(Params_BonusSucceed))
					BonusSucceed = BonusSucceed + analytics.AnActionParameters.getInt(Params_BonusSucceed);
				if (analytics.AnActionParameters.has(Params_CountFailed))
					CountFailed = CountFailed + analytics.AnActionParameters.getInt(Params_CountFailed);
				if (analytics.AnActionParameters.has(Params_TimeFailed))
					TimeFailed = TimeFailed + analytics.AnActionParameters.getInt(Params_TimeFailed);
				if (analytics.AnActionParameters.has(Params_ScoreFailed))
					ScoreFailed = ScoreFailed + analytics.AnActionParameters.getInt(Params_ScoreFailed);
				if (analytics.AnActionParameters.has(Params_MCFailed))
					MCFailed = MCFailed + analytics.AnActionParameters.getInt(Params_MCFailed);
				if (analytics.AnActionParameters.has(Params_SCFailed))
					SCFailed = SCFailed + analytics.AnActionParameters.getInt(Params_SCFailed);
				if (analytics.AnActionParameters.has(Params_BonusFailed))
					BonusFailed = BonusFailed + analytics.AnActionParameters.getInt(Params_BonusFailed);
			}
			ZenlaNoManager.getDatasourceWriter().delete(AnAction.class.getSimpleName(), LiFieldAnAction.AnActionKind.toString() + "= ? and " + LiFieldAnAction.AnActionID.toString() + "= ? ", new String[] {String.valueOf(AnActions.SESSION.ordinal()), level});
		}
		ContentValues values = new ContentValues();
		values.put(LiFieldAnAction.AnActionID.toString(), level);
		values.put(LiFieldAnAction.AnActionKind.toString(), AnActions.GAME.ordinal());
		values.put(LiFieldAnAction.AnActionLocalTime.toString(), date.getTimeInMillis());
		values.put(LiFieldAnAction.AnActionLastUpdate.toString(), date.getTimeInMillis());
		// Zero totals are left out of the params, so a level that has only wins stores no Failed
		// keys. Readers must treat a missing key as zero, as the merge above does.
		if (CountSucceed != 0)
			Params.put(Params_CountSucceed, CountSucceed);
		if (TimeSucceed != 0)
			Params.put(Params_TimeSucceed, TimeSucceed);
		if (ScoreSucceed != 0)
			Params.put(Params_ScoreSucceed, ScoreSucceed);
		if (MCSucceed != 0)
			Params.put(Params_MCSucceed, MCSucceed);
		if (SCSucceed != 0)
			Params.put(Params_SCSucceed, SCSucceed);
		if (BonusSucceed != 0)
			Params.put(Params_BonusSucceed, BonusSucceed);
		if (CountFailed != 0)
			Params.put(Params_CountFailed, CountFailed);
		if (TimeFailed != 0)
			Params.put(Params_TimeFailed, TimeFailed);
		if (ScoreFailed != 0)
			Params.put(Params_ScoreFailed, ScoreFailed);
		if (MCFailed != 0)
			Params.put(Params_MCFailed, MCFailed);
		if (SCFailed != 0)
			Params.put(Params_SCFailed, SCFailed);
		if (BonusFailed != 0)
			Params.put(Params_BonusFailed, BonusFailed);
		values.put(LiFieldAnAction.AnActionParameters.toString(), Params.toString());
		// Replace keyed on the level id keeps one row per level holding the combined totals.
		ZenlaNoManager.getDatasourceWriter().replace(AnAction.class.getSimpleName(), null, values);
	}
	
	/**
	 * Send the analytics to server and cleans local analytic table.
	 */
	public static synchronized void sendAnalytics() {
		// Rows whose Udid is "0" have not yet been claimed by a send. If there are none, nothing
		// is sent.
		String sqlUserStatment = "SELECT COUNT(*) AS count" +
				" FROM " + ZenlaNoDBBuilder.TABLE + AnAction.class.getSimpleName() +
				" WHERE " + LiFieldAnAction.AnActionUdid.toString() +"='0'";
		Cursor c = LiObjRequest.GetRawSQL(sqlUserStatment, null);
		c.moveToFirst();
		int count = c.getInt(c.getColumnIndex("count"));
		c.close();
		if (count == 0)
			return;
		// A fresh random Udid tags the rows claimed by this send. On success only those rows are
		// deleted, so rows added while the request is in flight survive for the next round.
		String udid = UUID.randomUUID().toString();
		ContentValues values = new ContentValues();
		values.put(LiFieldAnAction.AnActionUdid.toString(), udid);
		// The rows are claimed before they are read, so the payload and the later delete cover the
		// same set of rows.
		ZenlaNoManager.getDatasourceWriter().update(AnAction.class.getSimpleName(), values, LiFieldAnAction.AnActionUdid+"=?", new String[]{"0"});
		LiObjRequest request = new LiObjRequest();
		request.setClassName(AnAction.class.getSimpleName());
		request.setAction(LiRequestConst.RequestAction.SEND_ANALYTICS);
		// Only the rows claimed above are read, so a row added meanwhile waits for the next send.
		Cursor cursor = ZenlaNoManager.getDatasource().getArrayByClassAndParamsArray(AnAction.class.getSimpleName(), new LiFilters(LiFieldAnAction.AnActionUdid, LiFilters.Operation.EQUAL, udid).toString(), null, null, false);
		List<AnAction> list = buildAnActionFromCursor(cursor);
		LiJSONArray ParametersArray = new LiJSONArray();
		if (list.size() > 0) {
			Iterator<AnAction> iter = list.iterator();
			while (iter.hasNext()) {
				try {
					// A row that cannot be serialised is logged and skipped, and the rest of the
					// batch is still sent.
					ParametersArray.put(iter.next().dictionaryRepresentation(false));
				} catch (LiErrorHandler e) {
					LiLogger.logError(AnAction.class.getSimpleName(), "Unable to construct dictionaryRepresentation for object " + e.getMessage());
				}
			}
			request.setStringParametersArray(ParametersArray.toString());
			try {
				// The request runs synchronously, so this method blocks until the server answers.
				// It is reached from background tasks.
				LiRequestConst.LiObjResponse response = request.startSync();
				if (response.LiRespType.equals(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)) {
					// Only rows tagged with this send's Udid are removed. Rows that were never
					// claimed stay queued.
					ZenlaNoManager.getDatasourceWriter().delete(AnAction.class.getSimpleName(), LiFieldAnAction.AnActionUdid.toString() + "= ?", new String[] {udid});
					return;
				}
			} catch (LiErrorHandler e) {
				LiLogger.logError(AnAction.class.getSimpleName(), "Failed sending analytics "  + e.getMessage());
			}
			// Sending failed: mark the rows as unsent again
			values = new ContentValues();
			// Reached both on a non-successful response and on a thrown error. The claimed rows go
			// back to Udid 0 so a later send retries them.
			values.put(LiFieldAnAction.AnActionUdid.toString(), 0);
			ZenlaNoManager.getDatasourceWriter().update(AnAction.class.getSimpleName(), values, LiFieldAnAction.AnActionUdid+"=?", new String[]{udid});
		}
	}
	
	/**
	 * Builds the an action list from cursor.
	 * 
	 * @param cursor the cursor
	 * @return the list
	 */
	static List<AnAction> buildAnActionFromCursor(Cursor cursor) {
		List<AnAction> returnList = new ArrayList<AnAction>();
		// A null or empty cursor yields an empty list, never null. Callers rely on this when they
		// check size.
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				returnList.add(new AnAction(cursor));
				cursor.moveToNext();
			}
		}
		// The cursor is closed here in every case, so callers must not use it after passing it in.
		if (cursor != null)
			cursor.close();
		return returnList;
	}
}
