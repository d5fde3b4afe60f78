/*
 * Shows a Millennial Media interstitial ad for one promotion, then reports the outcome to the
 * callback that LiMMediaManager stored on its singleton. onCreate copies the promotion and
 * callback from the manager and calls show, which takes the placement ID from the promotion's
 * action data and then either displays a cached ad or fetches one. The RequestListener callbacks
 * carry the flow from there: a completed request displays the ad, a tap sets isSuccess, and
 * closing the overlay finishes the activity. Both ways out, the overridden finish and
 * requestFailed, clear the manager's fields, so LiMMediaManager.show must set them before this
 * activity starts.
 */
package com.renbedor.MMedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;
import renbedor.LiJson.LiJSONException;

import com.renbedor.RenbedorManager.LiSession;
import com.renbedor.Promotion.Promotion;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

public class LiMMediaActivity extends Activity implements RequestListener {
	private static String TAG = "LiMMediaManager";
	private MMInterstitial interstitial;
	private Promotion promo;;
	private boolean isSuccess;
	LiPromotionCallback.LiPromotionResultCallback mLiPromotionResultCallback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MMSDK.initialize(this);
		// These are the fields that LiMMediaManager.show filled just before it started this
		// activity, so they must be set by the time onCreate runs.
		promo = LiMMediaManager.getInstance().mPromotion;
		mLiPromotionResultCallback = LiMMediaManager.getInstance().mLiPromotionResultCallback;
		show();	
	}
	
	public void show() {
		interstitial = new MMInterstitial(this);
		// The Android key wins over the iOS key. If neither key is present, or reading one throws,
		// the empty ID is passed to setApid.
		String tAPID = "";
		try {
			if(promo.PromotionActionData.has("MMedia_Android")) tAPID = promo.PromotionActionData.getString("MMedia_Android");
			else if(promo.PromotionActionData.has("MMedia_iOS")) tAPID = promo.PromotionActionData.getString("MMedia_iOS");
		} catch (LiJSONException e) {
			LiLogger.logError(TAG + " show Interstitial ", e.getMessage(), e);
		}
		interstitial.setApid(tAPID);
		MMRequest request = new MMRequest();
		interstitial.setMMRequest(request);
		interstitial.setListener(this);

		// A cached ad is displayed at once. Otherwise fetch starts a request whose result arrives
		// in requestCompleted or requestFailed.
		if (interstitial.isAdAvailable()) {
			interstitial.display(true);
		} else
			interstitial.fetch();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with RESULT_CANCELED is logged, and every other result is ignored.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_CANCELED) {
				Log.i("MillennialMediaSDK", "Millennial Ad Overlay Closed");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LiSession.sessionResume(this);
	}

	@Override
	public void MMAdOverlayClosed(MMAd arg0) {
		finish();

	}

	@Override
	public void MMAdOverlayLaunched(MMAd arg0) {

	}

	@Override
	public void MMAdRequestIsCaching(MMAd arg0) {

	}

	@Override
	public void onSingleTap(MMAd arg0) {
		// A tap on the ad is a click, reported as a success when the ad closes.
		isSuccess = true;
	}

	@Override
	public void requestCompleted(MMAd arg0) {
		interstitial.display();

	}

	@Override
	public void requestFailed(MMAd arg0, MMException arg1) {
		// No ad was shown: the failure is reported, no view is counted, and the activity ends.
		if(mLiPromotionResultCallback!=null)mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Failed, LiPromotionCallback.LiPromotionResult.PromotionResultMMedia, "Ad request failed");
		LiMMediaManager.getInstance().clear();
		// Calling super.finish directly bypasses the overridden finish, so no view is counted and
		// Cancelled is not reported on top of Failed.
		super.finish();

	}
	
	@Override
    public void finish() {
    	// A tapped ad counts a view and a use and reports Succeded; an ad closed untapped counts a
    	// view only and reports Cancelled.
    	if(isSuccess) { 
    		Promotion.updateViewUseCount(promo, 1, 1);
    		if(mLiPromotionResultCallback!=null)mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Succeded, LiPromotionCallback.LiPromotionResult.PromotionResultMMedia, "User Clicked");
    	}else { 
    		Promotion.updateViewUseCount(promo, 1, 0);
    		if(mLiPromotionResultCallback!=null)mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Cancelled, LiPromotionCallback.LiPromotionResult.PromotionResultMMedia, "User Cancelled");
    	};
    	// The manager's promotion and callback are dropped only after the result has been
    	// reported.
    	LiMMediaManager.getInstance().clear();
    	super.finish();
    }
    private void updatePromotionAndAnalytics (final int view, final int use) {
		new Thread(new Runnable() {					
			@Override
			public void run() {
				promo.updateViewUseCount(view, use);
			}						
		}).start();		
    }

}
