/*
 * Runs a Facebook login or friends request: it opens a Facebook SDK session from an Activity or
 * Fragment, waits in the session status callback for a usable access token, and passes that token
 * to the inherited request machinery as FacebookAccessToken. A caller first registers a listener
 * with setFacebookCallback, then calls a startFacebookRequest overload, and the inherited Action
 * chooses between login and friends fetching. Results and errors come back through this class's
 * own response methods. These clear the static guard and retry flag, then forward to the
 * registered listener, on the host Activity's UI thread when one is held. A failed or stale token
 * triggers at most one retry per request.
 */
package renbedor.kit.facebook;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Base64;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst.LiObjResponse;
import renbedor.kit.facebook.LiFacebookResponse.LiFacebookResponseGetFriends;
import renbedor.kit.facebook.LiFacebookResponse.LiFacebookResponseLogin;

import com.renbedor.User.User;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

//facebook operations handeling

public class LiObjFacebookRequest extends LiObjRequest implements StatusCallback ,LiFacebookResponseLogin ,LiFacebookResponseGetFriends {

	
	String ClassName = "";
	static String TAG = LiObjFacebookRequest.class.getSimpleName();
	LiFacebookResponseLogin loginResponseCallback;
	LiFacebookResponseGetFriends getFriendsResonseCallback;
	private static LiObjFacebookRequest instance;
	/**
	 * Allows one token retry per request. It is set by doRedoGetAccessToken and reset only by
	 * clear(), and being static it is shared by every instance.
	 */
	private static boolean isRedo = false;
	/**
	 * Static guard that makes the one-argument start methods refuse a second request, across all
	 * instances, until a result or error handler calls clear().
	 */
	private static boolean isRunningRequest = false;
	/**
	 * Host of the current request. It is read to re-open the session on a retry and to choose the
	 * UI thread for callbacks, and it is nulled once a result or error is delivered.
	 */
	private Activity loginActivity;
	private Fragment loginFragment;
	private static Activity requestActivity;
	private static Handler mHandler;
	
	public LiObjFacebookRequest(){
	}
	
