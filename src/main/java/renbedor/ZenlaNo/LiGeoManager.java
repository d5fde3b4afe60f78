package renbedor.ZenlaNo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;

/**
 * <h1>GeoManager</h1>
 * 
 * 
 * Access automatic location updates
 * 
 * 
 */
public final class LiGeoManager extends ZenlaNoManager implements LocationListener {
	private static final String TAG = "LiGeoManager";
	private LocationManager mLocationManager;
	/*
	 * Is service running
	 */
	private boolean mIsRunning;
	/*
	 * is single update needed
	 */
	private boolean mIsSingleUpdate = false;
	/**
	 * Could get locations from the network provider ?
	 */
	private boolean mIsNetworkProviderAvailable;
	/**
	 * Could get locations from the GPS provider ?
	 */
	private boolean mIsGpsProviderAvailable;
	/**
	 * Requested automatic location updates
	 */
	private boolean mRegisteredForAutomaticUpdates = false;
	/*
	 * Location Finder call Back
	 */
	private static LiLocationCallback callback = null;
	/*
	 * GeoManager Singeltone
	 */
	static LiGeoManager instance = null;
	/*
	 * Minimum Time of Location Delay time between updateds
	 */
	private long mMinTimeUpdate = 0;
	/*
	 * Minimum Distance between location updates
	 */
	private float mMinDistance = 0;

	private Criteria criteria = null;

	String providers;

