/*
 * Starts the SDK and keeps its shared startup state. getZenlaNo builds the single static manager
 * after reading the asset config file. initializeZenlaNo stores the contexts and the application
 * key, updates the stored version and schema markers in shared preferences, and then calls
 * startInit. startInit runs an AsyncTask that performs config checks, opens the database and gets
 * a device UDID, registering it with the server when online. Every branch of createUDIDAndRegister
 * ends in doWhenFinished, which posts message 1 or 2 to a static Handler that fires the init
 * callback and restarts the session.
 */
package renbedor.ZenlaNo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import renbedor.ZenlaNo.Udid.OpenUDID_manager;
import renbedor.ZenlaNo.communication.LiCallback;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.ZenlaNo.promotion.sessions.LiSessionManager;
import renbedor.ZenlaNo.promotion.sessions.ProfileData;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.facebook.LiFBmanager;

import com.renbedor.RenbedorManager.LiCallbackQuery;
import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.ThirdParty.ThirdPartyManager;
import com.renbedor.User.User;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The one instance lives in the static manager field; doWhenFinished is the IFinishedTherad hook
 * run once a device UDID is in place.
 */
final class ZenlaNo extends ZenlaNoManager implements IFinishedTherad {

	private final static String TAG = "ZenlaNo: ";

