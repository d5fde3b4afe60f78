/*
 * Lazily created singleton that passes a promotion and its result callback to LiSponsorPayActivity
 * through protected fields. show stores both fields, checks manifest declarations through
 * ThirdPartyManager, and then either reports Failed or starts the activity.
 */
package com.renbedor.SponsorPay;

import android.app.Activity;
import android.content.Intent;

import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;

import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;

public class LiSponsorPayManager {

	/**
	 * The order matters, because the activity maps SP_Type by ordinal: 0 is OFFER_WALL and 1 is
	 * BRNAD_CONNECT.
	 */
	enum SponsorPayType {
		OFFER_WALL,
		BRNAD_CONNECT
	} 
	
	static LiSponsorPayManager instance;
	protected static String TAG = "LiSponsorPay";
	private static String version = "1.0.0";
	protected Promotion mPromotion ;
	/**
	 * Static guard. While it is true, show returns at once without storing anything or calling
	 * back. LiSponsorPayActivity.onActivityResult sets it back to false.
	 */
	protected static boolean isShowingActivity = false;
	protected  LiPromotionCallback.LiPromotionResultCallback mLiPromotionResultCallback;
	private LiSponsorPayManager() {
	}

	/**
	 * External facing API's
	 */
	public static void init(){
		getInstance();
	}
	/**
	 * There is no synchronization, and each call logs the version line.
	 */
	public static LiSponsorPayManager getInstance() {
		if (instance == null) {
			instance = new LiSponsorPayManager();
		}
		LiLogger.logInfo(TAG , "Initialize version " + version);
		return instance;
	}

	public void show(Activity activity, Promotion promo,  LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback) {
		if(isShowingActivity) return;
		mLiPromotionResultCallback = liPromotionResultCallback;
		mPromotion = promo;	
		// Both fields are assigned before this check, so after a failure they stay set until the
		// next show or clear.
		if(!ThirdPartyManager.validatePermissions(promo, activity)){
			mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Failed, LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay , "Missing Activity/permission declartion in manifest file");
			return;
		}
		Intent intent= new Intent(activity, LiSponsorPayActivity.class);
		activity.startActivity(intent);
	}


	protected void clear() {
		mPromotion = null;
		mLiPromotionResultCallback = null;
	}
	
	
}
