/*
 * Holds the push notification settings and the push-service registration logic used by the public
 * LiPushManager subclass and by LiPushIntentService. Alert, tag, badge, ringtone, vibration, icon,
 * bar text and target class are static, so every instance and the static handlers share one copy.
 * The most recently built instance is kept in instance. RegisterToGCM sends a REGISTER intent to
 * the Google Play services package, and HandleRegistration stores the resulting ID through
 * ZenlaNoManager. UnRegisterToGCM records the user's choice in shared preferences, which makes
 * later RegisterToGCM calls return early, and the get...FromIntent readers need an instance built
 * with an intent.
 */
package renbedor.ZenlaNo.Push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

class LiPushManagerInner extends ZenlaNoManager {

	

    protected static String TAG = "PUSH_MANAGER";
    /**
     * LiPushIntentService.onHandleIntent compares an intent's action against these two strings to
     * choose between registration and message handling.
     */
    protected final static String PUSH_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION"; 
    protected final static String PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"; 

    /**
     * These six codes are matched against the "error" extra of a registration result, only to log
     * which one occurred.
     */
    protected final static String PUSH_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE"; 
    protected final static String PUSH_ACCOUNT_MISSING       = "ACCOUNT_MISSING"; 
    protected final static String PUSH_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED"; 
    protected final static String PUSH_TOO_MANY_REGISTRATIONS= "TOO_MANY_REGISTRATIONS"; 
    protected final static String PUSH_INVALID_SENDER        = "INVALID_SENDER"; 
    protected final static String PUSH_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR"; 


	/**
	 * Extra key names, returned by the getUser... getters; the get...FromIntent readers use string
	 * literals with the same values.
	 */
	protected final static String userAlert = "alert";
    protected final static String userSound = "sound";
    protected final static String userBadge = "badge";
    protected final static String userTag = "tag";
    /**
     * Both flags start true and are cleared by setViberation and setRingtone; only
     * setDefaultViberation or setDefaultRingtone with true sets them back.
     */
    protected static boolean defaultVibration = true;
    protected static boolean defaultRingtone = true;
    /**
     * Stays null until setViberation supplies a pattern.
     */
    protected static long[] viberation;
    protected static String Ringtone = "";
    /**
     * Kept as a string; createNotification treats "" and "0" as no badge, and any other value is
     * appended to the title.
     */
    protected static String badge = "";
    protected static String tag = "";
    protected static String alert = "";
    private static String notificationBarText = "New Message received";
    protected static int icon = 0;
    protected static Class<?> notificationClass=null;



    /**
     * Unlike the settings above this is per instance, filled by setNotificationClass or
     * LiPushManager.setPackageName; createNotification reads it from the manager passed to the
     * intent service to build the raw sound URI.
     */
    protected String packageName;
    /**
     * Set only by the Intent constructor; the get...FromIntent readers dereference it and so need
     * an instance built that way.
     */
    protected Intent intent;
	
	/**
	 * Each constructor overwrites this, so it always points to the most recently created manager.
	 */
	protected static LiPushManagerInner instance;
	
	protected LiPushManagerInner(){
		super();
		instance = this;
	}
	protected LiPushManagerInner(Intent intent) {
		super();
		instance = this;
		this.intent = intent;
	}
	/**
	 * Relies on the static mContext of ZenlaNoManager having been set.
	 */
	protected static void SaveRegistrationIdAndSend(String registrationId)
	{
        LiLogger.logInfo("GCM", "Saving registration ID to shared prefrences");
		LiLogger.logInfo("GCM", registrationId);
		ZenlaNoManager.SaveRegistrationIdAndSend(registrationId , mContext);
	}
	
	/**
	 * A missing sound extra yields "" rather than null.
	 */
	protected String getSoundFromIntent() {
		String sound = intent.getExtras().getString("sound");
		if(sound != null)
		{
			return sound;
		}
		else
		{
			return "";
		}
	} 
	