	/**
	 * Runs the startup sequence in doInBackground; the pre and post hooks are empty, so completion
	 * is reported through doWhenFinished and the handler, not through onPostExecute.
	 */
	private static class HttpReqAsync extends AsyncTask<Object, Integer, String> {
		/**
		 * Executes a new task instance, not this one, passing an empty string that doInBackground
		 * never reads.
		 */
		public void httpReqAsync() {
			HttpReqAsync async = new HttpReqAsync();
			async.execute("");
		}

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... arg0) {

			// check that device is online
			ZenlaNo.isOnline();

			// A config failure goes to the init callback but does not stop the sequence: the
			// session id, database and registration steps below still run.
			try {
				manager.loaderAndConfig();
			} catch (LiErrorHandler errorResponse) {
				if (LiInitCallBack != null) {
					LiInitCallBack.onFailure(errorResponse);
				}
			}

			// A fresh random session id is made on every startup and written to the user-profile
			// prefs file, replacing the previous one.
			mSessionUdid = UUID.randomUUID().toString();
			getSharedPrefrences().putStringValueToSharedPref(
					LiRequestConst.getSpSessionUdid(), mSessionUdid, LiRequestConst.getUserProfilePrefs());

			// When Facebook is disabled, fbManager is cleared to null, so later code must check it
			// before use.
			if (LiConfigInner.isFacebookEnabled()) {
				fbManager = LiFBmanager.getInstance();
			} else {
				fbManager = null;
				LiLogger.logInfo(
						TAG,
						"To Use Facebook, Please enable Facebook in LiConfig.EnableFacebook and add Facebook library");
			}

			// CreateDB must run before the two open calls because they read the data source it
			// sets; dbInitialized is raised only after both opens return.
			LiLogger.logDebug(TAG, "Initialize DB");
			manager.CreateDB();
			manager.openDBWritable();
			manager.openDBreadable();
			dbInitialized = true;

			// sync first available udid
			try {
				// Registration errors are printed and swallowed, so push registration below still
				// runs.
				createUDIDAndRegister();
			} catch (LiErrorHandler error) {
				error.printStackTrace();
			}

			registerForPush();

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Set in initializeZenlaNo to the inverse of the stored not-first-registration flag, so it
	 * stays true until that flag is stored as true.
	 */
	static boolean FirstRegister = true;

	/**
	 * Compared with the stored schema version in initializeZenlaNo; a different value marks
	 * didInnerSchemaChanged on the next start.
	 */
	public static final String INNER_VERSION = "3.2.1";
	/**
	 * When true, initializeZenlaNo shows no sandbox toast even in sandbox mode.
	 */
	public static boolean disableSandboxPopUp = false;

	private static Thread tLoadProfile;

	/**
	 * Built by getZenlaNo; onDestroy sets it back to null, so the next getZenlaNo call reloads the
	 * config and builds a new instance.
	 */
	public static ZenlaNo manager = null;
	
	/**
	 * Returns false and stores nothing until getZenlaNo has built the manager.
	 */
	public static boolean setCurrentUser(User currentUser) {
		if(manager == null) return false;
		
		ZenlaNoManager.currentUser = currentUser;
		return true;
	}

	/**
	 * Raised by refreshGameVersionsCodes when the stored version differs, and cleared in
	 * notifyInitComplete the first time it triggers a server update.
	 */
	private static boolean kShouldUpdateGameVersion = false;

	/**
	 * Filled only when the config asset is found; otherwise it keeps its earlier value, null
	 * before any successful load.
	 */
	protected static Map<String, String> configurationMap;

	/**
	 * Sets no state in either branch; the class keeps its data in static fields.
	 */
	public ZenlaNo() {
		if (mContext == null) {
			return;
		}
	}

	public static Context getContext() {
		return ZenlaNoManager.mContext;
	}

	/**
	 * A config load failure only logs a warning; isIAPenabled is read afterwards, so it reflects
	 * whatever LiConfigInner holds after the attempt.
	 */
	protected static ZenlaNo getZenlaNo() {
		if (manager == null) {
			try {
				loadConfigFromXML();
			} catch (LiErrorHandler e) {
				Log.w("ZenlaNo: INITIALIZE",
						"Configuration file NOT FOUND or TAMPERED!!");
			}
			isIAPenabled = LiConfigInner.isIAPEnabled();
			manager = new ZenlaNo();

			LiLogger.log("INITIALIZE",
					"************************         Created ZenlaNo        ************************");
			LiLogger.log("Versions", "Framework version = " + String.valueOf(LiFrameworkConstants.FRAMEWORK_SERIES));
			LiLogger.log("Versions", "SDK version   = " + LiConfigInner.getSDKVersion());
			LiLogger.log("Versions", "Inner Scheme Version = " + ZenlaNo.INNER_VERSION);
			LiLogger.log(
					"Server",
					"Working on "
							+ (LiConfigInner.isSandbox() ? "Development"
									: "Production") + " Server");

			readDevelopmentMode();
		}

		return manager;
	}

	private static void loadConfigFromXML() throws LiErrorHandler {
		loadConfigFromXML(getContext());
	}

	/**
	 * Parses the config asset through LiUnityXMLParser into configurationMap and returns whether
	 * it was found. A missing file only logs a warning and returns false; parser and I/O errors
	 * are rethrown as LiErrorHandler codes.
	 */
	public static boolean loadConfigFromXML(Context mContext)
			throws LiErrorHandler {
		try {

			LiLogger.log("ZenlaNo: INITIALIZE", "LOADING CONFIGURATION FILE");

			String[] xmlFiles = mContext.getAssets().list("");
			// isUnity is reset on each load and set only when RenbedorConfig.xml is among the
			// asset root entries, matched without regard to case; it is opened by the name found.
			LiConfigInner.isUnity = false;
			String configFile = null;
			for (String file : xmlFiles) {
				if (file.equalsIgnoreCase("RenbedorConfig.xml")) {
					LiConfigInner.isUnity = true;
					configFile = file;
					break;
				}
			}
			
			if (!LiConfigInner.isUnity)
				Log.w("ZenlaNo: INITIALIZE", "XML Configuration file not found!!");

			if (LiConfigInner.isUnity) {
				InputStream xml_is = mContext.getAssets().open(configFile);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(xml_is);
				configurationMap = LiUnityXMLParser.parsePlist(dom);
			}
		} catch (Resources.NotFoundException ex) {
			LiLogger.logDebug("ZenlaNo: INITIALIZE",
					"Configuration file not found");
			throw new LiErrorHandler(
					LiErrorHandler.RenbedorResponse.RENBEDOR_CONFIG_NOT_FOUND);
		} catch (ParserConfigurationException e) {
			LiLogger.logError("ZenlaNo: INITIALIZE",
					"Configuration file not found");
			throw new LiErrorHandler(
					LiErrorHandler.RenbedorResponse.RENBEDOR_CONFIG_NOT_FOUND);
		} catch (SAXException e) {
			LiLogger.logError("ZenlaNo: INITIALIZE",
					"Fail to parse configuration file");
			throw new LiErrorHandler(
					LiErrorHandler.RenbedorResponse.ERROR_PARSING_RENBEDOR_CONFIG_FILE);
		} catch (IOException e) {
			LiLogger.logError("ZenlaNo: INITIALIZE",
					"Configuration file not found");
			throw new LiErrorHandler(
					LiErrorHandler.RenbedorResponse.ERROR_PARSING_RENBEDOR_CONFIG_FILE);
		}

		// The debug flag is read after parsing, so it can come from the file just loaded.
		RENBEDOR_DEBUG = LiConfigInner.isRenbedorDebugEnabled();

		return LiConfigInner.isUnity;
	}

	/**
	 * Order matters: mContext must be set before getZenlaNo, because loadConfigFromXML reads
	 * getContext(), and mActivityContext before refreshGameVersionsCodes reads its package
	 * manager.
	 */
	protected static void initializeZenlaNo(Context context, String applicationKey, LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler {

		mContext = context.getApplicationContext();
		mActivityContext = context;
		manager = getZenlaNo();

		if (LiConfigInner.isSandbox() && !disableSandboxPopUp) {
			Toast.makeText(
					context,
					"Working in Sandbox Mode. \nRemember, Change LiConfig settings before uploading to Play Store",
					Toast.LENGTH_LONG).show();
		}

		RENBEDOR_APPLICATION_KEY = applicationKey;
		refreshGameVersionsCodes();
		mLiCallbackIAPInitialize = liCallbackIAPInitialize;

		// A failed signature check is only logged; initialisation continues.
		if (!getSharedPrefrences().verifySignSharedPref(
				LiRequestConst.getPrefsName())) {
			LiLogger.logWarning("ZenlaNo:  initializeZenlaNo", " files tempared, User data cleared");
		}

		String innerVersion = getSharedPrefrences()
				.getStringValueFromSharedPref(
						LiRequestConst.getSpInnerSchemaVersion());
		// A missing or different stored version, such as none on a first install, stores
		// INNER_VERSION and sets didInnerSchemaChanged; the comparison ignores case.
		if (innerVersion == null || innerVersion.equalsIgnoreCase(INNER_VERSION) == false) {
			getSharedPrefrences().putStringValueToSharedPref(
					LiRequestConst.getSpInnerSchemaVersion(), INNER_VERSION);
			didInnerSchemaChanged = true;
		}

		FirstRegister = !getSharedPrefrences().getBoolValueFromSharedPref(
				LiRequestConst.getSpIsNotFirstRegistration());
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// StrictMode is turned on only on API level 9 (GINGERBREAD) and above.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			LiUtility.turnOnStrictMode();
			Log.d(TAG, "Strict Mode On");
		} else {
			Log.d(TAG, "Strict Mode Off");
		}

		if (isIAPenabled) {
			LiIAPmanagerInterface.getInstance();
		}

		ThirdPartyManager.initializeAll();

		// Runs last, so the key, the callbacks and the flags set above are in place before the
		// background task reads them.
		startInit();
	}

	/**
	 * Turns versionName into a double by keeping the first dot and removing the rest: "1.2.3"
	 * gives rightSide ".2.3", then "1" + "." + "23" = "1.23", stored as 1.23. A name with no dot
	 * leaves kGameBundleVersionName unchanged.
	 */
	private static void refreshGameVersionsCodes() {

		double storedGame = getSharedPrefrences()
				.getDoubleValueFromSharedPref(LiRequestConst.getSpGameAppVersion());
		try {

			kGameBundleCode = mActivityContext.getPackageManager().getPackageInfo(mActivityContext.getPackageName(), 0).versionCode;
			String versionName = mActivityContext.getPackageManager().getPackageInfo(mActivityContext.getPackageName(), 0).versionName;
			versionName.lastIndexOf(".");
			int firstDot = versionName.indexOf(".");

			if (firstDot != -1) {

				StringBuilder val = new StringBuilder();
				String rightSide = versionName.substring(firstDot,
						versionName.length());
				val.append(versionName.substring(0, firstDot)).append(".")
						.append(rightSide.replace(".", ""));

				kGameBundleVersionName = Double.valueOf(val.toString());
			}
		} catch (PackageManager.NameNotFoundException e) {
			LiLogger.logError("ZenlaNo:  initializeZenlaNo", " failed Retreiving versionCode and versionName");
		}

		// -1 means nothing stored yet. Any other mismatch, such as stored 1.2 against current
		// 1.23, saves the new value and flags a server update.
		if (storedGame == -1 || storedGame != kGameBundleVersionName) {
			kShouldUpdateGameVersion = true;
			getSharedPrefrences().putDoubleValueToSharedPref(LiRequestConst.getSpGameAppVersion(), kGameBundleVersionName);
		}
	}

	/**
	 * Sends the current version to the server on its own thread with a blocking startSync call,
	 * keyed by the current user's id. A failure is only logged or printed, and the flag is not
	 * raised again.
	 */
	private static void updateUserGameVersion() {

		Thread t = new Thread(new Runnable() {

			public void run() {
				LiObjRequest request = new LiObjRequest();
				request.setAction(LiRequestConst.RequestAction.UPDATE_ACTION_BUNDLE_VERSION);
				request.setRecordID(ZenlaNo.getCurrentUser().UserID);
				request.setClassName("User");
				LiJSONObject json = new LiJSONObject();
				try {
					json.put("_id", Renbedor.getCurrentUser().UserID);
					json.put("UserAppVersion", ZenlaNoManager.kGameBundleVersionName);
					request.setParametersArrayValue(json);
					LiRequestConst.LiObjResponse response = request.startSync();

					if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
						LiLogger.logDebug("ZenlaNo: updateUserGameVersion",
								"Updated version ");
					} else {
						LiLogger.logError("ZenlaNo: updateUserGameVersion",
								"Failed updating version " + response.LiRespMsg);
					}

				} catch (LiJSONException e) {
					e.printStackTrace();
				} catch (LiErrorHandler e) {
					e.printStackTrace();
				}
			}
		});
		t.start();

	}


