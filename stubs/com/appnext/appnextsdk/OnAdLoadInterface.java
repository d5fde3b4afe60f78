// Stand-in for the Appnext SDK's OnAdLoadInterface: only the member this SDK implements.
package com.appnext.appnextsdk;

public interface OnAdLoadInterface {
	void adLoaded();
}
