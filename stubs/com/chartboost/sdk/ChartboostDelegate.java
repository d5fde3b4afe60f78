// Stand-in for the Chartboost SDK's ChartboostDelegate: only the members this SDK implements.
package com.chartboost.sdk;

public interface ChartboostDelegate {
	void didCloseInterstitial(String location);
	void didClickInterstitial(String location);
	void didDismissInterstitial(String location);
	void didCacheInterstitial(String location);
	void didCacheMoreApps();
	void didClickMoreApps();
	void didCloseMoreApps();
	void didDismissMoreApps();
	void didFailToLoadInterstitial(String location);
	void didFailToLoadMoreApps();
	void didShowInterstitial(String location);
	void didShowMoreApps();
	boolean shouldDisplayInterstitial(String location);
	boolean shouldDisplayLoadingViewForMoreApps();
	boolean shouldDisplayMoreApps();
	boolean shouldRequestInterstitial(String location);
	boolean shouldRequestInterstitialsInFirstSession();
	boolean shouldRequestMoreApps();
}
