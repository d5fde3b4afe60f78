package renbedor.ZenlaNo;

import android.location.Location;

import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;

/**
 * Represents Location with varios get for location values
 * 
 * 
 */
public final class LiLocation extends Location {

	/**
	 * Scale to integer microdegrees. For example, 34.5 becomes 34500000, and the cast truncates
	 * toward zero.
	 */
	private float microdegreeScale = 1E6F;
	String TAG = LiLocation.class.getSimpleName();
	

	/**
	 * 
	 * @param longitude
	 * @param latitude
	 */
	public LiLocation(float longitude,float latitude) {
		// Longitude comes first. If either value is out of range, both coordinates become 0.
		super("");
		if (longitude < -180 || longitude > 180 || latitude < -90 || latitude > 90) {
			LiLogger.logWarning(TAG, "Longitude values need to be between -90 to 90./nLatitude values need to be between -180 to 180.");
			latitude = 0;
			longitude = 0;
		}
		
		this.setLongitude(longitude);
		this.setLatitude(latitude);

	}

	/**
	 * 
	 * @param longitude
	 * @param latitude
	 */
	public LiLocation(double longitude, double latitude) {
		super("");
		if (longitude < -180 || longitude > 180 || latitude < -90 || latitude > 90) {
			LiLogger.logWarning(TAG, "Longitude values need to be between -90 to 90./nLatitude values need to be between -180 to 180.");
			latitude = 0;
			longitude = 0;
		}
		this.setLongitude(longitude);
		this.setLatitude(latitude);

	}

	/**
	 * 
	 * @param l
	 */
	public LiLocation(Location l) {
		super(l);
		
	}

	/**
	 * Get Float representation of longitude
	 * 
	 * @return float
	 */
	public float getLongitudeFloat() {
		return LiUtility.onlyTwoDecimalPlaces((float)this.getLongitude());
	}

	/**
	 * Get Float representation of latitude
	 * 
	 * @return float
	 */
	public float getLatitudeFloat() {
		return LiUtility.onlyTwoDecimalPlaces((float)this.getLatitude());

	}

	/**
	 * Get int representation of longitude
	 * 
	 * @return int
	 */
	public int getLongitudeInt() {
		return (int) (getLongitude() * microdegreeScale);
	}

	/**
	 * Get int representation of latitude
	 * 
	 * @return int
	 */
	public int getLatitudeInt() {
		return (int) (getLatitude() * microdegreeScale);
	}
	
	/**
	 * The array holds longitude then latitude. On an exception, the partial array is returned.
	 */
	public LiJSONArray getJsonArrayRepresentation() {
		LiJSONArray jarray = new LiJSONArray();
		try {
			jarray.put(this.getLongitudeFloat());
			jarray.put(this.getLatitudeFloat());
		} catch (LiJSONException e) {
			e.printStackTrace();
		}
		
		return jarray;
	}

	
}
