/*
 * Receives push-service intents on a background worker thread and turns them into either a stored
 * registration ID or a status-bar notification. A caller such as a broadcast receiver passes the
 * intent to runIntentInService. That method saves the push manager and context in static fields,
 * takes a partial wake lock and re-aims the intent at this service. onHandleIntent then routes on
 * the action to handleRegistration or handleMessage and releases the lock. handleMessage copies
 * the message extras into the manager's static settings, and createNotification reads them back to
 * build and post the notification, so runIntentInService must run before either handler.
 */
package renbedor.ZenlaNo.Push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;

public final class LiPushIntentService extends IntentService {


	/**
	 * Serves both as the worker thread name passed to the IntentService constructor and as the log
	 * tag.
	 */
	static String TAG = "GCM SERVICE";
	public LiPushIntentService() {
		super(TAG);

	}
	
	/**
	 * Created once, on the first call to runIntentInService, and reused afterwards; each acquire
	 * there is paired with one release in onHandleIntent, so the CPU stays awake from the hand-off
	 * until the intent has been handled.
	 */
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * The class object is the monitor that guards lazy creation and release of the wake lock and
	 * the writes to the static fields below.
	 */
	private static final Object LOCK = LiPushIntentService.class;
	/**
	 * Static because the handlers are static and run without an instance; each call to
	 * runIntentInService overwrites both this field and mContext.
	 */
	static LiPushManager mPushManager;
	static Context mContext;
	/**
	 * The lock is acquired before startService, so the CPU is kept awake across the gap between
	 * the caller returning and the service starting its work.
	 */
	public static void runIntentInService(Context context, Intent intent, LiPushManager pushManager) {
		 synchronized(LOCK) {
			 mPushManager = pushManager;
			 mContext = context;
		        if (sWakeLock == null) {
		            // This is called from BroadcastReceiver, there is no init.
		            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		            sWakeLock = pm.newWakeLock(
		                    PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
		        }
		    }
		    sWakeLock.acquire();
		    
		    // Start the service
		    intent.setClassName(context, LiPushIntentService.class.getName());
		    // The intent now names this class, so it is delivered to onHandleIntent; IntentService
		    // handles queued intents one at a time on its worker thread.
		    context.startService(intent);
	}
	

	
	/**
	 * Intents whose action matches neither constant are ignored, but they still pass through the
	 * finally block and release the lock.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		
	    try {
	        String action = intent.getAction();
	        if (action.equals(LiPushManager.PUSH_REGISTRATION)) {
	        	handleRegistration(intent);
	        } else if (action.equals(LiPushManager.PUSH_RECEIVE)) {
	        	handleMessage(intent);
	        }
	    } catch (LiErrorHandler e) {
			e.printStackTrace();
		} finally {
	        // Releasing in finally balances the acquire even when a handler throws, so a failed
	        // message does not leave the device held awake.
	        synchronized(LOCK) {
	            sWakeLock.release();
	        }
	    }

	}
	/**
	 * The error extra is checked first, so an intent that carries both an error and a
	 * registration_id is treated as a failure. On failure or unregistration the string
	 * "DontSendPush" is stored in place of an ID; error codes are only logged. All storage goes
	 * through LiPushManager with the context saved by runIntentInService.
	 */
	public static void handleRegistration(Intent intent) throws LiErrorHandler {
		LiLogger.logDebug(TAG, "Handle registration Intent");
		 
		 String registration = intent.getStringExtra("registration_id");  
		    if (intent.getStringExtra("error") != null) {
		        String error = intent.getStringExtra("error");
		        LiLogger.logInfo(TAG, "registration failed "+error);
		        if(error.equals(LiPushManager.PUSH_SERVICE_NOT_AVAILABLE)){
		        	LiLogger.logInfo(TAG, "SERVICE_NOT_AVAILABLE");
		        }
		        else if(error.equals(LiPushManager.PUSH_ACCOUNT_MISSING)){
		        	LiLogger.logInfo(TAG, "ACCOUNT_MISSING");
		        }else if(error.equals(LiPushManager.PUSH_AUTHENTICATION_FAILED)){
		        	LiLogger.logInfo(TAG, "AUTHENTICATION_FAILED");
		        }else if(error.equals(LiPushManager.PUSH_TOO_MANY_REGISTRATIONS)){
		        	LiLogger.logInfo(TAG, "TOO_MANY_REGISTRATIONS");
		        }else if(error.equals(LiPushManager.PUSH_INVALID_SENDER)){
		        	LiLogger.logInfo(TAG, "INVALID_SENDER");
		        }else if(error.equals(LiPushManager.PUSH_PHONE_REGISTRATION_ERROR)){
		        	LiLogger.logInfo(TAG, "PHONE_REGISTRATION_ERROR");
		        }
		        LiPushManager.SaveRegistrationIdAndSend("DontSendPush", mContext);
		    } else if (intent.getStringExtra("unregistered") != null) {
		    	LiPushManager.SaveRegistrationIdAndSend("DontSendPush", mContext);
		    }
		    else if (registration != null) {
		    	LiPushManager.SaveRegistrationIdAndSend(registration, mContext);
		    }		    
	}

	public static void handleMessage(Intent intent){
		
		LiLogger.logInfo(TAG, "Message Receiver called");
		Renbedor.isUnity(mContext);
	    // alert is always overwritten, even with null when the extra is absent, and tag is emptied
	    // first. The badge and sound values keep the previous message's value when their extras
	    // are missing or empty, because they live in static fields.
	    mPushManager.setAlert(intent.getStringExtra("alert"));
	    mPushManager.setTag("");

	    if(intent.hasExtra("badge") )
	    	mPushManager.setBadge(intent.getStringExtra("badge"));
	    if(intent.hasExtra("sound")){
	    	if(!intent.getStringExtra("sound").equals("")){
	    		mPushManager.setRingtone(intent.getStringExtra("sound"));    
	    	}
	    }
	    // Only a non-empty tag replaces the empty string set just above, so a message without a
	    // tag hands "" to the notification intent.
	    if(intent.hasExtra("tag")){
	    	if(!intent.getStringExtra("tag").equals("")){
	    		mPushManager.setTag(intent.getStringExtra("tag"));    
	    	}
	    }
	
	    LiLogger.log(TAG, "data = "+mPushManager.getAlert());

	    LiLogger.log(TAG, "mContext is null = "+(mContext == null? "true":"false"));
	    LiLogger.log(TAG, "mContext  "+mContext.getApplicationContext().getPackageName());
	    // Uses the context stored by runIntentInService, not this service, and the target activity
	    // configured on the manager.
	    createNotification(mContext,mPushManager.getNotificationClass());		    	
	    
	}

	/**
	 * Builds the notification entirely from the manager's static settings, which handleMessage has
	 * just refreshed.
	 */
	@SuppressWarnings("deprecation")
	private static void createNotification(Context context, Class<?> notificationClass) {
		 NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		    Notification notification = new Notification();
		    notification.icon = mPushManager.getIcon();
		    notification.tickerText = mPushManager.getNotificationBarText();
		    notification.when = System.currentTimeMillis();
		    if(mPushManager.isDefaultSound()){
		    	notification.defaults |= Notification.DEFAULT_SOUND;

		    }
		    else{
		    	Uri someOtherSound = Uri.parse("android.resource://"+mPushManager.getPackageName()+"/raw/"+mPushManager.getRingtone());
			    notification.sound = someOtherSound;

		    }
		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    notification.defaults |= Notification.DEFAULT_LIGHTS;
		    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		    
		    
		    //check if hasPERMISSIONS.VIBRATE
		    	if(LiPushManager.HasVibreatePermission(context)){
				    // Reached only when the VIBRATE permission is held; otherwise no vibration is
				    // set at all. A custom pattern is used once setViberation has cleared the
				    // default flag.
				    if(mPushManager.isDefaultVibration())
				    	notification.defaults |= Notification.DEFAULT_VIBRATE;
				    else
				    	notification.vibrate = mPushManager.getViberation();

		    	}
		    
		    notification.defaults |= Notification.DEFAULT_LIGHTS;
		    notification.flags |= Notification.FLAG_SHOW_LIGHTS;


		    Intent intent = new Intent(context, notificationClass);
		    double randNum=0;
		
		    randNum=Math.random();       
		    String action= new Double(randNum).toString();

		    // a unique action keeps pending intents of separate notifications apart
		    intent.setAction(action);


		    intent.putExtra("alert", mPushManager.getAlert());
		    intent.putExtra("tag", mPushManager.getTag());
		    // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
		    // with SINGLE_TOP reuses an existing instance of the target activity at the top of the
		    // stack.
		    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
		                    Intent.FLAG_ACTIVITY_CLEAR_TOP |  
		                    Intent.FLAG_ACTIVITY_SINGLE_TOP);


		   // FLAG_ONE_SHOT lets the pending intent fire only once, and request code 0 is shared by
		   // every notification.
		   PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		  
		    		// A badge of "" or "0" counts as no badge. Otherwise the title gets the badge
		    		// in brackets, for example bar text "New Message received" with badge "5"
		    		// gives "New Message received(5)".
		    		if (mPushManager.getBadge().equals("") || mPushManager.getBadge().equalsIgnoreCase("0") || mPushManager.getBadge().equalsIgnoreCase("")) {
		    				LiLogger.logDebug(TAG, "currentapiVersion without badge < 13");
		    				notification.setLatestEventInfo(context,
		    						mPushManager.getNotificationBarText(),
		    						mPushManager.getAlert(),
		    						pendingIntent);
		    				// Math.random() * Integer.MAX_VALUE truncated to int gives an ID from
		    				// 0 to MAX_VALUE - 1, so badgeless notifications stack rather than
		    				// replace each other.
		    				notificationManager.notify((int) (Math.random() * Integer.MAX_VALUE), notification);
		    		}
		    		else

		    		{
		    				LiLogger.logDebug(TAG, "currentapiVersion with badge < 13");
		    				notification.setLatestEventInfo(context,
		    						mPushManager.getNotificationBarText()+"("+mPushManager.getBadge()+")",
			    					mPushManager.getAlert(),
		    						pendingIntent);
		    				// A non-empty badge becomes the notification ID, so messages with the
		    				// same badge replace each other. A badge that is not numeric posts under
		    				// a random ID, as an empty one does.
		    				try {
		    					notificationManager.notify(Integer.parseInt(mPushManager.getBadge()), notification);
		    				} catch (NumberFormatException e) {
		    					notificationManager.notify((int) (Math.random() * Integer.MAX_VALUE), notification);
		    				}

		    		}
	}

}
