/*
 * Base for listeners that are told when a request succeeds, fails or conflicts.
 */
package renbedor.ZenlaNo.communication;

public abstract class LiRequestObserver {
	
	public abstract void onSuccesfulResponse();
	public abstract void onFailure();
	public abstract void onConflict();
}
