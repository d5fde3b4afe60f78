package renbedor.ZenlaNo;

/**
 * LiGeoManager delivers one-off fixes through getLastBestLocation and errors through onFailure.
 */
public interface LiLocationCallback {
	/**
	 * Called when the best user  location has updated
	 * 
	 * @param location
	 * @param didChange
	 */
	public void getLastBestUpdatedLocation(LiLocation location, boolean didChange);

	
	/**
	 * Called when the best user  location has been found
	 * 
	 * @param location
	 */
	public void getLastBestLocation(LiLocation location);
	
	
	
	
	/**
	 * Called when faliure occurred
	 * 
	 * @param error
	 */
	public void onFailure(LiErrorHandler error);
	
	
}
