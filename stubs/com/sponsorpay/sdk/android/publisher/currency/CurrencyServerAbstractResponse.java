// Stand-in for the SponsorPay SDK's CurrencyServerAbstractResponse: only the member this SDK reads.
package com.sponsorpay.sdk.android.publisher.currency;

public class CurrencyServerAbstractResponse {

	private final String errorMessage;

	public CurrencyServerAbstractResponse(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
