package renbedor.ZenlaNo.Push;

import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.User.User;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * The LiObjPushMessage class helps you set the structure of your push
 * notifications, add recipients and add tags to it. If you wanted to send push
 * notifications only through the Renbedor console - you don't need to know
 * this.
 */
public final class LiObjPushMessage {
	/**
	 * Push message body <b>MsgContent</b> tag name
	 */
	protected final static String MSG_ALERT_TAG = "MsgContent";
	/**
	 * If is content available push notification type <b><b>MsgContent</b></b>
	 * tag name <br>
	 * <b><i>0/1</i></b>
	 */
	protected final static String MSG_CONTENT_AVAILABLE_TAG = "MsgContentAvailable";
	/**
	 * Push message sound tag name
	 */
	protected final static String MSG_SOUND_TAG = "MsgSound";
	/**
	 * Push message bad number tag name
	 */
	protected final static String MSG_BADGE_TAG = "MsgBadge";
	/**
	 * Push message dispatch minutes tag name
	 */
	protected final static String MSG_DISPATCHMINUTES_TAG = "MsgDispatchTime";
	/**
	 * Push message kind tag name
	 * <b>3</b> - push now<br>
	 * <b>4</b> - push delayed
	 */
	protected final static String MSG_KIND_TAG = "MsgKind";
	/**
	 * Push message tag tag name
	 */
	protected final static String MSG_TAG = "MsgTag";
	/**
	 * Push message app id tag name used internally to identify scope
	 */
	protected final static String MSG_APP = "MsgApp";
	/**
	 * Push message device tag name used internally to identify scope
	 */
	protected final static String MSG_FROM_DEVICE = "MsgFromDevice";
	/**
	 * Push message sender tag name used internally to identify scope
	 */
	protected final static String MSG_SENDER = "MsgSender";
	/**
	 * Push message user list tag name used internally to identify scope
	 */
	protected final static String MSG_USERS = "MsgUsers";
	/**
	 * Body text sent as MsgContent; never set to null by the constructor, so the empty string is
	 * sent when the caller leaves it unset.
	 */
	public String mMSG;
	public String mSound;
	/**
	 * Only when true does the payload carry MsgContentAvailable, and then always with the value 1;
	 * it is never written as 0.
	 */
	public boolean mContentAvailable = false;
	public int mBadge = 0;
	/**
	 * Zero or any negative value sends the push immediately; only a positive value schedules it.
	 */
	public int mDispatchMinutes = 0;
	public LiJSONObject mTag;
	/**
	 * Holds raw user ID strings, in insertion order, with duplicates kept; addRecipient and
	 * addRecipients both append and nothing removes entries.
	 */
	private LiJSONArray AppUserRecipientList;
	
	/**
	 * Class name given to every send request built by sendAsync.
	 */
	public static String kClassName = "PUSH";

	/**
	 * Creates a push notification body object
	 */
	public LiObjPushMessage() {
		mMSG = "";
		mBadge = 0;
		mSound = "";
		// Starts as an empty object so addTag can put into it without a null check; setTag can
		// replace it, including with null.
		mTag = new LiJSONObject();
		AppUserRecipientList = new LiJSONArray();
	
	}

	/**
	 * Gets the push notification body
	 * 
	 * @return The push notificaiton text
	 */
	public String getMSG() {
		return mMSG;
	}

	/**
	 * Sets the push notification's body text
	 * 
	 * @param value
	 *            The push notification text
	 */
	public void setMSG(String value) {
		this.mMSG = value;
	}

	/**
	 * Gets the sound associated with the push notification
	 * 
	 * @return The name of the sound
	 */
	public String getSound() {
		return mSound;
	}

	/**
	 * Sets the name of the sound associated with the push notification. Note:
	 * the sound must exist in the application bundle.
	 * 
	 * @param mSound
	 *            The notification sound name
	 */
	public void setSound(String mSound) {
		this.mSound = mSound;
	}

	/**
	 * Gets bad number associated with the push notifications
	 * 
	 * @return The bad number
	 */
	public int getBadge() {
		return mBadge;
	}

	/**
	 * Gets the number of minutes the push notification will be sent
	 * 
	 * @return minutes from now until the push notification will be sent, 0 for
	 *         immediate sending.
	 */
	public int getDispatchMinutes() {
		return mDispatchMinutes;
	}

	/**
	 * Sets the Push notification Badge value.
	 * 
	 * @param mBadge
	 *            The new badge value
	 */
	public void setBadge(int mBadge) {
		this.mBadge = mBadge;
	}

	/**
	 * Sets the delay time in which the push notification will be sent. The
	 * value is in minutes from now.
	 * 
	 * @param mDispatchMinutes
	 *            Minutes from now till sending, 0 for immediate
	 */
	public void setDispatchMinutes(int mDispatchMinutes) {
		this.mDispatchMinutes = mDispatchMinutes;
	}

	/**
	 * Gets the push notification custom tag
	 * 
	 * @return The custom data related to the push notification in a
	 *         LiJSONObject format
	 */
	public LiJSONObject getTag() {
		return mTag;
	}

