package renbedor.ZenlaNo.Push;

import android.content.Context;
import android.content.Intent;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;
import renbedor.LiJson.LiJSONObject;

/**
 * Public front for LiPushManagerInner. Most settings it writes are static fields shared by every
 * instance and read by LiPushIntentService.
 */
public final class LiPushManager extends LiPushManagerInner {


	public LiPushManager(){
		super();
	}
	public LiPushManager(Intent intent) {
		super(intent);
	}

	/**
	 * Logs the ID, then delegates. Null is logged and forwarded as is.
	 */
	public static void SaveRegistrationIdAndSend(String registrationId , Context context)
	{
		LiLogger.logInfo("GCM", "Saving registration ID to shared prefrences");
		if(registrationId != null)
		{LiLogger.logDebug("GCM", registrationId);}
		else{LiLogger.logDebug("GCM", "null id");}
		ZenlaNoManager.SaveRegistrationIdAndSend(registrationId , context);
	}


	@Override
	public String getAlertFromIntent() {
		return super.getAlertFromIntent();
	}


	@Override
	public LiJSONObject getTagFromIntent() {
		return super.getTagFromIntent();
	}


	@Override
	public String getSoundFromIntent() {
		return super.getSoundFromIntent();
	}


	@Override
	public int getBadgeFromIntent() {
		return super.getBadgeFromIntent();
	}

	/**
	 * The sender must be non-empty and contain no angle brackets, and no earlier unregister may be
	 * recorded, or nothing is sent.
	 */
	public static void RegisterToGCM(String senderEmail) {
		LiPushManagerInner.RegisterToGCM(senderEmail);
	}

	public static void UnRegisterToGCM() {
		LiPushManagerInner.UnRegisterToGCM();
	}
	
	/**
	 * Sets the text for the alert. <br><br>
	 * Default is the text sent by Renbedor Console.
	 * @param value The text, as it will be presented to the user.
	 */
	public void setAlert(String value) {
		alert = value;
	}

	
	
	/**
	 * Sets the resource id of the drawable of the smallIcon.
	 * @param icon The resource id of the drawable.
	 */
	public void setIcon(int icon) {
		this.icon = icon;
	}
	

	/**
	 * Sets the text displayed in the Android Notification Bar(on Top).<br><br>
	 * Default text is: 'New Message received'
	 * @param notificationBarText The new text to display
	 */
	public void setNotificationBarText(String notificationBarText) {
		super.setNotificationBarText(notificationBarText);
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
		// Switches off the default sound first, so a ringtone set here always takes effect in
		// createNotification.
		setDefaultRingtone(false);
		Ringtone = name;
	}
	
	/**
	 * Setting this property to false will allow to use a custom 
	 * notification vibration. <br>
	 * You will have to call {@link LiPushManager#setViberation(long[])}
	 * @param value Set to false to enable custom vibration
	 */
	public void setDefaultViberation(boolean value) {
		defaultVibration = value;
	}
	
	/**
	 * Lets you set a custom vibration pattern to the notification.
	 * @param value The vibration pattern
	 */
	public void setViberation(long[] value) {
		// Used only when the app holds the VIBRATE permission; otherwise the pattern is ignored.
		setDefaultViberation(false);
		viberation = value;
	}
	
	/**
	 * Sets the value of the Badge for the notification.<br><br>
	 * Method might not work on some devices or require special permissions.
	 * @param badge Badge(number)
	 */
	public void setBadge(String badge) {
		// Must be empty, "0" or a numeric string, since createNotification parses it as the
		// notification ID.
		this.badge = badge;
	}
	
	/**
	 * Sets the activity to be called as the target for the 
	 * notification intent.
	 * @param notificationActivity The activity
	 */
	public void setNotificationClass(Class<?> notificationActivity) {
		this.notificationClass = notificationActivity;
	}
	
	/**
	 * Warns and returns null when no class was set; the caller builds the notification intent with
	 * it anyway.
	 */
	protected Class<?> getNotificationClass() {
		if(notificationClass != null)
		{
			return notificationClass;
		}
		LiLogger.logWarning(TAG, "Push class is empty");
		return null;
			 
	}
	public void setTag(String value) {
		this.tag = value;
	}
	 public static void HandleRegistration(Context context, Intent intent)  throws LiErrorHandler  {
		 LiPushManagerInner.HandleRegistration(context, intent);
	 }
	 
	 public static String getRingtoneFromLiConfig() {
			return LiConfigInner.getRingtone();
	}
		
	public static String getStatusBar() {
		return LiConfigInner.getStatusBar();
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
};