	/**
	 * For example, "3" gives 3 and a missing extra gives -1; a non-numeric value makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	protected int getBadgeFromIntent() {
		String badge = intent.getExtras().getString("badge");
		if(badge != null)
		{
			return Integer.valueOf(badge);
		}
		else
		{
			return -1;
		}
	} 

	/**
	 * Returns null when the alert extra is absent.
	 */
	protected String getAlertFromIntent() {
		return intent.getExtras().getString("alert");
	} 

	/**
	 * Callers always get an object: an empty one when the tag extra is missing or is not valid
	 * JSON.
	 */
	protected LiJSONObject getTagFromIntent() {
		if(!intent.getExtras().containsKey("tag"))
		{
			return new LiJSONObject();
		}
		
		try {
			return new LiJSONObject(intent.getExtras().getString("tag"));
		} catch (LiJSONException e) {
			return new LiJSONObject();
		}
	} 

	/**
	 * Returns early for an empty sender or one containing angle brackets, and again when the
	 * unregister flag set by UnRegisterToGCM is stored. Otherwise it uses ZenlaNoManager's static
	 * mContext to send the request.
	 */
	protected static void RegisterToGCM(String senderEmail)
	{
		if (senderEmail.equals("") || senderEmail.contains("<") || senderEmail.contains(">"))
		{
			LiLogger.logInfo(TAG, "Invalid Sender ID");
			return;
		}
		if (getSharedPrefrences().getBoolValueFromSharedPref(LiRequestConst.getSpDidUnregisterFromPush()))
		{
			LiLogger.logInfo(TAG, "Not Registering!, User requested to unregister");
			return;
		}
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    // The pending intent lets the receiving service identify the calling app's package.
	    registrationIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));   
	    registrationIntent.putExtra("sender", senderEmail);
	    // Limiting the intent to the Google Play services package makes it explicit, so only that
	    // service receives the registration request.
	    registrationIntent.setPackage("com.google.android.gms");
	    mContext.startService(registrationIntent);
	}

	/**
	 * This no-argument overload leaves the sender to Renbedor.registerToGCM.
	 */
	protected static void RegisterToGCM() {
        Renbedor.registerToGCM();

	}

	 /**
	  * Sets the unregister flag before anything else so that later RegisterToGCM calls are
	  * refused, then clears the stored device token and asks the service to unregister.
	  */
	 protected static void UnRegisterToGCM() {
		getSharedPrefrences()
		.putBoolValueToSharedPref(LiRequestConst.getSpDidUnregisterFromPush(), true);
		getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getDeviceToken(), "");
		 Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		 unregIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
		 unregIntent.setPackage("com.google.android.gms");
		 mContext.startService(unregIntent);
		 
	 }
	 
	 
	 protected String getPackageName() {
		return packageName;
	}

	 //user accessible data
	protected String getUserAlert() {
		return this.userAlert;
	}
	
	protected String getUserSound() {
		return this.userSound;
	}  
 
	protected String getUserBadge() {
		return this.userBadge;
	}
	

   
	//Settings for the push
	 
	protected String getAlert() {
		return this.alert;
	}
	
	public void setAlert(String alert) {
		this.alert = alert;
	}
	protected int getIcon() {
		return this.icon;
	}

	
	public void setIcon(int icon) {
		this.icon = icon;
	}
	
	protected boolean isDefaultVibration() {
		return defaultVibration;
	}
	protected long[] getViberation() {
		return viberation;
	}
	protected boolean isDefaultSound() {
		return defaultRingtone;
	}
	protected  String getNotificationBarText() {
		return notificationBarText;
	}
	/**
	 * Sets the text displayed in the Android Notification Bar(on Top).<br><br>
	 * Default text is: 'New Message received'
	 * @param notificationBarText The new text to display
	 */
	public void setNotificationBarText(String notificationBarText) {
		// Written through the class name because the field is static; the change affects every
		// manager instance.
		LiPushManagerInner.notificationBarText = notificationBarText;
	}
	
	/**
	 * Setting this property to false will allow to load a custom 
	 * notification sound(i.e. available in resources/raw). <br>
	 * You will have to call {@link LiPushManager#setRingtone(String)}
	 * @param value Set to false to enable custom sound
	 */
	public void setDefaultRingtone(boolean value) {
		defaultRingtone = value;
	}
	
	/**
	 * Lets you set a custom notification sound to the notification.
	 * @param name The name of a sound file(with no extension), available in resources/raw
	 */
	public void setRingtone(String name) {
		// Clearing the default flag makes createNotification build a res/raw URI from this name
		// instead of using the system sound.
		setDefaultRingtone(false);
		Ringtone = name;
	}
	protected String getRingtone() {
		return Ringtone;
	}
	
	/**
	 * Setting this property to false will allow to use a custom 
	 * notification vibration. <br>
	 * You will have to call {@link LiPushManager#setViberation(long[])}
	 * @param value Set to false to enable custom vibration
	 */
	protected void setDefaultViberation(boolean value) {
		defaultVibration = value;
	}
	
	/**
	 * Lets you set a custom vibration pattern to the notification.
	 * @param value The vibration pattern
	 */
	protected void setViberation(long[] value) {
		// Clearing the default flag makes createNotification use this array, as long as the
		// VIBRATE permission is held.
		setDefaultViberation(false);
		viberation = value;
	}

	protected String getBadge() {
		return this.badge;
	}
	
	protected void setBadge(String badge) {
		this.badge = badge;
	}
	
	/**
	 * Sets the target activity and the package name together, the pair createNotification needs
	 * for the intent and the sound URI.
	 */
	protected void setNotificationClass(Class<?> notificationActivity, String packageName) {
		this.notificationClass = notificationActivity;
		this.packageName = packageName;
	}
	
	protected Class<?> getNotificationClass() {
		if(notificationClass != null)
		{
			return notificationClass;
		}
		return null;
			 
	}
	protected String getTag() {
		return this.tag;
	}
	protected void setTag(String value) {
		this.tag = value;
	}
	
	 /**
	  * On error this version only logs and stores nothing, and an unregistered result stores an
	  * empty string. Storage goes through SaveRegistrationIdAndSend(String), which uses
	  * ZenlaNoManager's static mContext, not the context passed in.
	  */
	 protected static void HandleRegistration(Context context, Intent intent)  throws LiErrorHandler  {
		    String registration = intent.getStringExtra("registration_id");  

		    if (intent.getStringExtra("error") != null) {
		        LiLogger.logInfo(TAG, "registration failed");
		        String error = intent.getStringExtra("error");
		        if(error.equals(PUSH_SERVICE_NOT_AVAILABLE)){
		        	LiLogger.logInfo(TAG, "SERVICE_NOT_AVAILABLE");
		        }
		        else if(error.equals(PUSH_ACCOUNT_MISSING)){
		        	LiLogger.logInfo(TAG, "ACCOUNT_MISSING");
		        }else if(error.equals(PUSH_AUTHENTICATION_FAILED)){
		        	LiLogger.logInfo(TAG, "AUTHENTICATION_FAILED");
		        }else if(error.equals(PUSH_TOO_MANY_REGISTRATIONS)){
		        	LiLogger.logInfo(TAG, "TOO_MANY_REGISTRATIONS");
		        }else if(error.equals(PUSH_INVALID_SENDER)){
		        	LiLogger.logInfo(TAG, "INVALID_SENDER");
		        }else if(error.equals(PUSH_PHONE_REGISTRATION_ERROR)){
		        	LiLogger.logInfo(TAG, "PHONE_REGISTRATION_ERROR");
		        }
		    } else if (intent.getStringExtra("unregistered") != null) {
		    	SaveRegistrationIdAndSend("");
		    }
		    else if (registration != null) {
		    	SaveRegistrationIdAndSend(registration);
		    }	    
	}
	 /**
	  * Checks whether either the calling process or this app holds VIBRATE; createNotification
	  * sets vibration only when this returns true.
	  */
	 protected static boolean HasVibreatePermission(Context context)
	 {
		 
		  return context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
	 }
	
	}
