package renbedor.ZenlaNo.promotion.sessions;

import android.content.Context;

import renbedor.ZenlaNo.AnAction;
import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager.EventActions;
import renbedor.ZenlaNo.promotion.sessions.ProfileDataData.LiFieldProfileData;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager.ProfileType;
import renbedor.LiJson.LiJSONException;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Session Class
 * handles
 * - starting and ending of session
 * - Game start and end
 * - resuming a Game / session
 * - callbacks for after sending data to server
 * Singelton - One instanse per program
 */
public class LiSessionManager extends LiSessionData {
	private static LiSessionManager instance;
    private static String TAG = LiSessionManager.class.getCanonicalName();
    private static boolean mSessionStarted = false;
    private static int IncSession = 0;
    private static final int SESSION_MAX_DELTA = LiConfigInner.getSessionPauseTime();
    static  boolean mStarting = false;


    public static boolean isDurignSession() {
        return mSessionStarted;
    }

    /**
     * Indicates we enter a new Session.
     * If Session not closed using SessionEnd() more than Max session delta then this session is new,
     * otherwise this is pause and resume of same session.
     * @param currentContext application context - Current activity
     */
      public static synchronized void sessionStart(Context currentContext) {
        sessionStart(currentContext, null);
    }

      public static synchronized void sessionStart(Context currentContext, LiPromotionCallback promotionCallback)
    {


          if (currentContext == null) {
              LiLogger.logWarning("SessionStart ", "Context is null");
              return;
          }

          if(mStarting){
              LiLogger.logWarning("LiSessionManager", "Session already being Started");
              return;
          }

          if (ProfileData.getInstance() == null
                  || getDatasourceWriter() == null
                  || ZenlaNoDBmanager.getDatabase() == null
                  || !(getDatasourceWriter().isOpen())
                  || !(ZenlaNoDBmanager.getDatabase().isOpen())) {
              LiLogger.logWarning("LiSessionManager", "Renbedor didn't init yet");
              return;
          }

          if(mSessionStarted)
            return;

        if (!isInitialized) {
            LiLogger.logError("LiSession", "Renbedor isn't initialize");
            return;
        }

        // mStarting blocks a second start while this one is running; it is cleared only on the
        // success path below, after every early return above.
        mStarting = true;
        if (instance == null) {
			instance = new LiSessionManager();
		}
        GregorianCalendar mGCStart = new GregorianCalendar();
        long mAppLastEndTimeinSec = getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(), LiRequestConst.getUserProfilePrefs(),currentContext );
        long mAppStartTimeinSec = mGCStart.getTimeInMillis() / 1000L;
        long deltaInSec = (mAppStartTimeinSec-mAppLastEndTimeinSec);
        // A session counts as new when no end time was ever stored or the gap since the last
        // stored end exceeds SESSION_MAX_DELTA seconds; otherwise the app is treated as resuming
        // the same session. Example: last end at 1000, start at 1010, delta 10, which continues
        // the old session when the pause limit is larger than 10.
        if(mAppLastEndTimeinSec == 0 || deltaInSec > SESSION_MAX_DELTA)//means new session and not continue of last session
        {
            //stop event is sent only for a registered profile that already had a session
            if(didregister)
            {
                // APP_STOP for the previous session is raised only once the use count shows an
                // earlier session existed, so a first launch never reports a stop.
                if( ProfileData.getInstance().ProfileDataUseCount  > 1)
                {
                    LiEventManager.checkEvent(EventActions.APP_STOP);
                }
            }


            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Starts New Session");
            ProfileData.getInstance().ProfileDataUseCount++;
            // IncSession is 1 only for a new session; sessionEnd passes it to analytics so that
            // the session counter rises once per real session, not once per resume.
            IncSession = 1;
            getSharedPrefrences().putFloatValueToSharedPref(LiFieldProfileData.ProfileDataUseCount.toString(), ProfileData.getInstance().ProfileDataUseCount, LiRequestConst.getUserProfilePrefs(),currentContext);
            LiEventManager.checkEvent(EventActions.APP_START);
        }
        else//session still running
        {
            // A resume within the pause limit is reported as a pause/resume pair only when more
            // than one second has passed, so an immediate restart raises no events.
            if(ProfileData.getInstance().ProfileDataUseCount > 1 && deltaInSec > 1 )
            {

                LiEventManager.checkEvent(EventActions.APP_PAUSE);
                LiEventManager.checkEvent(EventActions.APP_RESUME);

            }
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Continue previous Session");
           IncSession = 0;
        }

