/*
 * Shows an Aarki offer deck or interstitial for a promotion and reports the outcome through a
 * promotion result callback. A lazily created singleton registers the app with Aarki only if
 * READ_PHONE_STATE is granted at construction; otherwise every show fails at once. show reads the
 * placement ID and type from the promotion's action data and stores the activity, promotion,
 * callback and tracking options in fields. It then calls showAds or showInterstitial, and Aarki
 * later calls onFinished(Status), which reads the stored promotion and callback. These fields
 * belong to one instance, so a second show before the first finishes replaces what the first
 * result reports to.
 */
package com.renbedor.Aarki;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.aarki.Aarki;
import com.aarki.Aarki.AarkiListener;
import com.aarki.Aarki.RewardListener;
import com.aarki.Aarki.Status;
import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;
import com.renbedor.User.User;

import java.util.HashMap;
import java.util.Map;

public class LiAarkiManager implements RewardListener,AarkiListener {
	private final static String TAG = "LiAarkiManager";
	private static String version = "1.0.0";
	private Activity currentActivity;
	private static LiAarkiManager instance;
	private String aarki_PID;
	private Map<String, String> options ;
	private Promotion mPromotion;
	private LiPromotionResultCallback mLiPromotionResultCallback;
	/**
	 * Set only by the constructor, which runs once, so a permission granted later is not picked up
	 * while this instance lives.
	 */
	private static boolean initialized = false;

	/**
	 * Order matters: an "Aarki_Type" of 0 selects OFFER_DECK and 1 selects INTERSTITIALS_AD
	 * through values()[n].
	 */
	enum AarkiType {
		OFFER_DECK,
		INTERSTITIALS_AD
	}

	/**
	 * Creating the instance early runs the permission check and registration before the first
	 * show.
	 */
	public static void init() {
		getInstance();
	}
	private LiAarkiManager() {
		if (ZenlaNoManager.mContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			Aarki.registerApp(ZenlaNoManager.mContext, LiConfigInner.getAarkiSecurityKey());
			Aarki.setRewardListener(this);
			initialized = true;
		} else {
			initialized = false;
		}
	}

	public static LiAarkiManager getInstance() {
		if (instance == null) {
			instance = new LiAarkiManager();
			LiLogger.logInfo(TAG, "Initialize version " + version + " With Aarki version:" + Aarki.version());
		}

		return instance;
	}
	public void show(Activity ctx, Promotion promotionContainer,LiPromotionResultCallback liPromotionResultCallback) {
		// The callback is called here without a null check, unlike the later failure paths.
		if (!initialized || !ThirdPartyManager.validatePermissions(promotionContainer, ctx) ) {
			liPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Failed, LiPromotionResult.PromotionResultAarki, "Missing Activity/permission declartion in manifest file");
			return;
		}
		currentActivity = ctx;

		// Without "Aarki_Type" the offer deck is shown, as for values of 2 or more.
		AarkiType aarkiType = AarkiType.OFFER_DECK;
		// Cleared on each call so that a placement from an earlier promotion is not reused.
		aarki_PID = null;
		try {
			if (promotionContainer.PromotionActionData.has("Aarki_Android"))
				aarki_PID = promotionContainer.PromotionActionData.getString("Aarki_Android");
			if (promotionContainer.PromotionActionData.has("Aarki_Type")) {
				int aarki_Type = promotionContainer.PromotionActionData.getInt("Aarki_Type");
				// Values below 2 index the enum, e.g. 1 gives INTERSTITIALS_AD; a value such as 5
				// gives OFFER_DECK.
				if (aarki_Type < 2)
					aarkiType = AarkiType.values()[aarki_Type];
				else 
					aarkiType = AarkiType.OFFER_DECK;
			}
		} catch (LiJSONException e) {
			e.printStackTrace();
			if (liPromotionResultCallback != null )
				liPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Failed, LiPromotionResult.PromotionResultAarki, "Invalid parameters");
			return;
		}

		// A promotion without "Aarki_Android" has no placement to show.
		if (aarki_PID == null) {
			if (liPromotionResultCallback != null)
				liPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Failed, LiPromotionResult.PromotionResultAarki, "Invalid parameters");
			return;
		}
		// Kept in fields because onFinished(Status) has no other way to reach the promotion and
		// its callback.
		mPromotion = promotionContainer;
		mLiPromotionResultCallback = liPromotionResultCallback;
		options = new HashMap<String, String>();
		
		// The tracking label is a JSON string of promotion ID, sandbox flag, platform and app ID,
		// passed to Aarki as the only option, "tracking_label".
		LiJSONObject trackingLabelObject = new LiJSONObject();
		try {
			trackingLabelObject.put("PromotionID", mPromotion.PromotionID);
			trackingLabelObject.put("IsSandbox", LiConfigInner.isSandbox());
			trackingLabelObject.put("Platform", ZenlaNoManager.ANDROID_PLATFORM);
			trackingLabelObject.put("AppID", LiConfigInner.getApplicationId());
			options.put("tracking_label", trackingLabelObject.toString());

		} catch (LiJSONException e) {
			if (liPromotionResultCallback != null)
				liPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Failed,LiPromotionResult.PromotionResultAarki, "Invalid parameters");
			return;
		}
		
		Aarki.setUserId(User.getCurrentUser().UserID);

		switch (aarkiType) {
		case OFFER_DECK:
			showAds();
			break;
		case INTERSTITIALS_AD:
			showInterstitial();
			break;

		}
	}

	/**
	 * Both show methods read currentActivity, aarki_PID and options as show set them, and pass
	 * this as the Aarki listener.
	 */
	public void showAds() {
		Aarki.showAds(currentActivity, aarki_PID, options, this);
	}

	public void showInterstitial() {
		Aarki.showInterstitialAd(currentActivity, aarki_PID, options, this);
	}

	/**
	 * The reward callback is empty; the outcome is reported only through onFinished(Status).
	 */
	@Override
	public void onFinished(String placementId, int reward) {
	}

	@Override
	public void onFinished(Status status) {
		// Only OK counts a view through updateViewUseCount(mPromotion, 1, 0) and reports success;
		// the two other listed statuses report failure, and any status matching no case triggers
		// no callback.
		switch (status) {
		case OK:
			Promotion.updateViewUseCount(mPromotion, 1, 0);
			mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Succeded, LiPromotionResult.PromotionResultAarki, "User viewes Ads");
			break;

		case NotAvailable:
			mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Failed, LiPromotionResult.PromotionResultAarki, "Aarki ads not available");
			break;
		case AppNotRegistered:
			mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Failed, LiPromotionResult.PromotionResultAarki, "Aarki is not registerd verify configuration");
			break;
		}

	}

}
