/*
 * Starts a SupersonicAds promotion for a Promotion record, either as an offer wall or as Brand
 * Connect, chosen from the promotion's action data. show() stores the caller's result callback,
 * the promotion and the activity in singleton and static fields. LiSupersonicAdsInterfaceManager
 * reads those fields when the SDK reports back and wipes them through clear(). Under Unity no SDK
 * agent is fetched, and show() reports Failed at once.
 */
package com.renbedor.SupersonicAds;

import android.app.Activity;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;
import renbedor.LiJson.LiJSONException;

import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;
import com.renbedor.User.User;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;

import java.util.HashMap;

public class LiSupersonicAdsManager {

	protected static String TAG = "LiSupersonicAds";
	static LiSupersonicAdsManager instance;
	static Activity mActivity;
	private static boolean showDemoCampaign = false;

	private LiSupersonicAdsManager() {

	}

	public static void init() {
		getInstance();

	}

	/**
	 * Every call, not just the first, fetches the SDK agent again, sets its logging from the debug
	 * flag and logs the version. Under Unity the agent step is skipped, so mSupersonicAdsAgent
	 * stays unset.
	 */
	public static LiSupersonicAdsManager getInstance() {
		if (instance == null) {
			instance = new LiSupersonicAdsManager();
		}
		if (!LiConfigInner.isUnity){
		mSupersonicAdsAgent = SupersonicAdsPublisherAgent.getInstance();
		mSupersonicAdsAgent.enableLogging(LiConfigInner.isRenbedorDebugEnabled());
		}
		LiLogger.logInfo(TAG, "Initialize version " + version);
		return instance;
	}

	/**
	 * Shared with LiSupersonicAdsInterfaceManager and set only in getInstance(), so it is null
	 * until that has run outside Unity.
	 */
	static SupersonicAdsPublisherAgent mSupersonicAdsAgent;

	private static String version = "1.0.0";

	/**
	 * Nothing here turns this back off, so every later show() adds demoCampaigns=1.
	 */
	public static void setShowDemoCampaigns() {
		showDemoCampaign = true;
	}

	/**
	 * Order matters because the SSA_Type integer is used as an ordinal: 0 is OFFER_WALL and 1 is
	 * BRNAD_CONNECT.
	 */
	enum SuperSonicType {
		OFFER_WALL,
		BRNAD_CONNECT
	}

	protected LiPromotionCallback.LiPromotionResultCallback mLiPromotionResultCallback;
	/**
	 * The listener sets this once a result has been reported; show() resets it, but clear() does
	 * not.
	 */
	boolean notifiyed = false;

	/**
	 * Both early exits call the callback directly, so liPromotionResultCallback must be non-null
	 * for them. They return before the promotion, the activity or the flag are stored.
	 */
	public void show(Activity activity, Promotion promo,
			LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback) {
		mLiPromotionResultCallback = liPromotionResultCallback;
		if (LiConfigInner.isUnity) {
			mLiPromotionResultCallback.onPromotionResultCallback(
					LiPromotionCallback.LiPromotionAction.Failed,
					LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic,
					"Unity-Android support for SupersonicAds coming soon");
			return;
		}
		if (!ThirdPartyManager.validatePermissions(promo, activity)) {
			mLiPromotionResultCallback.onPromotionResultCallback(
					LiPromotionCallback.LiPromotionAction.Failed,
					LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic,
					"Missing Activity/permission declartion in manifest file");

			return;
		}
		this.mPromotion = promo;
		mActivity = activity;
		notifiyed = false;
		// If SSA_Type is missing, the caught exception leaves BRNAD_CONNECT and no location. If
		// SSA_Type parses but SSA_GetLocation is missing, the parsed type is kept with location
		// false. For example, SSA_Type 0 with no SSA_GetLocation gives OFFER_WALL.
		SuperSonicType type = SuperSonicType.BRNAD_CONNECT;
		boolean shouldGetLocation = false;
		try {
			type = SuperSonicType.values()[promo.PromotionActionData
					.getInt("SSA_Type")];
			shouldGetLocation = promo.PromotionActionData
					.getBoolean("SSA_GetLocation");
		} catch (LiJSONException e) {

		}
		// Extra key-value pairs passed to the SDK on both paths: application ID, promotion ID,
		// sandbox flag and platform.
		HashMap<String, String> customValues = new HashMap<String, String>();
        customValues.put("custom_AppID", LiConfigInner.getApplicationId());
        customValues.put("custom_PromotionID", promo.PromotionID);
        customValues.put("custom_IsSandbox", String.valueOf(LiConfigInner.isSandbox()));
        customValues.put("custom_Platform", String.valueOf(ZenlaNoManager.ANDROID_PLATFORM));
        if (showDemoCampaign)
        	customValues.put("demoCampaigns","1");
        switch (type) {
		// Unlike the Brand Connect path, no listener is passed to the SDK here.
		case OFFER_WALL:
			if (!LiConfigInner.isUnity)
			mSupersonicAdsAgent.showOfferWall(
					activity.getApplicationContext(), LiConfigInner.getSupersonicId(), User.getCurrentUser().UserID, customValues);
			LiLogger.log("mSupersonicAdsAgent", "here");
			break;
		case BRNAD_CONNECT:
			// The shared listener receives the init, finish and no-more-offers events that
			// LiSupersonicAdsInterfaceManager handles.
			if (!LiConfigInner.isUnity)
			mSupersonicAdsAgent.initializeBrandConnnect(
					activity.getApplicationContext(), LiConfigInner.getSupersonicId(), User.getCurrentUser().UserID,
					LiSupersonicAdsInterfaceManager.getInstance(), shouldGetLocation, customValues);
			break;
		default:
			break;
		}
	}

	protected Promotion mPromotion;

	/**
	 * The listener calls this after each outcome. Because mActivity is static, this also drops the
	 * activity for every other user of the class.
	 */
	protected void clear() {
		mPromotion = null;
		mLiPromotionResultCallback = null;
		mActivity = null;
	}

}
