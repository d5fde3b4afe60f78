package renbedor.ZenlaNo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import renbedor.ZenlaNo.Push.LiPushManager;
import renbedor.ZenlaNo.communication.LiCallback;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.promotion.sessions.ProfileData;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.facebook.LiFBmanager;

import com.renbedor.User.User;

import java.util.UUID;

@SuppressWarnings("unused")
public final class Renbedor extends ZenlaNoManager
{

	/**
	 * LiUsageProfile get the user usage profile.
	 */
	public enum LiUsageProfile
	{None, Civilan, Private, Sergeant, General}

	/**
	 * LiSpendingProfile get the user spending profile.
	 */
	public enum LiSpendingProfile
	{None, Zombie, Tourist, TaxPayer, Rockefeller}

	private static final String TAG = Renbedor.class.getName();

	public static User getCurrentUser()
	{
		// Triggers a load keyed by the current user ID before returning, so the value returned may
		// be the one held before that load finishes.
		LiObjRequest.loadCurrentUser(Renbedor.getRenbedorUserID());
		return currentUser;
	}

	public static String getApplicationID()
	{
		return LiConfigInner.getApplicationId();
	}

	public static LiUsageProfile getUserUsageProfile()
	{
		return ProfileData.getInstance().ProfileDataUseProfile;
	}

	public static LiSpendingProfile getUserSpendingProfile()
	{
		return ProfileData.getInstance().ProfileDataSpendProfile;
	}

	public static String getDeviceUID()
	{
		return ZenlaNo.deviceUID;
	}

	/**
	 * this method checks if the user was registered using an renbedor model, or registered using facebook
	 * 
	 * @return true if user registered with renbedor or with facebook
	 */
	public static boolean isCurrentUserRegistered()
	{
		// Non-short-circuit OR; both flags are read, and currentUser must not be null.
		return ZenlaNo.currentUser.UserIsRegistered | ZenlaNo.currentUser.UserIsRegisteredFacebook;
	}

	public static void reloadCurrentUser(LiCallback.LiCallbackAction result)
	{
		ZenlaNo.getZenlaNo().reloadCurrentUser(result);
	}

	/**
	 * this method register an action  observer application level
	 * 
	 * @param iCallbackConflict  LiCallback for handling conflicts
	 */
	public static void registerActionObserver(LiCallback.LiCallbackConflict iCallbackConflict)
	{
		LiObjRequest.setConflictCallback(iCallbackConflict);
	}


	public static String getRenbedorUserName()
	{
		return ZenlaNo.currentUser.UserName;
	}

	public static String getRenbedorUserID()
	{
		// String.valueOf turns a null UserID into the text "null" instead of throwing.
		return String.valueOf(ZenlaNo.currentUser.UserID);
	}

	public static void initializeRenbedor(Context context, String token, LiObjRequest.LiCallbackInitialize finishedInitialize)
	{
		initializeRenbedor(context, token, finishedInitialize, null);
	}

	public static void initializeRenbedorAsService(Context context, String token, LiObjRequest.LiCallbackInitialize finishedInitialize)
	{

		// The flag is set before initialization and is never cleared by this class.
		ZenlaNo.isRenbedorAsService = true;
		initializeRenbedor(context, token, finishedInitialize, null);
	}

