// Stand-in for the Appnext Unity plug-in class AppnextPlugin: only the members this SDK calls.
package com.appnext;

import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.appnext.appnextsdk.PopupClickedInterface;
import com.appnext.appnextsdk.PopupClosedInterface;
import com.appnext.appnextsdk.PopupOpenedInterface;

public class AppnextPlugin {

	private static AppnextPlugin sharedInstance;

	private String placementId;
	private OnAdLoadInterface adLoadInterface;
	private NoAdsInterface noAdsInterface;
	private PopupClickedInterface popupClickedInterface;
	private PopupClosedInterface popupClosedInterface;
	private PopupOpenedInterface popupOpenedInterface;

	public static AppnextPlugin instance() {
		if (sharedInstance == null)
			sharedInstance = new AppnextPlugin();
		return sharedInstance;
	}

	public void init(String placementId) {
		this.placementId = placementId;
	}

	// No ad is fetched: the popup opens and is closed at once; without a placement there is no ad.
	public void showPopup() {
		if (placementId == null || placementId.isEmpty()) {
			if (noAdsInterface != null)
				noAdsInterface.noAds();
			return;
		}
		if (popupOpenedInterface != null)
			popupOpenedInterface.popupOpened();
		if (popupClosedInterface != null)
			popupClosedInterface.popupClosed();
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
}
