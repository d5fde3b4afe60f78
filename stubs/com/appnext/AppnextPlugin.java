// Stand-in for the Appnext Unity plug-in class AppnextPlugin: only the members this SDK calls.
package com.appnext;

import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.appnext.appnextsdk.PopupClickedInterface;
import com.appnext.appnextsdk.PopupClosedInterface;
import com.appnext.appnextsdk.PopupOpenedInterface;

public class AppnextPlugin {

	private static AppnextPlugin sharedInstance;

	private PopupClosedInterface popupClosedInterface;
	private PopupOpenedInterface popupOpenedInterface;

	public static AppnextPlugin instance() {
		if (sharedInstance == null)
			sharedInstance = new AppnextPlugin();
		return sharedInstance;
	}

	public void init(String placementId) {
	}

	// No ad is fetched: the popup opens and is closed at once.
	public void showPopup() {
		if (popupOpenedInterface != null)
			popupOpenedInterface.popupOpened();
		if (popupClosedInterface != null)
			popupClosedInterface.popupClosed();
	}

	public void setAdLoadInterface(OnAdLoadInterface i) {
	}

	public void setNoAdsInterface(NoAdsInterface i) {
	}

	public void setPopupClickedCallback(PopupClickedInterface i) {
	}

	public void setPopupClosedCallback(PopupClosedInterface i) {
		popupClosedInterface = i;
	}

	public void setPopupOpenedInterface(PopupOpenedInterface i) {
		popupOpenedInterface = i;
	}
}
