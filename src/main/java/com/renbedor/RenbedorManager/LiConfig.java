package com.renbedor.RenbedorManager;

/**
 * Per-app settings, read by LiConfigInner for native builds (under Unity RenbedorConfig.xml is
 * used instead). The values here are samples: change them before uploading to the Play Store.
 */
public class LiConfig {

	/**
	 * Read by reflection (ZenlaNo.readDevelopmentMode): true selects the staging hosts.
	 */
	public static boolean DevelopmentMode = false;

	/**
	 * Back-end base URL; empty means the hosts LiUrlBuilder names.
	 */
	public static String ServerUrl = "";

	public static String getApplicationId() {
		return "sample-app-id";
	}

	/**
	 * LiManager.initialize starts the SDK with this key; the application id above is not passed
	 * there.
	 */
	public static String getApplicationKey() {
		return "sample-app-key";
	}

	/**
	 * Returns ServerUrl as it stands at call time, so an assignment to the field is seen by every
	 * later call.
	 */
	public static String getServerUrl() {
		return ServerUrl;
	}

	public static boolean isSandbox() {
		return true;
	}

	public static boolean isRenbedorDebugEnabled() {
		return true;
	}

	public static boolean isIAPEnabled() {
		return true;
	}

	public static boolean isPushEnabled() {
		return true;
	}

	public static boolean isLocationServiceEnabled() {
		return true;
	}

	public static boolean isSupportOffline() {
		return true;
	}

	public static String getGoogleGCM() {
		return "sample-gcm-sender-id";
	}

	/**
	 * Placeholder: billing stays off until the app's own key from the Play Console replaces it.
	 */
	public static String getGooglePlayPublicKey() {
		return "<GOOGLE_PLAY_PUBLIC_KEY>";
	}

	public static boolean isFacebookEnabled() {
		return true;
	}

	public static boolean isFacebookDebugEnabled() {
		return false;
	}

	public static String getFbApplicationKey() {
		return "sample-fb-app-id";
	}

	public static boolean isChartboostEnabled() {
		return true;
	}

	public static String getChartboostId() {
		return "sample-chartboost-id";
	}

	public static String getChartboostSignature() {
		return "sample-chartboost-signature";
	}

	public static boolean isMMediaEnabled() {
		return true;
	}

	public static boolean isAppnextEnabled() {
		return true;
	}

	public static boolean isSponsorPayEnabled() {
		return true;
	}

	public static String getSponserPayAppId() {
		return "sample-sponsorpay-app-id";
	}

	public static String getSponserPaySecurityToken() {
		return "sample-sponsorpay-token";
	}

	public static boolean isSupersonicAdsEnabled() {
		return true;
	}

	public static String getSupersonicAdsAppId() {
		return "sample-supersonic-app-id";
	}

	public static boolean isAarkiEnabled() {
		return true;
	}

	public static String getAarkiSecurityKey() {
		return "sample-aarki-security-key";
	}

	public static double getFrameworkVersion() {
		return 3.2;
	}

	public static double getSDKVersion() {
		return 3.2;
	}

	/**
	 * Server API version, sent in the URL as "V" + it.
	 */
	public static String getSchemaVersion() {
		// With "1" the URL carries "V1".
		return "1";
	}

	/**
	 * Version of the app's tables in the local database; raise it when LiManager's schema
	 * changes.
	 */
	public static int getSchemaDate() {
		// Kept at 1 while the tables built by LiManager.getDataBaseCreation stay as they are.
		return 1;
	}

	/**
	 * Seconds in the background after which a session ends.
	 */
	public static int getSessionPauseTime() {
		// With 15, an app back in front after 10 seconds keeps its session, while one back after
		// 20 seconds starts a new one.
		return 15;
	}
}
