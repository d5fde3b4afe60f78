package renbedor.ZenlaNo.Push;

import renbedor.ZenlaNo.LiErrorHandler;

/**
 * Callback when applying remote push notification 
 */
public interface LiCallbackPush {

	/**
	 * Called when remote push notification sent successfully
	 */
	public void onComplete();

	/**
	 * Called when a proces fails
	 * @param error
	 */
	public void onFailure(LiErrorHandler error);
}
