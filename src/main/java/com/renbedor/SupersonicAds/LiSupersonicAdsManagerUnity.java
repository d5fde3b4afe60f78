/*
 * Connects the Supersonic SDK's callbacks on Unity to the shared promotion state held in
 * LiSupersonicAdsManager.instance. A successful init shows the brand-connect offer at once. A
 * failed init reports Cancelled and clears that state. Finishing an ad or running out of offers
 * reports Succeded, and the shared notifiyed flag lets only the first of these two report. The
 * promotion's view/use count is updated before each report, so LiSupersonicAdsManager.instance
 * must already hold a promotion and a callback.
 */
package com.renbedor.SupersonicAds;

import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;

import com.renbedor.Promotion.Promotion;
import com.supersonic.SuperSonicPlugin;
import com.supersonicads.sdk.android.BrandConnectParameters;

class LiSupersonicAdsManagerUnity extends SuperSonicPlugin {

	static LiSupersonicAdsManagerUnity instance;
	protected static String TAG = "LiSupersonicAdsManagerUnity";
	private static String version = "1.0.0";
	private SuperSonicPlugin mSuperSonicPlugin;

	private LiSupersonicAdsManagerUnity() {
		LiLogger.logInfo(TAG,"LiSupersonicAdsManagerUnity manager version " + version);
		LiLogger.logDebug(TAG,  "Running SupersonicAds on Unity");
		mSuperSonicPlugin = SuperSonicPlugin.instance();
	}

	/**
	 * Each call builds a new manager and overwrites the static instance, so the constructor's
	 * logging and plugin lookup run again every time.
	 */
	public static LiSupersonicAdsManagerUnity getInstance() {
		instance = new LiSupersonicAdsManagerUnity();
		return instance;
	}

	// Sdk initialization was finished with success

	
	 public void onInitSuccess(BrandConnectParameters campaign) {
		 // The result is not reported here; it comes later through onAdFinished or noMoreOffers.
		 mSuperSonicPlugin.showBrandConnect();

	 }

	// Sdk initialization was finished with fail

	
	 public void onInitFail(int errorId, String description) {
		 // The failure path passes 0 as the last count argument, where a finished ad passes 1.
		 Promotion.updateViewUseCount(LiSupersonicAdsManager.instance.mPromotion, 1, 0);
		 LiSupersonicAdsManager.instance.mLiPromotionResultCallback.onPromotionResultCallback(
								 LiPromotionCallback.LiPromotionAction.Cancelled,
								 LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, 
								 "Failed Init: " + description);
		 // The callback is read from the instance, so clear has to come after the report.
		 LiSupersonicAdsManager.instance.clear();
	 }

	// An ad was finished

	
	 public void onAdFinished(String campaignName, int receivedCredits) {
		// If onAdFinished fires first, noMoreOffers skips its report, and the reverse also holds.
		if (!LiSupersonicAdsManager.instance.notifiyed) {
			Promotion.updateViewUseCount(LiSupersonicAdsManager.instance.mPromotion, 1, 1);
			LiSupersonicAdsManager.instance.mLiPromotionResultCallback.onPromotionResultCallback(
									 LiPromotionCallback.LiPromotionAction.Succeded ,
									 LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, 
									  "User finished " + campaignName+ " and Recevied " + String.valueOf(receivedCredits));
			 LiSupersonicAdsManager.instance.notifiyed = true;
		}
	 }
	 
	// No more offers for this time

	
	 public void noMoreOffers() {
		 // Release runs before any reporting, whether or not a result was already sent.
		 super.release();
		if (!LiSupersonicAdsManager.instance.notifiyed) {
			Promotion.updateViewUseCount(LiSupersonicAdsManager.instance.mPromotion, 1, 0);
			// After onInitFail has run clear() there is no callback left to notify.
			if (LiSupersonicAdsManager.instance.mLiPromotionResultCallback != null)
				LiSupersonicAdsManager.instance.mLiPromotionResultCallback.onPromotionResultCallback(
						 LiPromotionCallback.LiPromotionAction.Succeded,
						 LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, 
						  "No ads" );
			 LiSupersonicAdsManager.instance.notifiyed = true;
		}
		// Clear runs even when a result was already reported.
		LiSupersonicAdsManager.instance.clear();
	 }

}
