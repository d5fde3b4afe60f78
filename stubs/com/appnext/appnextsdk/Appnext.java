// Stand-in for the Appnext SDK's Appnext view: only the members this SDK calls.
package com.appnext.appnextsdk;

import android.app.Activity;
import android.widget.FrameLayout;

public class Appnext extends FrameLayout {

	private OnAdLoadInterface adLoadInterface;
	private PopupClosedInterface popupClosedInterface;
	private PopupOpenedInterface popupOpenedInterface;

	public Appnext(Activity activity) {
		super(activity);
	}

	public void setAppID(String id) {
	}

	public void setAdLoadInterface(OnAdLoadInterface i) {
		adLoadInterface = i;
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

	// No ad is fetched: the bubble loads, opens and is closed at once.
	public void showBubble() {
		adLoadInterface.adLoaded();
		popupOpenedInterface.popupOpened();
		popupClosedInterface.popupClosed();
	}
}
