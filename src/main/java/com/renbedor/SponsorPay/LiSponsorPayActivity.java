/*
 * Opens a SponsorPay offer wall or brand-engagement offer for a promotion held by
 * LiSponsorPayManager and reports the result to the manager's callback. onCreate starts the SDK
 * with the configured app ID and security token plus the current user's ID, which yields the
 * credential token. It then reads the promotion and calls show. show picks the type from SP_Type
 * and adds pub0 to pub3 as custom values. The offer wall is started for result directly. Brand
 * engagement goes through mSPBrandEngageRequestListener, which either starts the offers intent for
 * result or reports Cancelled and finishes. onActivityResult resets isShowingActivity and reports
 * Succeded.
 */
package com.renbedor.SponsorPay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;
import renbedor.LiJson.LiJSONException;

import com.renbedor.Promotion.Promotion;
import com.renbedor.User.User;
import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;

public class LiSponsorPayActivity extends Activity {
	private static String TAG = "LiSponsorPay";
	private Promotion promo;
	private boolean isSuccess;
	private String mCredentialToken;
	Intent sponsorPayIntent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialise sdk.

		mCredentialToken = SponsorPay.start(LiConfigInner.getSponserPayAppId(), User.getCurrentUser().UserID, LiConfigInner.getSponserPaySecurityToken(), ZenlaNoManager.mContext);

		promo = LiSponsorPayManager.getInstance().mPromotion;
		show();	

	}


	/**
	 * This listener is passed only with brand-engagement requests. Both of its methods just log
	 * and finish, and neither reports to the promotion callback.
	 */
	SPCurrencyServerListener mSPCurrencyServerListener = new SPCurrencyServerListener() {
		@Override
		public void onSPCurrencyServerError(
				CurrencyServerAbstractResponse response) {
			LiLogger.logDebug(TAG, "onSPCurrencyDeltaReceived " +  response.getErrorMessage());
			finish();
		}

		@Override
		public void onSPCurrencyDeltaReceived(
				CurrencyServerDeltaOfCoinsResponse delta) {
			LiLogger.logDebug(TAG, "onSPCurrencyDeltaReceived " +  delta.getDeltaOfCoins());
			finish();
		}
	};

	SPBrandEngageRequestListener mSPBrandEngageRequestListener = new SPBrandEngageRequestListener () {

		@Override
		public void onSPBrandEngageError(String errorMessage) {
			LiLogger.logDebug(TAG, "onSPBrandEngageError " +  errorMessage);
			// Passes zero views and zero uses for the promotion before Cancelled is reported.
			Promotion.updateViewUseCount(promo, 0, 0);
			LiSponsorPayManager.getInstance().mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Cancelled, LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay, "onSPBrandEngageError " + errorMessage);
			finish();
		}

		@Override
		public void onSPBrandEngageOffersAvailable(Intent offersIntent) {
			LiLogger.logDebug(TAG, "onSPBrandEngageOffersAvailable " );
			// The same request code 0xFF as the offer wall, so the result arrives in
			// onActivityResult, which reports Succeded.
			startActivityForResult(offersIntent, 0xFF);
		}
		
		@Override
		public void onSPBrandEngageOffersNotAvailable() {
			LiLogger.logDebug(TAG, "onSPBrandEngageOffersNotAvailable " );
			Promotion.updateViewUseCount(promo, 0, 0);
			LiSponsorPayManager.getInstance().mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Cancelled, LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay, "onSPBrandEngageOffersNotAvailable ");
			finish();
			
		}
	
	};


	public void show() {
		LiSponsorPayManager.SponsorPayType sponorPayType = LiSponsorPayManager.SponsorPayType.OFFER_WALL;
		try {
			// SP_Type is an ordinal into SponsorPayType: 0 is OFFER_WALL, 1 is BRNAD_CONNECT; any
			// other number throws ArrayIndexOutOfBoundsException. Without SP_Type the offer wall
			// is shown.
			if(promo.PromotionActionData.has("SP_Type")) sponorPayType = LiSponsorPayManager.SponsorPayType.values()[promo.PromotionActionData.getInt("SP_Type")];

		} catch (LiJSONException e) {
			e.printStackTrace();
			// On a JSON error nothing is started, reported or finished.
			return;
		}
		
		HashMap< String, String > customValues = new HashMap< String, String >();
		// pub0 to pub3 are sent as custom values, carrying app ID, promotion ID, sandbox flag and
		// the platform code.
		customValues.put("pub0", LiConfigInner.getApplicationId());
		customValues.put("pub1", promo.PromotionID );
		customValues.put("pub2", String.valueOf(LiConfigInner.isSandbox()));
		customValues.put("pub3", String.valueOf(ZenlaNoManager.ANDROID_PLATFORM));

		switch (sponorPayType) {
		case OFFER_WALL:
			sponsorPayIntent = SponsorPayPublisher.getIntentForOfferWallActivity(mCredentialToken, getApplicationContext(), true, null, customValues);
			startActivityForResult(sponsorPayIntent, 0xFF);
			break;
		case BRNAD_CONNECT:
			// For brand engagement the offers intent is not started here; it arrives later in
			// onSPBrandEngageOffersAvailable on the listener.
			SponsorPayPublisher.getIntentForMBEActivity(mCredentialToken, this, mSPBrandEngageRequestListener, null, customValues, mSPCurrencyServerListener);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code and result code counts as success. Clearing the flag lets
		// LiSponsorPayManager.show start a new activity.
		LiSponsorPayManager.isShowingActivity = false;
		LiSponsorPayManager.getInstance().mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Succeded, LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay, "Finished SponsorPay");
		finish();
	}

}
