/*
 * Resolves SDK configuration values from one of two sources, chosen on every call by the static
 * isUnity flag: the LiConfig accessors for native builds, or string entries in
 * ZenlaNo.configurationMap under Unity, which are parsed into booleans or ints where needed.
 * Because the flag is read on each call, a getter's source changes as soon as isUnity is set. The
 * exceptions are the application id and key, which are read from LiConfig once when the class
 * initializes. The framework, SDK and schema getters also ignore the flag.
 */
package renbedor.ZenlaNo;

import com.renbedor.RenbedorManager.LiConfig;

public class LiConfigInner
{
	/**
	 * Starts false, so every getter reads LiConfig until some caller sets this to true.
	 */
	public static boolean isUnity = false;
	/**
	 * Read once when the class initializes, so later changes to LiConfig or to isUnity do not
	 * affect it; no Unity map key is consulted for the id or the key.
	 */
	private static final String APPLICATION_ID = LiConfig.getApplicationId();
	private static final String APPLICATION_KEY = LiConfig.getApplicationKey();

	public static String getApplicationId()
	{
		return APPLICATION_ID;
	}

	public static String getApplicationKey()
	{
		return APPLICATION_KEY;
	}

	/**
	 * Each getter reads LiConfig for native builds, or ZenlaNo.configurationMap under Unity; a
	 * missing map key falls back to the initial default.
	 */
	public static String getFbApplicationKey()
	{
		String sRet = "";
		if (!isUnity)
		{
			sRet = LiConfig.getFbApplicationKey();
		}
		else if (ZenlaNo.configurationMap.containsKey("FB_APPLICATION_KEY"))
		{

			sRet = ZenlaNo.configurationMap.get("FB_APPLICATION_KEY");
		}
		return sRet;
	}