	/**
	 * Hashes each app signing signature with SHA and Base64-encodes it for logging. It returns the
	 * last hash, or an empty string when no context is set or the package or algorithm lookup
	 * fails.
	 */
	private static String generateKeyHash(){
		String hashStr = "";
		if(mContext == null){
			LiLogger.logInfo(TAG, "initalize renbedor before hashKey");
			return hashStr;
		}
		try {
	        PackageInfo info = mContext.getPackageManager().getPackageInfo( 
	        		mContext.getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
	        LiLogger.logInfo(TAG, "Singined "+String.valueOf(info.signatures.length)+" Key hash");
	        for (Signature signature : info.signatures) { 
	                // A fresh digest per signature: with two signing certificates both hashes are
	                // logged and only the second is returned.
	                MessageDigest md = MessageDigest.getInstance("SHA"); 
	                md.update(signature.toByteArray()); 
	                hashStr = Base64.encodeToString(md.digest(), Base64.DEFAULT); 
	                LiLogger.logDebug(TAG + " Facebook keyHas", hashStr); 
	                }
	        } catch (NameNotFoundException e) { 
	            LiLogger.logInfo(TAG, e.getMessage());
	        } catch (NoSuchAlgorithmException e) { 
	        	LiLogger.logInfo(TAG, e.getMessage());
	        } 
		return hashStr;
	}
	private static void clear(){
		LiLogger.logDebug(TAG, "Clearing facebook request");
		isRedo = false;
		isRunningRequest = false;
	}
	public void setFacebookCallback(Object facebookResponse){
		// From here on, the start methods' error paths report to this object. It implements both
		// listener interfaces, so those errors pass through onFBError below.
		kFBcallBack = this;
		// Only one listener is stored per call, and one kept from an earlier call stays; onFBError
		// prefers the friends listener when both are set.
		if(facebookResponse instanceof LiFacebookResponseLogin){
			loginResponseCallback = ((LiFacebookResponseLogin)facebookResponse);
		}
		else if(facebookResponse instanceof LiFacebookResponseGetFriends){
			getFriendsResonseCallback = ((LiFacebookResponseGetFriends)facebookResponse);
		}
	}

	/**
	 * send Login/GetFriends request to Facebook with Activity
	 * @param  activity 
	 */
	public void startFacebookRequest(Activity activity){
		// A second start while one is in flight is reported through sendError. It does not replace
		// or clear the running request.
		if(isRunningRequest){
			LiLogger.logError(TAG, "Alreay running Facebook request");
			sendError("Alreay running Facebook request");
			return;
		}
		else if(activity == null){
			LiLogger.logError(TAG, "Activity is null");
			sendError("Activity is null");
			return;
		}
		
		// Set before delegating; it is released only when clear() runs from a result or error
		// handler.
		isRunningRequest = true;
		startFacebookRequest(activity, null);
	}
	/**
	 * send Login/GetFriends request to Facebook with Fragment
	 * @param  fragment 
	 */
	public void startFacebookRequest(Fragment fragment){
		if(isRunningRequest){
			LiLogger.logError(TAG, "Alreay running Facebook request");
			sendError("Alreay running Facebook request");
			return;
		}
		else if(fragment == null){
			LiLogger.logError(TAG, "Fragment is null");
			sendError("Fragment is null");
			return;
		}
		
		isRunningRequest = true;
		startFacebookRequest(null, fragment);
	}
	/**
	 * Reports straight to the caller's callback, not through onFBError, so a refused start leaves
	 * the shared guard and the running request's activity and fragment as they are.
	 */
	private void sendError(String errorTxt){
		if(getFriendsResonseCallback != null){
			getFriendsResonseCallback.onFBError(new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR , errorTxt));
		}
		else if(loginResponseCallback != null){
			loginResponseCallback.onFBError(new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR , errorTxt));
		}
	}
	
	/**
	 * send Login/GetFriends request to Facebook with Activity + Fragment 
	 * @param  activity 
	 */
	public void startFacebookRequest(Activity activity, Fragment fragment){
	
		// The key hash is only written to the log here.
		generateKeyHash();
		loginFragment = fragment;
		loginActivity  =activity;
		// The fragment's activity is preferred when the fragment is attached.
		requestActivity = (loginFragment != null && loginFragment.getActivity() != null) ? loginFragment.getActivity() : activity;
		if(ZenlaNoManager.fbManager != null && LiConfigInner.isFacebookEnabled()){
			// Reachable only when this overload is called directly, since the one-argument
			// overloads reject null.
			if(activity == null && fragment == null) {
				if(kFBcallBack != null){
					if(kFBcallBack instanceof LiFacebookResponseLogin){
						((LiFacebookResponseLogin)kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR , " Must supply Activity Or Fragment "));
					}
					else if(kFBcallBack instanceof LiFacebookResponseGetFriends){
						((LiFacebookResponseGetFriends)kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR , " Must supply Activity Or Fragment "));
					}
				}
				return;
			}
			// Like the other early exits here, this reports through kFBcallBack; when that is this
			// object, onFBError clears the running-request guard.
			if(!isOnline()){
				LiErrorHandler error = null;
				if(kFBcallBack != null ){
					error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
					if(kFBcallBack instanceof LiFacebookResponseLogin){
						((LiFacebookResponseLogin)kFBcallBack).onFBError(error);
					}
					else if(kFBcallBack instanceof LiFacebookResponseGetFriends){
						((LiFacebookResponseGetFriends)kFBcallBack).onFBError(error);
					}
				}
				return;
			}
			
			
			switch (Action) {
			case LOGIN_WITH_FB:
				handleLogin(activity, fragment);
				break;
			case GET_FACEBOOK_FRIENDS:
				// Friends fetching reuses the active session, or builds one through getSession,
				// and checks only that a token is present, not its expiry. fragment.getActivity()
				// is used when no activity was given.
				Session s = getSession(activity != null ? activity : fragment.getActivity());
				if(s.getAccessToken() != null && s.getAccessToken().length() > 0)
				  makeRequest(s.getAccessToken());
				else
				{
					LiErrorHandler error = null;

					if(kFBcallBack != null && kFBcallBack instanceof LiFacebookResponseGetFriends){
						error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "No facebook access Token, Please Login first");
							((LiFacebookResponseGetFriends)kFBcallBack).onFBError(error);
						}
					}
				break;
			default:
				break;
			}
		}
		else{
			LiLogger.logInfo(TAG, "To Use Facebook, Please enable Facebook in LiConfigInner.EnableFacebook and add Facebook library");
			LiErrorHandler error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.CONFIGURATION_ERROR, "To Use Facebook, Please enable Facebook in LiConfigInner.EnableFacebook and add Facebook library");
			if(kFBcallBack != null){
				if(kFBcallBack instanceof LiFacebookResponseLogin){
					((LiFacebookResponseLogin)kFBcallBack).onFBError(error);
				}
				else if(kFBcallBack instanceof LiFacebookResponseGetFriends){
					((LiFacebookResponseGetFriends)kFBcallBack).onFBError(error);
				}
			}
		}
	}


	/**
	 * Returns the active session, creating one only when none exists.
	 */
	private Session getSession(Activity actv){
		
		Session session = Session.getActiveSession();
		if(session == null){
			// A key that still starts with the literal <FB_APPLICATION_KEY> opens the SDK's active
			// session at once, with the login UI allowed. Otherwise a session is built with the
			// configured id and made active without being opened.
			if(LiConfigInner.getFbApplicationKey().startsWith("<FB_APPLICATION_KEY>"))
				session = Session.openActiveSession(actv, true, this);
			else
			{
				session = new Session.Builder(actv)
				.setApplicationId(LiConfigInner.getFbApplicationKey())
				.build();
				Session.setActiveSession(session);
			}
		}
		return session;
	}

	private void handleLogin(Activity activity, Fragment fragment){
		if(LiConfigInner.isFacebookEnabled()){
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
			Session session  = Session.getActiveSession();
			// Any active session is closed and its cached token cleared, so a login always starts
			// from a new session rather than a stored token.
			if (session!=null)
				session.closeAndClearTokenInformation();

			if(LiConfigInner.getFbApplicationKey().startsWith("<FB_APPLICATION_KEY>"))
				session = new Session(mContext);
			else {
				session = new Session.Builder(mContext).setApplicationId(LiConfigInner.getFbApplicationKey()).build();
			}
			// Made active so the retry path and getSession find it.
			Session.setActiveSession(session);

			// The activity wins when both are given.
			if (activity != null) {
				handleActivityLogin(activity, session);
			}
			else {
				handleFragmentLogin(fragment, session);
			}
		}
		else{
			LiLogger.logInfo(TAG, "To Use Facebook, Please enable Facebook in LiConfigInner.EnableFacebook");
		}
	}

	private void handleFragmentLogin(Fragment fragment,Session session){
		loginFragment = fragment;
		// A freshly built session is neither opened nor closed, so the path from handleLogin
		// always takes this branch. A non-empty permission list asks for publish rights; an empty
		// one opens for read only.
		if(!session.isOpened() && !session.isClosed()){
			if(!LiFBmanager.getInstance().getPermissions().isEmpty())
				session.openForPublish(new Session.OpenRequest(fragment).setCallback(this).setPermissions(LiFBmanager.getInstance().getPermissions()));
			else 
				session.openForRead(new Session.OpenRequest(fragment).setCallback(this));
		}
		else {
			// An already opened or closed session is re-opened as the active session through the
			// fragment, with the login UI allowed.
			Session.openActiveSession(mContext, fragment, true, this);
		}
	}

	private void handleActivityLogin(Activity activity,Session session){
		loginActivity = activity;
		if(!session.isOpened() && !session.isClosed()){
			if(!LiFBmanager.getInstance().getPermissions().isEmpty())
				session.openForPublish(new Session.OpenRequest(activity).setCallback(this).setPermissions(LiFBmanager.getInstance().getPermissions()));
			else
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		}
		else if(!session.isOpened() && session.getState() != SessionState.CREATED_TOKEN_LOADED){ 
			Session.openActiveSession(activity, true, this);
		}
		else {
			makeRequest(session.getAccessToken());
		}
	}

	
	/**
	 * Sends the token to the server as FacebookAccessToken. A parameter error goes to onFBError,
	 * which clears isRunningRequest and tells the caller.
	 */
	protected void makeRequest(String fbAccessToken){
		LiLogger.logDebug(TAG, "Received Token, Running Request");
		{
			try {
				// LiErrorHandler is thrown as an exception by the inherited parameter and start
				// calls.
				addParametersArrayValue("FacebookAccessToken", fbAccessToken);
				startASync();
			} catch (LiErrorHandler e) {
				e.printStackTrace();
				onFBError(e);
			}
		}
	}

	/**
	 * A login failure retries once, unless the exception message equals the user-cancel text
	 * tested below, ignoring case; a repeated failure or a cancel is reported as FACEBOOK_FAILED.
	 * CLOSED reports only when an exception came with it. On an opened session the token is sent
	 * if present and unexpired, or without checks during a retry so the retry cannot loop;
	 * otherwise one retry starts.
	 */
	@Override
	public void call(Session session, SessionState status,Exception exception) {
		LiLogger.logInfo(TAG, "Fb StatusCallback " + status.toString());
		switch (status) {
		case CLOSED_LOGIN_FAILED:
			LiLogger.logInfo(TAG,exception.getMessage());
			if(!isRedo && !exception.getMessage().equalsIgnoreCase("User canceled log in.")){
				LiLogger.logInfo(TAG + " Fb StatusCallback", " Running Facebook request again");
				doRedoGetAccessToken();
			}
			else{
				if (exception != null) {
					if(kFBcallBack != null ){
						
						LiLogger.logError(TAG+" fb exception", exception.getMessage());
						LiErrorHandler error = null;
						if(kFBcallBack instanceof LiFacebookResponseLogin){
							error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.FACEBOOK_FAILED, exception.getMessage() , exception);
							((LiFacebookResponseLogin)kFBcallBack).onFBError(error);
						}
						else if(kFBcallBack instanceof LiFacebookResponseGetFriends){
							error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.FACEBOOK_FAILED, exception.getMessage() , exception);
							((LiFacebookResponseGetFriends)kFBcallBack).onFBError(error);
						}
					}

				}
			}
			break;
		case CLOSED:
			if (exception != null) {
				if(kFBcallBack != null ){
					LiLogger.logError(TAG+" fb exception", exception.getMessage());
					LiErrorHandler error = null;
					if(kFBcallBack instanceof LiFacebookResponseLogin){
						error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.FACEBOOK_FAILED, exception.getMessage() , exception);
						((LiFacebookResponseLogin)kFBcallBack).onFBError(error);
					}
					else if(kFBcallBack instanceof LiFacebookResponseGetFriends){
						error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.FACEBOOK_FAILED, exception.getMessage() , exception);
						((LiFacebookResponseGetFriends)kFBcallBack).onFBError(error);
					}
				}
			}
			break;
		case OPENED:
		case OPENED_TOKEN_UPDATED:
			final String fbToken = session.getAccessToken();

			// For example, with isRedo false, a token expiring at noon and checked at 11:59 is
			// sent. At 12:01 it starts a retry, and on that retry's OPENED callback it is sent
			// even though expired.
			if((fbToken != null && fbToken.length() > 0 && isSessionTokenValid(session)) || isRedo){
				makeRequest(fbToken);
			}
			else{
				LiLogger.logInfo(TAG + " Fb StatusCallback", " Running Facebook request again");
				doRedoGetAccessToken();
			}

			break;
		default:
			break;
		}
	}
	
	/**
	 * True only while now is strictly before the expiration date, and a missing date counts as
	 * invalid. For expiry 10:00, now 09:59 gives true and now 10:00 gives false.
	 */
	private boolean isSessionTokenValid(Session session){
		
		if(session.getExpirationDate() != null){
			Date expiredTime = session.getExpirationDate();
			Date currentDate = new Date();
			return currentDate.before(expiredTime);
		}
		else
			return false;
	}
	
	
	/**
	 * The listener and UI activity are captured before the fields and static flags are cleared, so
	 * a new request may start at once while this result is still delivered. With no UI activity
	 * the listener runs on the current thread.
	 */
	@Override
	public void onGetFriendsResponse(final LiObjResponse requestResponse, final List<LiObjFacebookFriends> friendsList) {

		final LiFacebookResponseGetFriends getFriendsResonseCallbackInstance = getFriendsResonseCallback;
		final Activity uiActivity = (loginFragment != null && loginFragment.getActivity() != null) ? loginFragment.getActivity() : loginActivity;
		loginActivity = null;
		loginFragment = null;

		clear();
		if(getFriendsResonseCallbackInstance != null && uiActivity != null){
			uiActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getFriendsResonseCallbackInstance.onGetFriendsResponse(requestResponse, friendsList);
				}
			});	
		}
		else if(getFriendsResonseCallbackInstance != null){
			getFriendsResonseCallbackInstance.onGetFriendsResponse(requestResponse, friendsList);
		}
	}

	/**
	 * Same hand-off as onGetFriendsResponse, for the login listener.
	 */
	@Override
	public void onFBLoginResponse(final User currentUser) {
		final LiFacebookResponseLogin loginResponseCallbackInstance = loginResponseCallback;
		final Activity uiActivity = (loginFragment != null && loginFragment.getActivity() != null) ? loginFragment.getActivity() : loginActivity;
		loginActivity = null;
		loginFragment = null;
		clear();
		if(loginResponseCallbackInstance != null && uiActivity != null){
			uiActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginResponseCallbackInstance.onFBLoginResponse(currentUser);
				}
			});	
		}
		else if(loginResponseCallbackInstance != null){
			loginResponseCallbackInstance.onFBLoginResponse(currentUser);
		}
	}

	@Override
	public void onFBError(final LiErrorHandler error) {

		LiLogger.logWarning(TAG, "Inside onFBError.........");
		// An expired-token error with no retry yet starts one instead of reporting. The guard and
		// host fields stay set so the retry can use them.
		if(error.errorType == RenbedorResponse.RESPONSE_FACEBOOK_TOKEN_EXPIRED && !isRedo){
		    doRedoGetAccessToken();
		}
		else if(getFriendsResonseCallback != null){

			final LiFacebookResponseGetFriends getFriendsResonseCallbackInstance = getFriendsResonseCallback;
			final Activity uiActivity = (loginFragment != null && loginFragment.getActivity() != null) ? loginFragment.getActivity() : loginActivity;
			loginActivity = null;
			loginFragment = null;
			clear();
			if(uiActivity != null){
				uiActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getFriendsResonseCallbackInstance.onFBError(error);
					}
				});
			}
			else{
				getFriendsResonseCallbackInstance.onFBError(error);
			}
		}
		else if(loginResponseCallback != null){
			final LiFacebookResponseLogin loginResponseCallbackInstance = loginResponseCallback;
			final Activity uiActivity = (loginFragment != null && loginFragment.getActivity() != null) ? loginFragment.getActivity() : loginActivity;
			loginActivity = null;
			loginFragment = null;

			clear();
			if(uiActivity != null){
				uiActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loginResponseCallbackInstance.onFBError(error);
					}
				});
			}
			else{
				loginResponseCallbackInstance.onFBError(error);
			}
		}
	}

	/**
	 * Acts only on the first call per request: it sets isRedo, calls the inherited init(), then
	 * re-opens the active session through the held activity, else the fragment, with this as
	 * callback. With no active session it builds one through getSession and opens it for read.
	 */
	private  void doRedoGetAccessToken(){

		LiLogger.logError(TAG + "doRedoGetAccessToken", "entered. " +
				" is redoing process?  " +
				String.valueOf(!isRedo));
		if (!isRedo) {
			isRedo = true;
			init();
			try {
				if (Session.getActiveSession() != null) {
					if(loginActivity != null)
						Session.openActiveSession(loginActivity, true, this);
					else if(loginFragment !=null)
						Session.openActiveSession(mContext, loginFragment, true, this);
				} else {
					Session session = getSession(loginActivity != null ?loginActivity : loginFragment.getActivity());
					session.openForRead(new Session.OpenRequest(loginActivity != null ?loginActivity : loginFragment.getActivity()).setCallback(this));
				}
			} catch (NullPointerException ex) {
				if (kFBcallBack instanceof LiFacebookResponseLogin) {
					((LiFacebookResponseLogin) kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.FACEBOOK_FAILED, ex.getMessage() , ex));
				} else if (kFBcallBack instanceof LiFacebookResponseGetFriends) {
					((LiFacebookResponseGetFriends) kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.FACEBOOK_FAILED, ex.getMessage() , ex));
				}
			}
		}

	}

    /**
     * Skips the running-request guard, the configuration and connectivity checks and the session,
     * and sends the given token as it is.
     */
    public void startFacebookRequestWithToken(String fbToken) {
        this.makeRequest(fbToken);
    }

}