	/**
	 * A null context is reported through the callback only; nothing throws, and the callback is
	 * skipped if it is also null.
	 */
	public static void initializeRenbedor(Context context, String token, LiObjRequest.LiCallbackInitialize finishedInitialize, LiCallbackIAPInitialize iApInitialize)
	{
		if (context == null)
		{
			LiLogger.logError(TAG, "Context can't be null");
			if (finishedInitialize != null)
			{
				finishedInitialize.onFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Context can't be null"));
			}
		}
		else
		{
			// The callback is stored before ZenlaNo starts so that it is in place for completion
			// callbacks fired during initialization.
			setFinishedInitializeCallBack(finishedInitialize);
			//check if zenlaNo has being initialized
			if (!isInitialized())
			{
				try
				{
					ZenlaNo.initializeZenlaNo(context, token, iApInitialize);
				}
				catch (renbedor.ZenlaNo.LiErrorHandler lee)
				{
					if (finishedInitialize != null)
					{
						finishedInitialize.onFailure(lee);
					}
				}
			}
			else
			{
				// On a repeat initialization a new session ID is generated and persisted before
				// ZenlaNo is initialized again, so every later call starts a new session.
				mSessionUdid = UUID.randomUUID().toString();
				Renbedor.getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(), mSessionUdid, LiRequestConst.getUserProfilePrefs());
				try
				{
					ZenlaNo.initializeZenlaNo(context, token, iApInitialize);
				}
				catch (renbedor.ZenlaNo.LiErrorHandler lee)
				{
					if (finishedInitialize != null)
					{
						finishedInitialize.onFailure(lee);
					}
				}

			}
		}
	}

	/**
	 * get a location from the geo gunner, pass LiLocationCallback when a location was found
	 * 
	 * @param locationCallback the callback for returning the Location
	 */
	public static void getLocation(LiLocationCallback locationCallback)
	{
		// All location methods silently do nothing while getInstance returns null.
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.getSingleLocation(locationCallback);
		}
	}

	/**
	 * start automatic update for location (using criterion: min distance, min time)
	 */
	public static void startAutomaticLocationUpdate()
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.startAutomaticUpdates();
		}
	}

	/**
	 * stop the automatic update of the location
	 */
	public static void stopAutomaticLocationUpdate()
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.stopAutomaticUpdates();
		}
	}

	/**
	 * update the current location, if set the location callback will return with an updated location criterion: minimum update time, minimum update distance
	 */
	public static void updateLocation()
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.updateSingleLocation();
		}
	}

	/**
	 * enable gps data from geo gunner
	 */
	public static void enableGps()
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.setEnableGps();
		}
	}

	/**
	 * enable network data from geo gunner
	 */
	public static void enableNetwork()
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.setEnableNetwork();
		}
	}

	/**
	 * disable gps data from geo gunner
	 */
	public static void disableGps()
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.setDisableGps();
		}
	}

	/**
	 * disable network data from geo gunner
	 */
	public static void disableNetwork()
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.setDisableNetwork();
		}
	}

	/**
	 * terminate location updates
	 */
	public static void unregisterFromLocationUpdates()
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.unregisterFromLocationUpdates();
		}
	}

	/**
	 * set the callback method for handling a retrieved location. Notice: this callback will be overriding when getLocation(callback) will be called
	 * 
	 * @param locationCallback the callback for location update
	 */
	public static void setLocatoinCallback(LiLocationCallback locationCallback)
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.setListener(locationCallback);
		}
	}

	/**
	 * set minimum distance for criteria of update automatic update from location services
	 * 
	 * @param distance minimum distance for each update
	 */
	public static void setMinimumDistance(float distance)
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.setmMinDistance(distance);
		}
	}

	/**
	 * set the minimum time for criteria of automatic update from location services
	 * 
	 * @param time the minimum time between each update
	 */
	public static void setMinimumTime(long time)
	{
		LiGeoManager geo_manager = LiGeoManager.getInstance();
		if (geo_manager != null)
		{
			geo_manager.setmMinTimeUpdate(time);
		}
	}

	private static void setFinishedInitializeCallBack(LiObjRequest.LiCallbackInitialize finishedInitialize)
	{
		ZenlaNo.LiInitCallBack = finishedInitialize;
	}

	public static boolean isInitialized()
	{
		return ZenlaNo.isInitialized;
	}


	public static boolean isRegisterToGCM()
	{
		return (ZenlaNo.getZenlaNo().isRegisteredToGCM());
	}


	public static void registerToGCM()
	{
		// The stored unregistered flag is cleared before registering, so an earlier opt-out does
		// not block this request.
		Renbedor.getSharedPrefrences().putBoolValueToSharedPref(LiRequestConst.getSpDidUnregisterFromPush(), false);
		LiPushManager.RegisterToGCM(LiConfigInner.getGoogleGCM());
	}

	public static void unRegisterFromGCM()
	{
		LiPushManager.UnRegisterToGCM();
	}

	public static void onPause()
	{
		ZenlaNo.onPause();
	}

	public static void onStop(){
		ZenlaNo.onStop();
	}

	public static void onResume(Context context)
	{
		ZenlaNo.onResume(context);
	}

	public static void onDestroy()
	{
		ZenlaNo.onDestroy();
	}

	public static void onStart(Context context)
	{
		ZenlaNo.onStart(context);
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// request code of the Facebook authorization activity
		if (requestCode == LiFBmanager.FACEBOOK)
		{
			LiFBmanager.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public static boolean isFirstSession()
	{
		boolean res = true;
		// True until didregister is set, whatever the session count.
		if (didregister)
		{
			res = false;
		}
		return res;
	}

	public static boolean onBackPressed()
	{
		return ZenlaNo.onBackPressed();
	}

	public static void disableSandboxPopUp()
	{
		ZenlaNo.disableSandboxPopUp = true;
	}

	public static long getServerTime() throws LiErrorHandler
	{
		return ZenlaNo.getServerTime();
	}


	public static boolean isUnity(Context context)
	{
		boolean bRet = false;
		try
		{
			// Any load error is treated as not running under Unity.
			bRet = ZenlaNo.loadConfigFromXML(context);
		}
		catch (LiErrorHandler error)
		{
			bRet = false;
		}
		return bRet;
	}

	public static String getStatusBar()
	{
		return LiPushManager.getStatusBar();
	}

	public static String getRingtone()
	{
		return LiPushManager.getRingtoneFromLiConfig();
	}

	public static void setFinishSyncOfflineOperation(LiObjRequest.LiCallbackInitialize returnToOnlineCallback)
	{
		setReturnToOnlineCallback(returnToOnlineCallback);
	}

}
