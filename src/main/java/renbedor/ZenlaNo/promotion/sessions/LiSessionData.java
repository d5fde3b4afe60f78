package renbedor.ZenlaNo.promotion.sessions;

import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiField;

/**
 * Liapp Session oject - This holds all session data
 */
class LiSessionData extends ZenlaNoManager {

    // Session Data
    public static final String kClassName = "LiSession";

    /**
     * The trailing comma before the closing brace is valid Java and adds no constant.
     */
    public enum LiFieldLiSession implements LiField {
        LiSessionNone, LiSessionID, LiSessionLastUpdate, LiSessionStartDate, LiSessionEndDate, LiSessionLevel, LiSessionScore, LiSessionBonus, LiSessionTotalTime, LiSessionSuccess, LiSessionLevelResult,
    }

    /** The session game name. */
    public String LiSessionGame = "default";

    /** The game count. */
    public int LiSessionGameCount = 0;

    /** The game start time. */
    public long LiSessionGameStartDate = 0;

    /** The game end date. */
    public long LiSessionGameEndDate = 0;

    /** The session score. */
    public int LiSessionScore = 0;

    /** The session games count total of lost games. */
    public int LiSessionGameLoseCount = 0;

    /** The session games count total of succeeded games. */
    public int LiSessionGameSucceedCount = 0;

    /** The session count. */
    public int LiSessionCount = 0;

    /** The session tag. */
    public String LiSessionTag;

    /** The session bonus points. */
    public int LiSessionBonus = 0;
    
    /**
     * No initializer, so this starts at 0 like any long field.
     */
    public long LiSessionGameTotalTime;
    public long LiSessionGamePauseTime = 0;

    /**
     * Left null until a game result is set.
     */
    public LiSessionManager.LiGameResult LiSessionGameResult;

    /**
     * Data _ app start date - the start time of the application this session is at
     */
    protected static long AppStartDate = 0;
    /**
     * Data _ app end date - the end time of the application this session is at
     */
    protected static long AppEndDate = 0;
    /**
     * Data _ app Total time - the total time of the application this session is at
     */
    protected static long AppTotalTime = 0;
    /**
     * Data _ app delta time - the delta time of the application this session is at
     */
    protected static long AppDeltaTime = 0;

    /**
     * Data _ GameStarted - if a game has started
     */
    protected boolean GameStarted = false;
    /**
     * Data _ GamePaused - if the game is paused
     */
    protected boolean GamePaused = false;

}
