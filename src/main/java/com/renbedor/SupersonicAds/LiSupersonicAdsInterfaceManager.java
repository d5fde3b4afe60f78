/*
 * Receives the SupersonicAds Brand Connect state callbacks that LiSupersonicAdsManager.show
 * registers, and turns each one into a promotion outcome. Every handler reads the manager
 * singleton's state: the promotion, the result callback and the activity stored by show. It also
 * reads the notifiyed flag, which stops onAdFinished and noMoreOffers from both counting and
 * reporting the same result. onInitSuccess moves on to showing the ad, and each of the other
 * handlers ends by calling clear().
 */
package com.renbedor.SupersonicAds;

import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;

import com.renbedor.Promotion.Promotion;
import com.supersonicads.sdk.android.BrandConnectParameters;
import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

/**
 * One shared listener instance, created lazily, is handed to initializeBrandConnnect by the
 * manager.
 */
class LiSupersonicAdsInterfaceManager implements OnBrandConnectStateChangedListener {
	private static LiSupersonicAdsInterfaceManager instance;

	public static LiSupersonicAdsInterfaceManager getInstance() {
		if (instance == null) {
			instance = new LiSupersonicAdsInterfaceManager();
		}
		return instance;
	}

	/**
	 * Relies on mActivity still holding the activity stored by show(), because clear() sets it to
	 * null.
	 */
	public void onInitSuccess(BrandConnectParameters campaign) {
		LiSupersonicAdsManager.mSupersonicAdsAgent
				.showBrandConnect(LiSupersonicAdsManager.mActivity
						.getApplicationContext());
	}

	/**
	 * Unlike the other handlers, this one neither checks nor sets notifiyed, and it reports
	 * Cancelled after updating the count with (1, 0).
	 */
	public void onInitFail(int errorId, String description) {
		Promotion.updateViewUseCount(
				LiSupersonicAdsManager.getInstance().mPromotion, 1, 0);
		if (LiSupersonicAdsManager.getInstance().mLiPromotionResultCallback != null)
			LiSupersonicAdsManager
					.getInstance()
					.mLiPromotionResultCallback
					.onPromotionResultCallback(
							LiPromotionCallback.LiPromotionAction.Cancelled,
							LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic,
							"Failed Init: " + description);
		LiSupersonicAdsManager.getInstance().clear();
	}

	public void onAdFinished(String campaignName, int receivedCredits) {
		// Only the first completion after show() updates the count with (1, 1) and reports
		// Succeded; clear() runs in every case.
		if (!LiSupersonicAdsManager.getInstance().notifiyed) {
			Promotion.updateViewUseCount(
					LiSupersonicAdsManager.getInstance().mPromotion, 1, 1);
			LiSupersonicAdsManager.getInstance().notifiyed = true;
			if (LiSupersonicAdsManager.getInstance().mLiPromotionResultCallback != null)
				LiSupersonicAdsManager
						.getInstance()
						.mLiPromotionResultCallback
						.onPromotionResultCallback(
								LiPromotionCallback.LiPromotionAction.Succeded,
								LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic,
								"User finished " + campaignName + " and Recevied " + String.valueOf(receivedCredits));

		}
		LiSupersonicAdsManager.getInstance().clear();
	}

	/**
	 * Releases the agent with the application context, which stays set after an earlier
	 * onAdFinished or onInitFail has run clear() and nulled mActivity.
	 */
	public void noMoreOffers() {
		LiSupersonicAdsManager.mSupersonicAdsAgent.release(ZenlaNoManager.mContext);
		// When notifiyed is still false, this reports Succeded with "No ads" but updates the count
		// with (1, 0), not (1, 1) as onAdFinished does.
		if (!LiSupersonicAdsManager.getInstance().notifiyed) {
			Promotion.updateViewUseCount(
					LiSupersonicAdsManager.getInstance().mPromotion, 1, 0);
			if (LiSupersonicAdsManager.getInstance().mLiPromotionResultCallback != null)
				LiSupersonicAdsManager
						.getInstance()
						.mLiPromotionResultCallback
						.onPromotionResultCallback(
								LiPromotionCallback.LiPromotionAction.Succeded,
								LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic,
								"No ads");
			LiSupersonicAdsManager.getInstance().notifiyed = true;
		}
		LiSupersonicAdsManager.getInstance().clear();
	}

}
