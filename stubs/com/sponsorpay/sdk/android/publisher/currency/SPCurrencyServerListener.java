// Stand-in for the SponsorPay SDK's SPCurrencyServerListener: only the members this SDK implements.
package com.sponsorpay.sdk.android.publisher.currency;

public interface SPCurrencyServerListener {
	void onSPCurrencyServerError(CurrencyServerAbstractResponse response);
	void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response);
}
