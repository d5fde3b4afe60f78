// Stand-in for the SponsorPay SDK's SPBrandEngageRequestListener: only the members this SDK implements.
package com.sponsorpay.sdk.android.publisher.mbe;

import android.content.Intent;

public interface SPBrandEngageRequestListener {
	void onSPBrandEngageError(String errorMessage);
	void onSPBrandEngageOffersAvailable(Intent offersIntent);
	void onSPBrandEngageOffersNotAvailable();
}
