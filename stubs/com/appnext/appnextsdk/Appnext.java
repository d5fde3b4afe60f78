// Stand-in for the Appnext SDK's Appnext view: only the members this SDK calls.
package com.appnext.appnextsdk;

import android.app.Activity;
import android.widget.FrameLayout;

public class Appnext extends FrameLayout {

	private String appId;
	private OnAdLoadInterface adLoadInterface;
	private NoAdsInterface noAdsInterface;
	private PopupClickedInterface popupClickedInterface;
	private PopupClosedInterface popupClosedInterface;
	private PopupOpenedInterface popupOpenedInterface;

	public Appnext(Activity activity) {
		super(activity);
	}

	public void setAppID(String id) {
		appId = id;
	}

	public void setAdLoadInterface(OnAdLoadInterface i) {
		adLoadInterface = i;
	}

	public void setNoAdsInterface(NoAdsInterface i) {
		noAdsInterface = i;
	}

	public void setPopupClickedCallback(PopupClickedInterface i) {
		popupClickedInterface = i;
	}

	public void setPopupClosedCallback(PopupClosedInterface i) {
		popupClosedInterface = i;
	}

	public void setPopupOpenedInterface(PopupOpenedInterface i) {
		popupOpenedInterface = i;
	}

	// No ad is fetched: the bubble loads, opens and is closed at once; without an app id there is no ad.
	public void showBubble() {
		if (appId == null || appId.isEmpty()) {
			if (noAdsInterface != null)
				noAdsInterface.noAds();
			return;
		}
		if (adLoadInterface != null)
			adLoadInterface.adLoaded();
		if (popupOpenedInterface != null)
			popupOpenedInterface.popupOpened();
		if (popupClosedInterface != null)
			popupClosedInterface.popupClosed();
	}
}
