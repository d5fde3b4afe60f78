/*
 * Builds the endpoint URL for a request from its class name and action. The class name picks a web
 * service, development mode and the sandbox flag pick the host, and a configured server URL
 * replaces that host when set. The action then adds the method path. Five write actions also set
 * the request's WriteAction flag, and the finished URL is logged before being returned.
 */
package renbedor.ZenlaNo.communication;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.Push.LiObjPushMessage;

class LiUrlBuilder extends LiRequestConst {
	/**
	 * Computed once when the class loads, so a schema version changed later is not seen; a schema
	 * version of 3 gives "V3".
	 */
	protected static String serverVersion = "V" + LiConfigInner.getSchemaVersion();

	protected static String buildURL(LiObjRequestInner request) {
		String kClassName = request.kClassName;
		RequestAction action = request.Action;

		String environment = "test";
		String classStr = "Object";

		// SERVER URL (case of user = users WS)
		if (kClassName.equals("User")) {
			classStr = "UserWebService.asmx";
		} else if (kClassName.equals("IAP") || kClassName.equals("VirtualGood")
				|| kClassName.equals("IapAction") || kClassName.equals("GET_STORE")) {
			classStr = "IapWebService.asmx";
		} else if (kClassName.equals("ProfileData") || kClassName.equals("ProfileSettings")
				|| kClassName.equals("Promotion")) {
			classStr = "PromotionWebService.asmx";
		} else if (kClassName.equals("aws")) {
			classStr = "FilesWebService.asmx";
		} else if (kClassName.equals("AnAction")) {
			classStr = "AnalyticsWebService.asmx";
		} else if (kClassName.equals(LiObjPushMessage.kClassName)) {
			classStr = "PushWebService.asmx";
		} else
			classStr = "ObjectWebService.asmx";

		// FULL URL (staging or production, sandbox or live)
		if (isDevelopmentMode) {
			if (LiConfigInner.isSandbox()) {
				environment = "https://stagesandbox.renbedor.com/" + serverVersion + "/";
			} else
				environment = "https://stagelive.renbedor.com/" + serverVersion + "/";
		} else
		{
			if (LiConfigInner.isSandbox()) {
				environment = "https://sandbox.renbedor.com/" + serverVersion + "/";
			} else
				environment = "https://live.renbedor.com/" + serverVersion + "/";
		}
		// A configured server URL (e.g. http://127.0.0.1:PORT) replaces the hosts above.
		String serverUrl = LiConfigInner.getServerUrl();
		if (serverUrl != null && serverUrl.length() > 0) {
			environment = (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + serverVersion + "/";
		}

		String url = null;
		switch (action) {
		case RETURN_TO_ONTLINE:
			url = environment + classStr + "/UpdateDatabase";
			break;
		case ADD_ACTION:
		case DELETE_ACTION:
		case UPDATE_ACTION:
		case UPLOAD_FILE:
		case UPDATE_ACTION_BUNDLE_VERSION:
			// Only these five actions are flagged as writes; RETURN_TO_ONTLINE and UPDATE_POSITION
			// post to the same UpdateDatabase path without setting the flag.
			request.WriteAction = true;
			url = environment + classStr + "/UpdateDatabase";
			break;

		case GET_ARRAY:
		case GET_ACTION:
		case GET_ARRAY_IN_RADIUS:
			url = environment + classStr + "/GetData";
			break;
		case INIT_RENBEDOR:
			url = environment + classStr + "/InitRenbedor";
			break;
		case UPDATE_POSITION:
			url = environment + classStr + "/UpdateDatabase";
			break;
		case REGISTER_USER:
			url = environment + classStr + "/RegisterUser";
			break;
		case REGISTER_DEVICE:
			url = environment + classStr + "/RegisterDevice";
			break;
		case UPDATE_DEVICE:
			url = environment + classStr + "/UpdateDevice";
			break;
		case UPDATE_USER_PASSWORD:
			url = environment + classStr + "/ChangeUserPassword";
			break;
		case UPDATE_USER_USERNAME:
			url = environment + classStr + "/ChangeUserName";
			break;
		case LOGIN_USER:
			url = environment + classStr + "/LoginUser";
			break;
		case LOGOUT_USER:
			url = environment + classStr + "/LogoutUser";
			break;
		case FORGOT_PASSWORD:
			url = environment + classStr + "/ForgotPassword";
			break;
		case LOGIN_WITH_FB:
			url = environment + classStr + "/LoginUserFacebook";
			break;
		case GET_FACEBOOK_FRIENDS:
			url = environment + classStr + "/FindFriendsFacebook";
			break;
		case GET_DELETED_LIST:
			url = environment + classStr + "/GetDeletedList";
			break;
		case GET_PROFILE_SETTING:
			url = environment + classStr + "/GetProfileSettings";
			break;
		case GET_PROFILE_DATA:
			url = environment + classStr + "/GetProfileData";
			break;
		case UPDATE_PROFILE_DATA:
			url = environment + classStr + "/UpdateProfileData";
			break;
		case DO_IAP_ACTION:
			url = environment + classStr + "/DoIapAction";
			break;
		// Action paths are appended to whatever service the class name selected, so this action
		// gives IapWebService.asmx only when the class name is one of the IAP names.
		case GET_STORE:
			url = environment + classStr + "/GetStore";
			break;
		case GET_PROMOTION:
			url = environment + classStr + "/GetPromotion";
			break;
		case GET_INVENTORY:
			url = environment + classStr + "/GetInventory";
			break;
		case GET_THIRD_PARTY_ACTION:
			url = environment + classStr + "/GetTPAction";
			break;
		case UPDATE_VIRTUAL_GOOD_DATA:
			url = environment + classStr + "/SaveForCurrentUser";
			break;
		case GET_AMAZON_CREDENTIAL:
			url = environment + classStr + "/GetAmazonCredentials";
			break;
		case SEND_PUSH:
			url = environment + classStr + "/SendMessage";
			break;
		case SEND_ANALYTICS:
			url = environment + classStr + "/UpdateAnalytics";
			break;
		case GET_SERVER_TIME:
			url = environment + classStr + "/GetServerTime";
			break;
		// Any action not listed leaves url null, which is logged and returned as null, so callers
		// must handle a null URL.
		default:
			break;
		}
		
		LiLogger.logDebug("URL:", url);
		return url;

	}
}