	public static boolean isPushEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isPushEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_PUSH")) {
			// Boolean.valueOf(String) yields true only for "true" in any letter case, so "TRUE"
			// gives true while "yes", "1" or a null value give false.
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_PUSH"));
		}
		return bReturn;
	}

	public static boolean isLocationServiceEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isLocationServiceEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_LOCATION_SERVICE")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_LOCATION_SERVICE"));
		}
		return bReturn;
	}

	public static boolean isRenbedorDebugEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isRenbedorDebugEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_RENBEDOR_DEBUG")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_RENBEDOR_DEBUG"));
		}
		return bReturn;
	}

	public static boolean isSandbox()
	{
		// Unlike the other flags, sandbox defaults to true, so a Unity map without a SANDBOX key
		// still runs in sandbox mode.
		boolean bReturn = true;
		if(!isUnity){
			bReturn = LiConfig.isSandbox();
		} else if (ZenlaNo.configurationMap.containsKey("SANDBOX")) {
			// A SANDBOX value of "0" or "no" parses to false, so any value other than "true"
			// leaves sandbox mode off.
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("SANDBOX"));
		}
		return bReturn;
	}

	public static boolean isIAPEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isIAPEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_IAP")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_IAP"));
		}
		return bReturn;
	}

	public static boolean isSupportOffline()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isSupportOffline();
		} else if (ZenlaNo.configurationMap.containsKey("SUPPORT_OFFLINE")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("SUPPORT_OFFLINE"));
		}
		return bReturn;
	}

	public static boolean isFacebookEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isFacebookEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_FACEBOOK")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_FACEBOOK"));
		}
		return bReturn;
	}

	public static boolean isFacebookDebugEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isFacebookDebugEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_FACEBOOK_DEBUG")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_FACEBOOK_DEBUG"));
		}
		return bReturn;
	}

	public static String getGoogleGCM()
	{
		String sRet = "";
		if (!isUnity)
		{
			sRet = LiConfig.getGoogleGCM();
		}
		else if (ZenlaNo.configurationMap.containsKey("GOOGLE_GCM"))
		{

			sRet = ZenlaNo.configurationMap.get("GOOGLE_GCM");
		}
		return sRet;
	}

	public static String getGooglePlayPublicKey()
	{
		String sRet = "";
		if (!isUnity)
		{
			sRet = LiConfig.getGooglePlayPublicKey();
		}
		else if (ZenlaNo.configurationMap.containsKey("GOOGLE_PLAY_PUBLIC_KEY"))
		{

			sRet = ZenlaNo.configurationMap.get("GOOGLE_PLAY_PUBLIC_KEY");
		}
		return sRet;
	}

	public static String getCahartboostId()
	{
		// The Unity key is CHARTBOOST_ID, while native builds call LiConfig.getChartboostId.
		String bReturn = "";
		if(!isUnity){
			bReturn = LiConfig.getChartboostId();
		} else if (ZenlaNo.configurationMap.containsKey("CHARTBOOST_ID")) {
			bReturn = ZenlaNo.configurationMap.get("CHARTBOOST_ID");
		}
		return bReturn;
	}

	public static String getCahartboostSignature()
	{
		String bReturn = "";
		if(!isUnity){
			bReturn = LiConfig.getChartboostSignature();
		} else if (ZenlaNo.configurationMap.containsKey("CHARTBOOST_SIGNATURE")) {
			bReturn = ZenlaNo.configurationMap.get("CHARTBOOST_SIGNATURE");
		}
		return bReturn;
	}

	public static boolean isMMediaEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isMMediaEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_MMEDIA")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_MMEDIA"));
		}
		return bReturn;
	}

	public static boolean isAppnextEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isAppnextEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_APPNEXT")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_APPNEXT"));
		}
		return bReturn;
	}

	public static boolean isSponsorPayEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isSponsorPayEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_SPONSORPAY")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_SPONSORPAY"));
		}
		return bReturn;
	}

	public static String getSponserPayAppId()
	{
		String bReturn = "";
		if(!isUnity){
			bReturn = LiConfig.getSponserPayAppId();
		} else if (ZenlaNo.configurationMap.containsKey("SPONSORPAY_ID")) {
			// The Unity key for the SponsorPay app id is SPONSORPAY_ID.
			bReturn = ZenlaNo.configurationMap.get("SPONSORPAY_ID");
		}
		return bReturn;
	}

	public static String getSponserPaySecurityToken()
	{
		String bReturn = "";
		if(!isUnity){
			bReturn = LiConfig.getSponserPaySecurityToken();
		} else if (ZenlaNo.configurationMap.containsKey("SPONSORPAY_SIGNATURE")) {
			// The Unity key for the security token is SPONSORPAY_SIGNATURE, which differs from the
			// getter's name.
			bReturn = ZenlaNo.configurationMap.get("SPONSORPAY_SIGNATURE");
		}
		return bReturn;
	}

	public static boolean isSupersonicAdsEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isSupersonicAdsEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_SUPERSONIC")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_SUPERSONIC"));
		}
		return bReturn;
	}

	public static String getSupersonicId()
	{
		String bReturn = "";
		if(!isUnity){
			// Native builds read the Supersonic id from getSupersonicAdsAppId, while Unity uses
			// the SUPERSONIC_ID key.
			bReturn = LiConfig.getSupersonicAdsAppId();
		} else if (ZenlaNo.configurationMap.containsKey("SUPERSONIC_ID")) {
			bReturn = ZenlaNo.configurationMap.get("SUPERSONIC_ID");
		}
		return bReturn;
	}

	public static boolean isChartboostEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isChartboostEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_CHARTBOOST")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_CHARTBOOST"));
		}
		return bReturn;
	}

	public static double getFrameworkVersion()
	{
		// Native and Unity builds both take the version from LiConfig, because this getter has no
		// map lookup.
		return LiConfig.getFrameworkVersion();
	}

	public static double getSDKVersion()
	{
		return LiConfig.getSDKVersion();
	}

	public static String getSchemaVersion()
	{
		return LiConfig.getSchemaVersion();
	}

	public static int getSchemaDate()
	{
		return LiConfig.getSchemaDate();
	}

	public static int getSessionPauseTime()
	{
		// The value 15 is used only under Unity when SESSION_PAUSE_TIME is absent; native builds
		// always take LiConfig's value.
		int iRet =15;//default one
		if(!isUnity){
			iRet = LiConfig.getSessionPauseTime();
		} else{
			if(ZenlaNo.configurationMap.containsKey("SESSION_PAUSE_TIME")){
				// Integer.valueOf throws NumberFormatException on non-numeric or out-of-range text
				// such as "15s" or "99999999999". This method does not catch it, so the exception
				// reaches the caller.
				iRet = Integer.valueOf(ZenlaNo.configurationMap.get("SESSION_PAUSE_TIME"));
			}
		}
		return iRet;
	}

	public static String getStatusBar(){
		// Native builds always get this literal; only a Unity map with NOTIFICATION_BAR_MESSAGE
		// can change the text.
		String sRet = "New Message Received";
			if(!isUnity) {
				sRet = "New Message Received";
			}else {
				if(ZenlaNo.configurationMap.containsKey("NOTIFICATION_BAR_MESSAGE")){
					sRet = ZenlaNo.configurationMap.get("NOTIFICATION_BAR_MESSAGE");
				}
			}

			return sRet;
	}

	public static String getRingtone(){
		// Native builds always get "default"; only a Unity map with a RINGTONE key can override
		// it.
		String sRet = "default";
		if(!isUnity) {
			sRet = "default";
		}else {
			if(ZenlaNo.configurationMap.containsKey("RINGTONE")){
				sRet = ZenlaNo.configurationMap.get("RINGTONE");
			}
		}

		return sRet;
	}

	public static String getAarkiSecurityKey(){
		String sReturn = "";

		if(!isUnity){
			sReturn = LiConfig.getAarkiSecurityKey();
		} else if (ZenlaNo.configurationMap.containsKey("AARKI_CLIENT_SECURITY_KEY")) {
			// The Unity key for the Aarki key is AARKI_CLIENT_SECURITY_KEY, not the getter's name.
			sReturn = ZenlaNo.configurationMap.get("AARKI_CLIENT_SECURITY_KEY");
		}

		return sReturn;
	}

	public static String getServerUrl()
	{
		// Under Unity, a map without SERVER_URL leaves the empty string as the result.
		String sRet = "";
		if (!isUnity)
		{
			sRet = LiConfig.getServerUrl();
		}
		else if (ZenlaNo.configurationMap.containsKey("SERVER_URL"))
		{
			sRet = ZenlaNo.configurationMap.get("SERVER_URL");
		}
		return sRet;
	}

	public static boolean isAarkiEnabled()
	{
		boolean bReturn = false;
		if(!isUnity){
			bReturn = LiConfig.isAarkiEnabled();
		} else if (ZenlaNo.configurationMap.containsKey("ENABLE_AARKI")) {
			bReturn = Boolean.valueOf(ZenlaNo.configurationMap.get("ENABLE_AARKI"));
		}
		return bReturn;
	}
}