	/**
	 * 
	 * Constructor. Requires both fine and coarse location permissions.
	 * 
	 * 
	 * 
	 * @param listener
	 *            - Location Finder Callback
	 */
	protected LiGeoManager(LiLocationCallback listener) throws LiErrorHandler {
		// Both fine and coarse location must be granted. The check runs on every construction,
		// even when a singleton already exists, so a missing permission always throws.
		if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			LiLogger.logWarning(TAG, "Missing Permission Location ");
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION);
		}

		// When a singleton already exists, this object does not replace it: it takes the
		// singleton's location manager and providers, and the shared static callback is filled in
		// only if it was empty.
		if (instance != null) {
			// new object with the same features
			mLocationManager = instance.mLocationManager;
			mIsNetworkProviderAvailable = instance.mIsNetworkProviderAvailable;
			mIsGpsProviderAvailable = instance.mIsGpsProviderAvailable;
			if (callback == null) {
				callback = listener;
			}
			return;
		}
		callback = listener;
		
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mIsNetworkProviderAvailable = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		mIsGpsProviderAvailable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (mLocationManager == null) {
			LiLogger.logInfo(TAG, "Could not get location manager.");
			return;
		}

		// Returning here leaves instance unset, so getInstance keeps returning null and a later
		// construction tries again.
		if (!mIsNetworkProviderAvailable && !mIsGpsProviderAvailable) {
			LiLogger.logInfo(TAG, "Could not get location manager.");
			return;
		}
		LiLogger.logInfo(TAG, "mLocationManager " + mLocationManager.toString());
		LiLogger.logInfo(TAG, "mIsNetworkProviderAvailable " + String.valueOf(mIsNetworkProviderAvailable));
		LiLogger.logInfo(TAG, "mIsGpsEnabled " + String.valueOf(mIsGpsEnabled));

		// create singleton
		instance = this;
		LiLogger.logInfo(TAG, "Created singeltone");
	}

	/**
	 * 
	 * Constructor for automatic location updates. Returned location updates
	 * according to time and distance from last update
	 * 
	 * 
	 * 
	 * 
	 * @param listener
	 *            - Location Finder Callback
	 * @param update_time_rate
	 *            - Minimum Time of Location Delay time Between Updateds
	 * @param distance_in_metter
	 *            - distance in metter
	 */
	protected LiGeoManager(LiLocationCallback listener, long update_time_rate, float distance_in_metter) throws LiErrorHandler {
		// If this(listener) returned early because a singleton exists, the distance and time below
		// are set on this object, not on the singleton, and apply to the updates started on it.
		this(listener);
		setmMinDistance(distance_in_metter);
		setmMinTimeUpdate(update_time_rate);
	}

	/**
	 * Returns null until a constructor has completed with a location manager and at least one
	 * enabled provider.
	 */
	protected static LiGeoManager getInstance(){
		if(instance==null){
			LiLogger.logDebug("LiGeoManager","No LiGeoManager Instance.\nYou Need to Initialize Location services.\nUse LiGeoManager(ILocationFinder listener) ");
			return null;
		}
		else{
			return instance;
		}
	}

	/**
	 * start automatic location updates
	 * 
	 */
	protected void startAutomaticUpdates() {
		// A second start while running is a no-op, so the listener is never registered twice.
		if (mIsRunning)
			return;
		setmRegisteredForAutomaticUpdates(true);
		registerForLocationUpdates();
		mIsRunning = true;
		LiLogger.logInfo(TAG, "Location service Started");
	}

	/**
	 * Stop automatic location updates
	 * 
	 */
	protected void stopAutomaticUpdates() {
		// Stopping when not running is a no-op.
		if (!mIsRunning)
			return;
		setmRegisteredForAutomaticUpdates(false);
		unregisterFromLocationUpdates();
		mIsRunning = false;
		LiLogger.logInfo(TAG, "Location service Started");
	}

	/*
	 * Automatic updates ?
	 */
	private void setmRegisteredForAutomaticUpdates(boolean set) {
		mRegisteredForAutomaticUpdates = set;
	}

	/**
	 * Enable GPS location provider
	 */
	protected void setEnableGps() {
		// Changes only when GPS is available and currently disabled. While running, the listener
		// is removed and registered again so the new provider set takes effect without a duplicate
		// registration.
		if (!mIsGpsEnabled && mIsGpsProviderAvailable) {
			mIsGpsEnabled = true;
			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
		}
	}

	/**
	 * Enable Network Location provider
	 */
	protected void setEnableNetwork() {
		if (!mIsNetworkEnabled && mIsNetworkProviderAvailable) {
			mIsNetworkEnabled = true;

			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
		}
	}

	/**
	 * Disable GPS location provider
	 */
	protected boolean setDisableGps() {
		// Returns true only when the flag actually changed. It returns false if GPS is already
		// disabled or the provider is unavailable.
		if (mIsGpsEnabled && mIsGpsProviderAvailable) {
			mIsGpsEnabled = false;

			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Disable Network location provider
	 */
	protected boolean setDisableNetwork() {
		if (mIsNetworkEnabled && mIsNetworkProviderAvailable) {
			mIsNetworkEnabled = false;

			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * is GPS location provider enabled?
	 */
	private boolean mIsGpsEnabled = true;
	/**
	 * is Network location provider enabled?
	 */
	private boolean mIsNetworkEnabled = true;

	/**
	 * Get current minimum average location update time
	 * 
	 * @return
	 */
	protected long getmMinTimeUpdate() {
		return mMinTimeUpdate;
	}

	/**
	 * Set minimum average location update time
	 * 
	 * @param minTimeUpdate
	 */
	protected void setmMinTimeUpdate(long minTimeUpdate) {
		// Passed as minTime in milliseconds to requestLocationUpdates. It applies only from the
		// next registration. With 0 time and 0 distance, every fix the provider delivers is
		// forwarded.
		this.mMinTimeUpdate = minTimeUpdate;
	}

	/**
	 * Get minimum average location update distance
	 * 
	 * @return
	 */
	protected float getmMinDistance() {
		return mMinDistance;
	}

	/**
	 * Set minimum average location update distance
	 * 
	 * @param minDistance
	 */
	protected void setmMinDistance(float minDistance) {
		// Minimum distance in meters between updates. It applies only from the next registration.
		this.mMinDistance = minDistance;
	}

	/**
	 * change callback
	 * 
	 * @param listener
	 */
	protected void setListener(LiLocationCallback listener) {
		// The callback is static, so replacing it affects every LiGeoManager object.
		callback = listener;
	}

	/**
	 * change location update criteria
	 * 
	 * @param criteria
	 */
	protected void setCriteria(Criteria criteria) {
		// Takes effect on the next registration. While criteria is set, the per-provider enable
		// flags are ignored and the system picks the provider.
		this.criteria = criteria;
	}

	/**
	 * Without criteria, network and GPS may both be registered at once and deliver to the same
	 * listener. A SecurityException is only logged; nothing is registered and the callback is not
	 * told.
	 */
	private void registerForLocationUpdates() { // requires permission
												// android.Manifest.permission#ACCESS_FINE_LOCATION
		try {
			if (criteria != null) {
				LiLogger.logInfo(TAG, "Registered Network adapter");
				mLocationManager.requestLocationUpdates(mMinTimeUpdate, mMinDistance, criteria, this, null);
			} else {
				if (mIsNetworkEnabled && mIsNetworkProviderAvailable) {
					LiLogger.logInfo(TAG, "Registered Network adapter");
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mMinTimeUpdate, mMinDistance, this);
				}
				if (mIsGpsEnabled && mIsGpsProviderAvailable) {
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mMinTimeUpdate, mMinDistance, this);
				}
			}
		} catch (SecurityException exception) {
			// Catch security exceptions that can be thrown in the case of
			// calling this from DumpRenderTree. DumpRenderTree does not run as
			// a privileged app or a priviliged process.
			LiLogger.logInfo(TAG, "Caught security exception registering for location updates from system. This should only happen in DumpRenderTree.");
		}

		return;
	}

	void unregisterFromLocationUpdates() {
		mLocationManager.removeUpdates(this); // OK to call when single update
												// registration has been
												// requested.
	}

	/**
	 * Reports only while running and only when both providers are unavailable. One remaining
	 * provider is not treated as a failure.
	 */
	private void maybeReportError(String message) {
		if (mIsRunning) {
			if (!mIsNetworkProviderAvailable && !mIsGpsProviderAvailable) {
				if (callback != null) {
					callback.onFailure(new LiErrorHandler(RenbedorResponse.LOCATION_FAILS, message, null));
				}
			}
		}
	}

	/**
	 * One single location update
	 */
	protected void updateSingleLocation() {
		// Sets the automatic flag so onLocationChanged forwards the fix. GPS is preferred and
		// network is the fallback. If neither is enabled and available, no request is made.
		try {
			mIsSingleUpdate = true;
			mRegisteredForAutomaticUpdates = true;
			if (criteria != null) {
				mLocationManager.requestSingleUpdate(criteria, this, null);
			} else {
				if (mIsGpsEnabled && mIsGpsProviderAvailable) {
					mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
				} else if (mIsNetworkEnabled && mIsNetworkProviderAvailable) {
					mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
				}
			}
		} catch (SecurityException exception) {
			// Catch security exceptions that can be thrown in the case of
			// calling this from DumpRenderTree.
			// DumpRenderTree does not run as a privileged app or
			// a priviliged process.
			LiLogger.logInfo(TAG, "Caught security exception registering for location updates from system. This should only happen in DumpRenderTree.");
		}
	}

	// Location Listener Changes
	public void onLocationChanged(Location location) {

		// Fixes that arrive when not running and with no single update pending are ignored.
		if (mIsRunning || mIsSingleUpdate) {
			LiLogger.logInfo(TAG, "Do automatic Update " + Boolean.toString(mRegisteredForAutomaticUpdates));
			if (mRegisteredForAutomaticUpdates) {
				try {
					UpdatedUsersLocation(location, callback);
				} catch (LiErrorHandler e) {
					if (callback != null) {
						callback.onFailure(e);
					}
				}
			}
			// removeUpdates(this) drops every registration of this listener, automatic ones
			// included, so while running they are registered again.
			if (mIsSingleUpdate) {
				mIsSingleUpdate = false;
				mLocationManager.removeUpdates(this); 
				if (mIsRunning)
					registerForLocationUpdates();
			}
		}
	}

	public void onStatusChanged(String provider, int status, Bundle arg2) {
		// Any status other than AVAILABLE marks the provider unavailable.
		boolean valid = status == LocationProvider.AVAILABLE;
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			mIsNetworkProviderAvailable = valid;
			LiLogger.logInfo(TAG, "No network provider");
		} else if (LocationManager.GPS_PROVIDER.equals(provider)) {
			mIsGpsProviderAvailable = valid;
			LiLogger.logInfo(TAG, "No GPS Provider");
		}

		maybeReportError("The last location provider is no longer available");
	}

	/**
	 * Only the availability flag changes; no registration is made here.
	 */
	public void onProviderEnabled(String provider) {
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			mIsNetworkProviderAvailable = true;
			LiLogger.logInfo(TAG, " Network Provider Enabled");
		} else if (LocationManager.GPS_PROVIDER.equals(provider)) {
			mIsGpsProviderAvailable = true;
			LiLogger.logInfo(TAG, " GPS Provider Enabled");
		}
	}

	public void onProviderDisabled(String provider) {
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			mIsNetworkProviderAvailable = false;
			LiLogger.logInfo(TAG, " Network Provider Disabled");
		} else if (LocationManager.GPS_PROVIDER.equals(provider)) {
			mIsGpsProviderAvailable = false;
			LiLogger.logInfo(TAG, " GPS Provider Disabled");
		}
		maybeReportError("The last location provider was disabled");
	}

	/**
	 * get a single location update
	 * 
	 * @param lilocationCallback
	 * 
	 */
	protected void getSingleLocation(final LiLocationCallback lilocationCallback) {
		// A null argument falls back to the shared callback. If that is also null, the fix is
		// dropped.
		final LiLocationCallback ilocationCallback = (lilocationCallback == null) ? callback : lilocationCallback;
		// A separate listener keeps this request apart from automatic updates. The removeUpdates
		// call inside it removes only this anonymous listener.
		final android.location.LocationListener listener = new android.location.LocationListener() {

			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			public void onProviderEnabled(String provider) {

			}

			public void onProviderDisabled(String provider) {

			}

			public void onLocationChanged(Location location) {
				LiLogger.logInfo("Location", "Received Location");
				if (ilocationCallback != null) {
					ilocationCallback.getLastBestLocation(new LiLocation(location));
				}
				LiGeoManager.this.mLocationManager.removeUpdates(this);

			}
		};
		try {
			if (criteria != null) {
				mLocationManager.requestSingleUpdate(criteria, listener, null);
				LiLogger.logInfo("Location", "Requested with Criteria Location");
			} else {
				// GPS and network may both be requested. The first fix removes the listener from
				// both requests.
				if (mIsGpsEnabled && mIsGpsProviderAvailable) {
					mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, null);
					LiLogger.logInfo("Location", "Requested with GPS_PROVIDER Location");
				}
				if (mIsNetworkEnabled && mIsNetworkProviderAvailable) {
					mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, null);
				}
				LiLogger.logInfo("Location", "Requested with NETWORK_PROVIDER Location");
			}
		} catch (SecurityException exception) {
			// Catch security exceptions that can be thrown in the case of
			// calling this from DumpRenderTree.
			// DumpRenderTree does not run as a privileged app or
			// a priviliged process.
			LiLogger.logInfo(TAG, "Caught security exception registering for location updates from system. This should only happen in DumpRenderTree.");
		}

	}

}