	/**
	 * Sets the custom data related to the push notification in a LiJSONObject
	 * format.
	 * 
	 * @param mtag
	 *            The custom data
	 */
	public void setTag(LiJSONObject mtag) {
		this.mTag = mtag;
	}

	/**
	 * Adds custom data to the push notification, <b> the data will not be added
	 * until you save the message.</b>
	 * 
	 * @param key
	 *            The key of the custom data
	 * @param value
	 *            The data
	 * @throws LiJSONException
	 */
	public void addTag(String key, String value) throws LiJSONException {
		// Throws if mTag was replaced with null through setTag.
		this.mTag.put(key, value);
	}

	/**
	 * Adds a Single user to the push notification user list <b> the changes
	 * will not be applied until you save the message and re make it.</b>.<br>
	 * this field is required.
	 * 
	 * @param userID
	 *            The string ID of the user
	 * @return this instance of LiObjPushMessage
	 */
	public LiObjPushMessage addRecipient(String userID) {
		// No check for null or duplicate IDs; each call adds one more entry to MsgUsers.
		this.AppUserRecipientList.put(userID);
		return this;
	}

	/**
	 * Adds a list of users to the push notification user list <b> the changes
	 * will not be applied until you save the message and re make it.</b>.<br>
	 * this field is required.
	 * 
	 * @param users
	 *            A list containing users to be applied to push notifications
	 * @return this instance of the push notificaiton body
	 */
	public LiObjPushMessage addRecipients(List<User> users) {
		// Reads the UserID field of each user, so a null element in the list throws a
		// NullPointerException partway through, after earlier IDs were already added.
		Iterator<User> iter = users.iterator();
		while (iter.hasNext())
			this.AppUserRecipientList.put(iter.next().UserID);

		return this;
	}

	/**
	 * Builds the JSON payload for the push request from the current field values. Delayed sends
	 * get an absolute time computed at this call, not at construction, so calling it later shifts
	 * the dispatch time. Any JSON error is rethrown as a RESPONSE_ERROR LiErrorHandler.
	 */
	public LiJSONObject getParametersArray() throws LiErrorHandler {
		LiJSONObject json = new LiJSONObject();
		try {

			json.put(MSG_ALERT_TAG, this.getMSG());
			json.put(MSG_SOUND_TAG, this.getSound());
			json.put(MSG_BADGE_TAG, this.getBadge());
			json.put(MSG_TAG, this.getTag());
			if (mContentAvailable) {
				json.put(MSG_CONTENT_AVAILABLE_TAG, 1);
			}
			if (this.getDispatchMinutes() > 0) {
				// 4 - delayed push
				json.put(MSG_KIND_TAG, 4);
				GregorianCalendar tDate = new GregorianCalendar();
				// The product is computed in long arithmetic. For example, 90 minutes gives
				// 90 * 60 * 1000 = 5,400,000 ms added to the current time.
				long milliseconds = new Date().getTime()
						+ (this.getDispatchMinutes() * 60L * 1000);
				tDate.setTimeInMillis(milliseconds);
				json.put(MSG_DISPATCHMINUTES_TAG,
						LiUtility.convertDateToDictionaryRepresenataion(tDate));
			} else {
				// 3 - immediate push
				json.put(MSG_KIND_TAG, 3);
			}

			// Application, sender and device flag are added on every send, whatever the caller
			// set.
			json.put(MSG_APP, LiConfigInner.getApplicationId());
			json.put(MSG_FROM_DEVICE, true);
			json.put(MSG_SENDER, Renbedor.getRenbedorUserID());
			// An empty recipient array is still sent as is.
			json.put(MSG_USERS, AppUserRecipientList);
			
			return json;
		} catch (LiJSONException e) {
			throw new LiErrorHandler(
					LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e.getMessage());
		}

	}

	/**
	 * 
	 * Sends the push notification. <b> Your push notification will not be sent
	 * until you use this method or use send method through the Renbedor
	 * Console.
	 * 
	 * @param callback
	 *            the callback method to be called when the method is done.
	 */
	public void sendAsync(LiCallbackPush callback) {

		// Payload errors are reported through the callback before any request starts, so onFailure
		// can run on the calling thread. If the callback is null the failure is silently dropped.
		LiObjRequest request = new LiObjRequest();
		request.setAction(LiRequestConst.RequestAction.SEND_PUSH);
		request.setClassName(kClassName);
		request.setCallback(callback);
		try {
			// The payload snapshot is taken here, so later changes to this object do not affect
			// this request.
			request.setParametersArrayValue(getParametersArray());
		}
		catch (LiErrorHandler e){
			if (callback != null) {
				callback.onFailure(e);
			}
			return;
		}
		request.startASync();

	}

	/**
	 * Sets the 'Content available' property of the push notification.<br>
	 *  This notification type will not have any alert, text, sound etc. The aplication will be waken up in the background with this information. 
	 *  
	 */
	public void setContentAvailable() {
		// There is no way to clear the flag once set, short of assigning the public field.
		mContentAvailable = true;
	}
	
}
