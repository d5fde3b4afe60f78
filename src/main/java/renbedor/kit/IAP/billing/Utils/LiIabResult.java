package renbedor.kit.IAP.billing.Utils;

/**
 * The outcome of an in-app billing operation: a billing response code (0 = OK) or one of the
 * LiIabHelper.IABHELPER_* codes, with a message.
 */
public class LiIabResult {
	private final int mResponse;
	private final String mMessage;

	public LiIabResult(int response, String message) {
		mResponse = response;
		// The code is appended, so ("Setup successful.", 0) gives "Setup successful. (response:
		// 0)".
		mMessage = message + " (response: " + response + ")";
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		// Only 0 is success; every helper code and every other billing code is a failure.
		return mResponse == LiIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "LiIabResult: " + getMessage();
	}
}
