// Stand-in for the Appnext SDK's NoAdsInterface: only the member this SDK implements.
package com.appnext.appnextsdk;

public interface NoAdsInterface {
	void noAds();
}
