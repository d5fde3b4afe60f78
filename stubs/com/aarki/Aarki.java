// Stand-in for the Aarki SDK's Aarki class: only the members this SDK calls.
package com.aarki;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class Aarki {

	public enum Status {
		OK,
		NotAvailable,
		AppNotRegistered
	}

	public interface AarkiListener {
		void onFinished(Status status);
	}

	public interface RewardListener {
		void onFinished(String placementId, int reward);
	}

	private static Context context;
	private static String securityKey;

	public static void registerApp(Context ctx, String clientSecurityKey) {
		context = ctx;
		securityKey = clientSecurityKey;
	}

	public static void setRewardListener(RewardListener listener) {
	}

	public static String version() {
		return "stand-in";
	}

	public static void setUserId(String id) {
	}

	public static void showAds(Activity activity, String placementId, Map<String, String> options, AarkiListener listener) {
		show(listener);
	}

	public static void showInterstitialAd(Activity activity, String placementId, Map<String, String> options, AarkiListener listener) {
		show(listener);
	}

	// No ad is fetched: a registered app sees the ad shown and closed at once.
	private static void show(AarkiListener listener) {
		listener.onFinished(context != null && securityKey != null ? Status.OK : Status.AppNotRegistered);
	}
}