	/**
	 * The version checks only warn. Profile loading and locale detection run on tLoadProfile,
	 * which is not joined here, so they may finish after this method returns.
	 */
	protected void loaderAndConfig() throws LiErrorHandler {
		LiLogger.logDebug(TAG, "LoaderAndConfig: LOADING CONFIGURATION FILE");

		if (LiFrameworkConstants.SDK_MINIMUM_VERSION > LiConfigInner.getSDKVersion()) {
			LiLogger.logWarning("ZenlaNo: Warning",
					"SDK Version is not updated");
		}

		if (LiConfigInner.getFrameworkVersion() > LiFrameworkConstants.FRAMEWORK_SERIES) {
			LiLogger.logWarning("ZenlaNo: Warning", "Framework is not updated");
		}

		if (RENBEDOR_DEBUG) {
			LiLogger.logDebug(TAG, " Renbedor Debug : ON ");
		} else {
			LiLogger.logDebug(TAG, " Renbedor Debug : OFF ");
		}

		Runnable runnable = new Runnable() {

			public void run() {
				ProfileData.getInstance();
				loadUserProfileLocaly();
				LoadLocalizedAndIsTablet();

			}
		};
		tLoadProfile = new Thread(runnable);
		tLoadProfile.start();

		// Location Service start
		if (LiConfigInner.isLocationServiceEnabled()) {
			LiLogger.logInfo("ZenlaNo: INITIALIZE",
					"************************      STARTING LOCATION      ************************");
			try {
				new LiGeoManager(null);
			} catch (LiErrorHandler error) {
				// Only a missing location permission is tolerated; any other geo error propagates
				// to doInBackground, which passes it to the init callback.
				if (error.getErrorType() == LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION) {
					LiLogger.logWarning("ZenlaNo: GeoManager",
							"Geo Manager Not Started");
				} else {
					throw error;
				}
			}
		} else {
			LiLogger.logInfo("ZenlaNo: INITIALIZE",
					"Location Services not started");
		}

		// Service start
		LiLogger.logInfo("ZenlaNo:  INITIALIZE",
				"************************      STARTING SERVICE      ************************");

		// Internet access is only ever switched on here, never back off.
		if (getRenbedorContext().checkCallingOrSelfPermission(
				android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
			setAllowInternetConnection(true);
		}
	}

	/**
	 * Returns an empty string, not null, when there is no current user.
	 */
	protected String getRenbedorUserID() {
		if (currentUser != null) {
			return currentUser.getUserID();
		}
		return "";
	}

	protected void setRenbedorUserID(String renbedorUserID) {
		currentUser.UserID = renbedorUserID;
	}

	/**
	 * The name is stored before the context check, so it is kept even before initialisation; the
	 * check only logs a warning.
	 */
	protected void setRenbedorUserName(String renbedorUserName) {
		if (currentUser != null)
			currentUser.UserName = renbedorUserName;

		if (getRenbedorContext() == null) {
			LiLogger.logWarning("ZenlaNo: Renbedor service wasn't initialized",
					"use: SDKmanager.initialize(this)");
			return;
		}
	}

	public static void startInit() throws LiErrorHandler
	{
		LiLogger.logDebug(TAG, "Start Init");
		HttpReqAsync initializeDBandRegister = new HttpReqAsync();
		initializeDBandRegister.httpReqAsync();
	}

	/**
	 * Message 1 means registered and 2 means not. Both restart the session, but only 2 reports a
	 * failure to the callback. The no-argument constructor binds this handler to the looper of the
	 * thread that first initialises the class.
	 */
	static final Handler handler = new Handler() {
		public void handleMessage(Message msgs) {
			if (msgs.what == 1) {
				LiLogger.log("INITIALIZE",
						"**********************      Init Completed   \t  **********************");
				if (LiInitCallBack != null) {
					LiInitCallBack.onCompleteInitialize();
				}
				LiSessionManager.resetSession();
				LiSessionManager.sessionStart(mContext);
			} else if (msgs.what == 2) {
				LiLogger.log("INITIALIZE",
						"**********************      Init Failed    \t  **********************");
				if (LiInitCallBack != null) {
					LiInitCallBack.onFailure(new LiErrorHandler(
							LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR,
							"Renbedor first init must have internet connnection"));
				}
				LiSessionManager.resetSession();
				LiSessionManager.sessionStart(mContext);
			}
		}
	};

	/**
	 * Handler messages are sent only when an init callback is set; the IAP caching and the
	 * one-time version update run either way.
	 */
	private static void notifyInitComplete() {
		LiLogger.log("INITIALIZE",
				"**********************      Notify Init Complete  \t  **********************");
		if (isRegistered() && LiInitCallBack != null) {
			handler.sendEmptyMessage(1);
		}
		else if (!isRegistered() && LiInitCallBack != null){
			handler.sendEmptyMessage(2);
		}

		if (isIAPenabled) {
			LiFileCacher.cahcePromotion(true);
			LiFileCacher.cahceIAP(true);
		}

		if (kShouldUpdateGameVersion) {
			kShouldUpdateGameVersion = false;
			updateUserGameVersion();
		}
	}

	@Override
	public synchronized void doWhenFinished() {
		if (isIAPenabled) {
			try
			{
				LiIAPmanagerInterface.loadIAPLocaly();
			}
			catch (LiErrorHandler liError){
				LiLogger.logDebug("ZenlaNo:  doWhenFinished", "Failed loading Store localy");
			}
		}

		notifyInitComplete();
	}

	// ================================================================
	// Device UDID
	// ================================================================

	protected static void createUDIDAndRegister() throws LiErrorHandler
	{
		// Three paths each set deviceUID before InitRenbedor, which checks it: a saved udid with
		// the registered flag marks the device registered and loads the saved user; an emulator
		// gets a random UUID; otherwise OpenUDID_manager supplies one asynchronously and the
		// register date is saved.
		String udid = getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpUniqueDeviceId());
		didregister = getSharedPrefrences().getBoolValueFromSharedPref(LiRequestConst.getSpDeviceDidRegistered());
		CheckFirstSessionOfADay();
		if (udid != null && didregister) {
			setRegistered(true);
			String userID = getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpRenbedorUserId());
			LiObjRequest.loadCurrentUser(userID);
			deviceUID = udid;
			InitRenbedor(udid);
			manager.doWhenFinished();
		} else if (inEmulator) {
			udid = UUID.randomUUID().toString();
			deviceUID = udid;
			getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpUniqueDeviceId(), udid);
			InitRenbedor(udid);
			manager.doWhenFinished();
		} else {
			OpenUDID_manager.sync(mContext, new OpenUDID_manager.RenbedorUdid() {

				public void onReceivedUDID(String udid) {
					deviceUID = udid;

					getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpRegisterDate(),  (new Date()).getTime());
					getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpUniqueDeviceId(), udid);

					InitRenbedor(udid);
					manager.doWhenFinished();
				}
			});
		}

	}

	/**
	 * Registers the device with the server when online.
	 * 
	 * @param udid
	 */
	private synchronized static void InitRenbedor(String udid) {

		// Registration is skipped with a warning when offline. A successful response calls
		// returnToOnline; any other response or an exception is only logged.
		if (isOnline() && deviceUID != null) {
			try {
				LiLogger.logDebug(TAG, "Registrating Device with UDID " + udid);
				LiRequestConst.LiObjResponse response = ZenlaNoManager
						.InitRenbedorRequest();

				if (response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
					LiLogger.logWarning(TAG, "Device couldn't be registered; ");
				}
				else if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
					returnToOnline();
				}
			} catch (LiErrorHandler e) {
				LiLogger.logWarning(TAG, "Device couldn't be registered; "
						+ e.getMessage());
			}
		} else {
			LiLogger.logWarning(TAG, "Can't Register Device, Please retry udid " + deviceUID);
		}
	}

	// ================================================================
	// Application callback's
	// ================================================================
	/**
	 * Renbedor has been paused.
	 */
	protected static void onPause() {
		Log.w(TAG, "Renbedor Paused");
	}

	/**
	 * Renbedor has been stopped.
	 */
	public static void onStop() {
		Log.w(TAG, "Renbedor Stopped");
	}

	/**
	 * Renbedor has been destroyed.
	 */
	protected static void onDestroy() {
		Log.w(TAG, "Renbedor Destroy");
		// Clearing both fields makes onResume start a full initialisation again through LiManager.
		isInitialized = false;
		manager = null;
	}

	/**
	 * Renbedor has been started.
	 */
	protected static void onStart(Context context) {
		Log.w(TAG, "Renbedor Start");
	}

	/**
	 * Renbedor has been resumed.
	 */
	protected static void onResume(Context context) {
		Log.w(TAG, "Renbedor Resumed");
		// Re-initialises with the stored init callback whenever the service flag is false, for
		// example after onDestroy.
		if (!isRenbedorServiceInitialized()) {
			LiManager.initialize(context, LiInitCallBack);
		}
	}

	/**
	 * Renbedor has been back-pressed.
	 */
	public static boolean onBackPressed() {
		// Always returns false, so this class never handles the back press.
		return false;
	}

	// ================================================================
	// Getter's & Setter's
	// ================================================================

	private static void LoadLocalizedAndIsTablet() {
		// Stores only the language code of the current locale, such as "en".
		localized = mContext.getResources().getConfiguration().locale
				.getLanguage();

		setDeviceSize();

		// Store the tablet flag and language in the shared preferences.
		LiJSONObject map = new LiJSONObject();
		try {
			map.put(LiRequestConst.getSpIsTablet(), isTablet);
			map.put(LiRequestConst.getSpLocalizedLang(), localized);
			getSharedPrefrences().putMapValueToSharedPref(map);
		} catch (LiJSONException e) {
			LiLogger.logError("ZenlaNo:  createUDIDAndRegister",
					"Failed puting map the shared prefrences");
		}
	}

	protected void setDeviceUID(String deviceUID) {
		ZenlaNoManager.deviceUID = deviceUID;
	}

	public static boolean isDevelopmentMode() {
		return isDevelopmentMode;
	}

	protected static void setDevelopmentMode(boolean developmentMode) {
		isDevelopmentMode = developmentMode;
	}

	protected static Context getRenbedorContext() {
		return mContext;
	}

	public static boolean isRenbedorServiceInitialized() {
		return isInitialized;
	}

	public static boolean isAllowInternetConnection() {
		return allowInternetConnection;
	}

	protected static void setAllowInternetConnection(
			boolean allowInternetConnection) {
		ZenlaNo.allowInternetConnection = allowInternetConnection;
	}

	public synchronized static boolean isRegistered() {
		return isRegistered;
	}

	protected synchronized static void setRegistered(boolean mIsRegisteredIn) {

		isRegistered = mIsRegisteredIn;

	}

	/**
	 * The same data source object is used for both reading and writing.
	 */
	public void CreateDB() {
		setDatasource(ZenlaNoDBmanager.getZenlaNoDBmanager(mContext));
		setDatasourceWriter(getDatasource());
	}

	public void openDBWritable()
	{
		getDatasourceWriter().openWritable();
	}

	public void openDBreadable()
	{
		getDatasource().openReadable();
	}

	/**
	 * Reads the static boolean DevelopmentMode from LiConfig by reflection. If the class or field
	 * is missing or cannot be read, the error is ignored and the mode is left unchanged. The
	 * server log line is written once the field is found, before its value is read.
	 */
	private static void readDevelopmentMode() {
		try {
			Class<?> c = Class.forName("com.renbedor.RenbedorManager.LiConfig");
			Field field = c.getDeclaredField("DevelopmentMode");
			field.setAccessible(true);
			LiLogger.log("Server", "Working on Renbedor's Developement Server");
			ZenlaNo.setDevelopmentMode(field.getBoolean(null));
		} catch (NoSuchFieldException e) {
		} catch (ClassNotFoundException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Blocking server call that returns the server time in epoch milliseconds, or -1 when the
	 * response carries no time.
	 */
	public static long getServerTime() throws LiErrorHandler 
	{
		LiObjRequest request = new LiObjRequest();
		request.setAction(LiRequestConst.RequestAction.GET_SERVER_TIME);
		request.setGet(LiRequestConst.QueryKind.LIGHT);
		LiRequestConst.LiObjResponse response = request.startSync();

		if (response.LiRespTime != null) {
			response.LiRespTime.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			return response.LiRespTime.getTimeInMillis();
		} else {
			return -1;
		}
	}


	/**
	 * Needs currentUser to be non-null. It fetches the full user by that id; on success it reloads
	 * the stored current user and reports success, and in both outcomes a null result is skipped.
	 */
	protected void reloadCurrentUser(final LiCallback.LiCallbackAction result)
	{

		LiCallbackQuery.LiUserGetByIDCallback getByIdCallback = new LiCallbackQuery.LiUserGetByIDCallback() {

			public void onGetUserFailure(LiErrorHandler error) {
				LiLogger.logInfo("ZenlaNo: ","Failed reloading current user");
				if(result != null){
					result.onFailure(error);
				}
			}

			public void onGetUserComplete(User user) {
				LiObjRequest.loadCurrentUser(user.UserID);
				if(result != null){
					result.onComplete(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL,
							"Local User refreshed",
							LiRequestConst.RequestAction.GET_ACTION,
							ZenlaNo.currentUser.UserID,
							LiManager.LiObject.User);
				}

			}
		};

		User.getByID(currentUser.UserID, LiRequestConst.QueryKind.FULL, getByIdCallback);
	}
}
