package renbedor.kit.IAP.billing.Utils;

/**
 * Thrown by the synchronous in-app billing calls; carries the failing LiIabResult.
 */
public class LiIabException extends Exception {
	private final LiIabResult mResult;

	public LiIabException(int response, String message) {
		this(new LiIabResult(response, message), null);
	}

	public LiIabException(LiIabResult result, Exception cause) {
		super(result.getMessage(), cause);
		mResult = result;
	}

	public LiIabException(int response, String message, Exception cause) {
		this(new LiIabResult(response, message), cause);
	}

	public LiIabResult getResult() {
		return mResult;
	}
}
