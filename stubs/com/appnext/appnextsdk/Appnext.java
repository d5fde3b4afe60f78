// Stand-in for the Appnext SDK's Appnext view: only the members this SDK calls.
package com.appnext.appnextsdk;

import android.app.Activity;
import android.widget.FrameLayout;

public class Appnext extends FrameLayout {

	// A test sets this for a placement that has no ad to show.
	public static boolean noFill;

	private OnAdLoadInterface adLoadInterface;
	private NoAdsInterface noAdsInterface;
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
		noAdsInterface = i;
	}

	public void setPopupClickedCallback(PopupClickedInterface i) {
	}

	public void setPopupClosedCallback(PopupClosedInterface i) {
		popupClosedInterface = i;
	}

	public void setPopupOpenedInterface(PopupOpenedInterface i) {
		popupOpenedInterface = i;
	}

	// No ad is fetched: the bubble finds no ad if noFill, else loads, opens and is closed at once.
	public void showBubble() {
		if (noFill) {
			noAdsInterface.noAds();
			return;
		}
		adLoadInterface.adLoaded();
		popupOpenedInterface.popupOpened();
		popupClosedInterface.popupClosed();
	}
}
