/*
 * Lazily created singleton that hands a promotion and its result callback to LiMMediaActivity
 * through protected fields. show stores both fields, checks the promotion's manifest declarations
 * through ThirdPartyManager, and then either reports Failed or starts the activity. The activity
 * reads the fields in onCreate and calls clear when it ends.
 */
package com.renbedor.MMedia;

import android.app.Activity;
import android.content.Intent;

import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;

import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;

public class LiMMediaManager  {

	static LiMMediaManager instance;
	protected static String TAG = "LiMMediaManager";
	private static String version = "1.0.0";
	protected Promotion mPromotion ;
	protected  LiPromotionCallback.LiPromotionResultCallback mLiPromotionResultCallback;

	private LiMMediaManager() {
	}

	public static void init(){
		getInstance();
	}
	/**
	 * There is no synchronization, and every call logs the version line, not only the first call.
	 */
	public static LiMMediaManager getInstance() {
		if (instance == null) {
			instance = new LiMMediaManager();
		}
		LiLogger.logInfo(TAG , "Initialize version " + version);
		return instance;
	}

	public void show(Activity activity, Promotion promo,  LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback) {
		mLiPromotionResultCallback = liPromotionResultCallback;
		mPromotion = promo;	
		// Both fields are assigned before this check, so after a failure they stay set until the
		// next show or clear.
		if(!ThirdPartyManager.validatePermissions(promo, activity)){
			mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Failed, LiPromotionCallback.LiPromotionResult.PromotionResultMMedia , "Missing Activity/permission declartion in manifest file");
			return;
		}
		
		Intent intent= new Intent(activity, LiMMediaActivity.class);
		activity.startActivity(intent);
	}


	protected void clear() {
		mPromotion = null;
		mLiPromotionResultCallback = null;
	}
	
	
}
