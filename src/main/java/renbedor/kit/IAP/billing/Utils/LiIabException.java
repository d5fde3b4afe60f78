package renbedor.kit.IAP.billing.Utils;

/**
 * Thrown by the synchronous in-app billing calls; carries the failing LiIabResult.
 */
public class LiIabException extends Exception {
	private final LiIabResult mResult;

	public LiIabException(int response, String message, Exception cause) {
		this(new LiIabResult(response, message), cause);
	}

	private LiIabException(LiIabResult result, Exception cause) {
		// The message is the result's message, which already ends in "(response: N)".
		super(result.getMessage(), cause);
		mResult = result;
	}

	public LiIabResult getResult() {
		return mResult;
	}
}
