// Stand-in for the Supersonic Ads SDK's SupersonicAdsPublisherAgent: only the members this SDK calls.
package com.supersonicads.sdk.android;

import android.content.Context;
import android.content.Intent;

import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.HashMap;

public class SupersonicAdsPublisherAgent {

	private static final String CAMPAIGN_NAME = "BrandConnect";

	private static SupersonicAdsPublisherAgent sharedInstance;

	private OnBrandConnectStateChangedListener brandConnectListener;

	public static SupersonicAdsPublisherAgent getInstance() {
		if (sharedInstance == null)
			sharedInstance = new SupersonicAdsPublisherAgent();
		return sharedInstance;
	}

	public void enableLogging(boolean enable) {
	}

	// Opens the offer wall page; the offer wall reports nothing back.
	public void showOfferWall(Context c, String applicationKey, String userId, HashMap<String, String> extra) {
		Intent intent = new Intent(c, WebViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(intent);
	}

	// No campaign is fetched: with an application key the init succeeds at once.
	public void initializeBrandConnnect(Context c, String applicationKey, String userId, OnBrandConnectStateChangedListener listener, boolean getLocation, HashMap<String, String> extra) {
		brandConnectListener = listener;
		if (applicationKey == null || applicationKey.isEmpty()) {
			listener.onInitFail(1, "Missing application key");
			return;
		}
		listener.onInitSuccess(new BrandConnectParameters());
	}

	// The video is shown and watched to the end at once; no credits are granted here.
	public void showBrandConnect(Context c) {
		if (brandConnectListener != null)
			brandConnectListener.onAdFinished(CAMPAIGN_NAME, 0);
	}

	public void release(Context c) {
		brandConnectListener = null;
	}
}
