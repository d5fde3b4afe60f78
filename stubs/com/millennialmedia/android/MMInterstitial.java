// Stand-in for the Millennial Media SDK's MMInterstitial: only the members this SDK calls.
package com.millennialmedia.android;

import android.content.Context;

public class MMInterstitial implements MMAd {

	// A test sets this for a user who taps the shown ad before it closes.
	public static boolean userTaps;

	private String apid;
	private RequestListener listener;
	private boolean adAvailable;

	public MMInterstitial(Context c) {
	}

	public void setApid(String apid) {
		this.apid = apid;
	}

	public void setMMRequest(MMRequest r) {
	}

	public void setListener(RequestListener l) {
		listener = l;
	}

	public boolean isAdAvailable() {
		return adAvailable;
	}

	// No ad is fetched: with an APID the ad is cached at once.
	public void fetch() {
		if (apid == null || apid.isEmpty()) {
			listener.requestFailed(this, new MMException("No ad for APID '" + apid + "'"));
			return;
		}
		listener.MMAdRequestIsCaching(this);
		adAvailable = true;
		listener.requestCompleted(this);
	}

	public boolean display(boolean skipAvailabilityCheck) {
		return display();
	}

	// The cached ad is shown, tapped if userTaps, and closed by the user at once.
	public boolean display() {
		if (!adAvailable)
			return false;
		adAvailable = false;
		listener.MMAdOverlayLaunched(this);
		if (userTaps)
			listener.onSingleTap(this);
		listener.MMAdOverlayClosed(this);
		return true;
	}
}