        // The running time is reset here; sessionEnd measures from AppStartDate, and AppStartDate
        // == 0 there means no session was started.
        AppTotalTime = 0;
        AppStartDate =  mAppStartTimeinSec;
        mStarting = false;
        mSessionStarted = true;

	}

	public static void sessionResume(Context currentContext) {
		if (instance == null) {
			instance = new LiSessionManager();
		}
		AppStartDate = new  GregorianCalendar().getTimeInMillis()/1000L;
		AppTotalTime = 0;

	}

    public static synchronized void sessionEnd(Context currentContext)
    {
         sessionEnd(currentContext,null);
    }
	/**
	 * Ends the current session, updates the profile usage and sends the session analytics.
	 * New Session will only start again by doing SessionStart().
	 * @param currentContext application  context - Current activity
	 * @param finishedSendingAnalytics - callback passed on to the analytics sending, may be null
	 */
	public static synchronized void sessionEnd( Context currentContext ,FinishedSendingAnalyticsCallback finishedSendingAnalytics)
	{

        if (currentContext == null)
            { LiLogger.logWarning("SessionEnd ", "Context is null"); return;}

        if(!isInitialized)
        {

            LiLogger.logError("LiSession","Renbedor isn't initialize");
            return;

        }

        if(ProfileData.getInstance() == null){
            LiLogger.logWarning("userProfileData: ","null");
            loadUserProfileLocaly();
        }

        if (AppStartDate == 0){
            LiLogger.logWarning("AppStartDate: ","value is 0");
            return;
        }
        GregorianCalendar mGCEnd = new GregorianCalendar();
        AppEndDate = mGCEnd.getTimeInMillis() / 1000L;
        long mAppLastEndTimeinSec = getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(), LiRequestConst.getUserProfilePrefs(),currentContext );
        //no previous end time or it is too old to continue the previous session
        if(mAppLastEndTimeinSec == 0 || AppStartDate - mAppLastEndTimeinSec >= SESSION_MAX_DELTA)
        {
            // AppStartDate was already checked for 0 above, so this branch is reached only if that
            // value changes between the two checks.
            if(AppStartDate == 0)
            {
                LiLogger.logError("SessionEnd", "Can't end session that didn't started. (AppStartDate == 0)");
                //save new sessionEnd time
                getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getUserProfilePrefs(),currentContext);

                //Clear
                AppEndDate = AppStartDate = 0;
                IncSession = 0;
                mSessionStarted = false;
                return;

            }
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Ends Session");
            AppTotalTime = AppEndDate-AppStartDate ;
            ProfileData.getInstance().ProfileDataUseTotal += AppTotalTime;
        }
        else
        {
            // When continuing, the stored sum of earlier segments is added so that AppTotalTime
            // covers the whole logical session, while AppDeltaTime keeps only this segment for the
            // use total.
            long PreviousSessionTotalTime = getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpSessionPauseSum(), LiObjRequest.getUserProfilePrefs(), currentContext);
            // Example: earlier sum 300, start 1000, end 1060 gives AppTotalTime 360 and
            // AppDeltaTime 60.
            AppTotalTime =  (AppEndDate-AppStartDate + PreviousSessionTotalTime);
            AppDeltaTime = (AppEndDate-AppStartDate);//get only this clean sessoins difference


            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Ends previous ended Session");


            ProfileData.getInstance().ProfileDataUseTotal +=AppDeltaTime;

        }

        //save new sessionEnd time
        getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate,LiObjRequest.getUserProfilePrefs(),currentContext);
        //save new sessionPauseTime
        getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpSessionPauseSum(), AppTotalTime,LiObjRequest.getUserProfilePrefs(),currentContext);


        // The end time becomes the new start, so a later sessionEnd without a sessionStart
        // measures only the time after this point.
        AppStartDate = AppEndDate;
        AppEndDate = 0;


		ProfileData.getInstance().ProfileDataUseMax = ProfileData.getInstance().ProfileDataUseMax > AppTotalTime ? ProfileData.getInstance().ProfileDataUseMax : AppTotalTime;
		// Integer division of total use time by use count; the count is at least 1 once any
		// session has started.
		ProfileData.getInstance().ProfileDataUseAvg = ProfileData.getInstance().ProfileDataUseTotal / ProfileData.getInstance().ProfileDataUseCount;

		try {
	    	ZenlaNoManager.getDatasource().updateProfile(ProfileType.PROFILE_USAGE);
	    	try{
				ProfileData.updateProfileAsync();
			}catch (LiErrorHandler e) {
				LiLogger.logError(TAG, "failed updateProfile " + e.getMessage(), e);
			} catch (LiJSONException e) {
				LiLogger.logError(TAG, "failed uupdateProfile " + e.getMessage(), e);
			}

	    	try{
			    //Call add analytics for session, and anything that happen within the session like popups clicked
			    AnAction.addAnalytics(IncSession, AppDeltaTime == 0 ? AppTotalTime : AppDeltaTime, 0, 0, finishedSendingAnalytics);
                // These resets run only when analytics were queued without exception, so a failure
                // leaves mSessionStarted true and a new start is refused.
                IncSession = 0;
                mSessionStarted = false;
                AppDeltaTime = 0;
	    	}catch (LiJSONException e) {
				LiLogger.logError(TAG, "failed updating Session Analytics " + e.getMessage());
			}
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "failed updating user's Profile " + e.getMessage());
			e.printStackTrace();
		}

	}

    public interface FinishedSendingAnalyticsCallback{
        public void finishedSending();
    }

	/**
	 * This always returns true and does not check any pending send.
	 */
	public static boolean didFinishSending() {
		return true;
	}
	/*****************************
	 **  Session and login      **
	 ****************************/

    /**
     * Ends the session and Start new one. Used when logged out or logged in / with a new user.
     * @param currentContext application  context - Current activity
     */
    public static synchronized void handleLoginAndLogout(Context currentContext){
		// Nothing happens when no session is running; otherwise the old session is closed before
		// the new one opens, so the profile totals are written under the previous user. The stored
		// end time is cleared in between, so the start counts a new session instead of resuming.
		if(mSessionStarted){

			sessionEnd(currentContext);
			getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), 0, LiObjRequest.getUserProfilePrefs(), currentContext);
			sessionStart(currentContext);
			}

        }

	/*****************************
	 **   Functions for game    **
	 ****************************/


    /**
     * Called every time a new game begins
     * @param Name Game Name
     * @throws LiErrorHandler if the session wasn't started
     */
	public synchronized static void gameStart(String Name,LiPromotionCallback promotionCallback) throws LiErrorHandler
    {

		if (instance == null)
			throw new LiErrorHandler(RenbedorResponse.SESSION_NOT_INITIALIZE, "Session must be started before hand using LiSesson.SessionStart() call");
		if (Name == null)
			Name = "";

		LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Start");

		// Starting the same game while it is running or paused first finishes the current round as
		// EXIT, then opens a new round in the same game.
		if (instance.GameStarted && instance.LiSessionGame.equals(Name) || instance.GamePaused && instance.LiSessionGame.equals(Name)) {

			gameFinished(LiGameResult.EXIT, 0, 0, 0, 0,promotionCallback);
			instance.GameStarted = true;
			instance.LiSessionGameCount++;

		} else if (!instance.GameStarted && !instance.GamePaused) {


			if (instance.LiSessionGame.equals(Name)) {
				instance.GameStarted = true;
				instance.LiSessionGameCount++;
			}
			else {
				instance.LiSessionGame = Name;
				instance.GameStarted = true;

				// For a new game name the lose count and win count are restored from the profile
				// JSON; a missing or unreadable value becomes 0.
				if (ProfileData.getInstance().ProfileDataJson.has(LiFieldProfileData.FailedCount)) {
					try {
						instance.LiSessionGameLoseCount = ProfileData.getInstance().ProfileDataJson.getInt(LiFieldProfileData.FailedCount);
					} catch (LiJSONException e) {
						instance.LiSessionGameLoseCount = 0;
					}
				} else
					instance.LiSessionGameLoseCount = 0;
				if (ProfileData.getInstance().ProfileDataJson.has(LiFieldProfileData.WinCount)) {
					try {
						instance.LiSessionGameSucceedCount = ProfileData.getInstance().ProfileDataJson.getInt(LiFieldProfileData.WinCount);
					} catch (LiJSONException e) {
						instance.LiSessionGameSucceedCount = 0;
					}
				} else
					instance.LiSessionGameSucceedCount = 0;

				// The game count is set to stored wins plus losses; wins and losses go on from the
				// stored totals.
				instance.LiSessionGameCount = instance.LiSessionGameSucceedCount + instance.LiSessionGameLoseCount;

			}
		}else	 {

			// Starting a different game while one is active or paused ends the old one as EXIT,
			// clears the game count for the new name and restores the lose and win counts from
			// the profile JSON, as for any new game name.
			gameFinished(LiGameResult.EXIT, 0,0,0,0,promotionCallback);

			instance.GameStarted = true;
			instance.LiSessionGame = Name;
			instance.LiSessionGameCount = 0;
			instance.LiSessionGameLoseCount = ProfileData.getInstance().ProfileDataJson.optInt(LiFieldProfileData.FailedCount.toString());
			instance.LiSessionGameSucceedCount = ProfileData.getInstance().ProfileDataJson.optInt(LiFieldProfileData.WinCount.toString());
		}

		instance.LiSessionGameStartDate = Calendar.getInstance().getTimeInMillis() / 1000L;

		LiEventManager.checkEvent(EventActions.GAME_STARTED,promotionCallback);

	}

    /**
     * Called every time a game is ended - win or lose
     * @param result enum for Game result - WIN, LOSE , EXIT
     * @throws LiErrorHandler if the session wasn't started
     */
	public static synchronized void gameFinished(LiGameResult result, int mainCurrency, int secondaryCurrency, int score, int bonus , LiPromotionCallback promotionCallback) throws LiErrorHandler {
		if (instance == null)
			throw new LiErrorHandler(RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't Finish game, Session ended before hand");

		if (!instance.GameStarted && !instance.GamePaused) {
			LiLogger.logError(LiSessionManager.class.getSimpleName(), "Can't end a game that wasen't started");
			return;
		}

		LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Finished");
		// Finishing always adds to the game count, whatever the result.
		instance.LiSessionGameCount++;

		long currentTimeinSec = Calendar.getInstance().getTimeInMillis() / 1000L;
		instance.LiSessionGameTotalTime = (currentTimeinSec - instance.LiSessionGameStartDate);
		instance.GameStarted = false;
		instance.GamePaused = false;

		try {
			switch (result) {
				case WIN:
					instance.LiSessionGameSucceedCount++;
					ProfileData.getInstance().ProfileDataJson.put(LiFieldProfileData.WinCount, instance.LiSessionGameSucceedCount);
					LiEventManager.checkEvent(EventActions.GAME_WIN, promotionCallback);
					break;

				case LOSE:
					instance.LiSessionGameLoseCount++;
					ProfileData.getInstance().ProfileDataJson.put(LiFieldProfileData.FailedCount, instance.LiSessionGameLoseCount);
					LiEventManager.checkEvent(EventActions.GAME_LOSE, promotionCallback);
					break;

				// EXIT counts as a loss in the counter, but it is not written to the profile JSON
				// and raises no event.
				case EXIT: instance.LiSessionGameLoseCount++;
			}


			ProfileData.getInstance().ProfileDataJson.put(LiFieldProfileData.GameName, instance.LiSessionGame);
			ProfileData.getInstance().ProfileDataJson.put(LiFieldProfileData.Bonus, bonus);
			ProfileData.getInstance().ProfileDataJson.put(LiFieldProfileData.Score, score);

		} catch (LiJSONException e) {
			LiLogger.logError(LiSessionManager.class.getSimpleName(), "Failed updating GameSession " + e.getMessage());
		}

		// The reported duration is the time since the last start or resume plus the stored pause
		// sum picked up at resume.
		AnAction.addAnalytics(instance.LiSessionGame, result, 1, instance.LiSessionGameTotalTime + instance.LiSessionGamePauseTime, score, mainCurrency, secondaryCurrency, bonus);
		instance.LiSessionGameTotalTime = 0;
		instance.LiSessionGamePauseTime = 0;
		instance.LiSessionGameStartDate = 0;
		// A game finished while paused leaves no stored pause sum for the next game.
		getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), 0, LiRequestConst.getUserProfilePrefs());

	}

	/*****************Win/Lose*******************************/
	public static enum LiGameResult {
		WIN(0), LOSE(1), EXIT(2);

		public final int id;

		LiGameResult(int id) {
			this.id = id;
		}
	}

    /**
     * Called if we left game or pause it
     * @throws LiErrorHandler if the session wasn't started
     */
	public synchronized static void gamePause() throws LiErrorHandler {
		if (instance == null) {
			throw new LiErrorHandler(RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't pause game, Session ended before hand ");
		}
		LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Pause");
		if (!instance.GameStarted) {
			LiLogger.logError(LiSessionManager.class.getSimpleName(), "Can't pause a game that wasen't started");
			return;
		}

		instance.GameStarted = false;
		instance.GamePaused = true;

		// The stored pause sum grows by the time played since the last start or resume, on top of
		// the sum picked up at the last resume; gameResume later reads that sum back and clears it.
		long PrevSumPauseTime = instance.LiSessionGamePauseTime += getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getUserProfilePrefs());

		PrevSumPauseTime += (Calendar.getInstance().getTimeInMillis() / 1000L - instance.LiSessionGameStartDate);
		getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), PrevSumPauseTime, LiRequestConst.getUserProfilePrefs());
		LiEventManager.checkEvent(EventActions.GAME_PAUSE);
	}

    /**
     * Called when we continue this game
     * @throws LiErrorHandler if the session wasn't started
     */
	public synchronized static void gameResume() throws LiErrorHandler {
		if (instance == null) {
			throw new LiErrorHandler(RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't resume game before Starting session");
		}
		LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Resume");
		// Resume does nothing unless the game is paused and not running.
		if (instance.GameStarted || !instance.GamePaused)
			return;
		instance.LiSessionGameStartDate = Calendar.getInstance().getTimeInMillis() / 1000L;
		instance.GameStarted = true;
		instance.GamePaused = false;
		instance.LiSessionGamePauseTime = getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getUserProfilePrefs());
		getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), 0, LiRequestConst.getUserProfilePrefs());
	    LiEventManager.checkEvent(EventActions.GAME_RESUME);

	}
	/**
	 * Clearing the instance makes the game methods throw until sessionStart or sessionResume
	 * creates it again; the static session flags are left as they are.
	 */
	public static void resetSession(){
		instance = null;
	}
}
