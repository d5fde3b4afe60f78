// Stand-in for the Chartboost SDK's Chartboost class: only the members this SDK calls.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

	private static Chartboost sharedInstance;

	private ChartboostDelegate delegate;
	private final Set<String> cachedLocations = new HashSet<String>();

	public static Chartboost sharedChartboost() {
		if (sharedInstance == null)
			sharedInstance = new Chartboost();
		return sharedInstance;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.delegate = delegate;
	}

	public void onStart(Activity activity) {
	}

	public void startSession() {
	}

	public boolean hasCachedInterstitial(String location) {
		return cachedLocations.contains(location);
	}

	// No ad is fetched: caching succeeds at once.
	public void cacheInterstitial(String location) {
		if (!delegate.shouldRequestInterstitial(location)) {
			delegate.didFailToLoadInterstitial(location);
			return;
		}
		cachedLocations.add(location);
		delegate.didCacheInterstitial(location);
	}

	// The cached interstitial is shown and closed by the user at once.
	public void showInterstitial(String location) {
		// A location not cached fails at once here, where the Chartboost SDK would fetch the ad
		// and show it once loaded.
		if (!cachedLocations.remove(location)) {
			delegate.didFailToLoadInterstitial(location);
			return;
		}
		if (!delegate.shouldDisplayInterstitial(location))
			return;
		delegate.didShowInterstitial(location);
		delegate.didCloseInterstitial(location);
		delegate.didDismissInterstitial(location);
	}

	// An interstitial never stays open, so there is nothing for the back key to close.
	public boolean onBackPressed() {
		return false;
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}
}
