// Stand-in for the SponsorPay SDK's SponsorPayPublisher: only the members this SDK calls.
package com.sponsorpay.sdk.android.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.mbe.SPBrandEngageActivity;
import com.sponsorpay.sdk.android.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;

public class SponsorPayPublisher {

	/**
	 * Only the context is used; the SDK adds the rest as extras.
	 */
	public static Intent getIntentForOfferWallActivity(String credentialsToken, Context c, Boolean shouldStayOpen, String currencyName, HashMap<String, String> customParams) {
		return new Intent(c, OfferWallActivity.class);
	}

	// No offers are fetched: a video offer is always available at once.
	public static void getIntentForMBEActivity(String credentialsToken, Activity a, SPBrandEngageRequestListener listener, String currencyName, HashMap<String, String> customParams, SPCurrencyServerListener vcsListener) {
		listener.onSPBrandEngageOffersAvailable(new Intent(a, SPBrandEngageActivity.class));
	}
}
