package renbedor.kit.IAP.billing.Utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import renbedor.ZenlaNo.LiLogger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (v3) helper. It binds to the Google Play billing service, checks that billing is
 * supported, launches the purchase flow, reads its activity result, queries owned purchases and
 * SKU details, and consumes purchases. Every purchase is verified with LiSecurity against the
 * Google Play public key given to the constructor; an unverified purchase is never reported as a
 * success. Setup, purchase and consume report to their listeners; the asynchronous calls report on
 * the main thread. Only one asynchronous operation runs at a time.
 */
public class LiIabHelper {
	private static final String TAG = LiIabHelper.class.getSimpleName();
	/**
	 * Passed as the API version to every billing service call.
	 */
	private static final int API_VERSION = 3;

	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also used here when the service cannot be bound or yields no interface.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Helper error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	// Keys of the billing service's bundles and intents
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	/**
	 * For example, 45 SKUs are asked for in calls of 20, 20 and 5.
	 */
	private static final int SKU_DETAILS_BATCH = 20;

	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Bound together with setPackage. Android 5.0 and later refuse to bind a service from an
	 * implicit intent.
	 */
	public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(LiIabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(LiIabResult result, LiPurchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(LiPurchase purchase, LiIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(LiIabResult result, LiInventory inv);
	}

	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	/**
	 * Read and written only in the synchronized flagStartAsync and flagEndAsync, since worker
	 * threads end operations.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";

	private Context mContext;
	private final String mSignatureBase64;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Listener calls of the asynchronous operations are posted here, so they run on the main
	 * thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * @param ctx             the context; its application context is kept
	 * @param base64PublicKey the application's Google Play public key (base64 X.509), to verify
	 *                        purchase signatures with
	 */
	public LiIabHelper(Context ctx, String base64PublicKey) {
		// The application context outlives any activity, so the binding does not hold one.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(Boolean enable) {
		mDebugLog = enable != null && enable;
	}

	/**
	 * Binds to the billing service and checks that in-app billing is supported. The listener gets
	 * the result once the service answered (or at once when it cannot be bound).
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// After dispose the connection may still arrive; the listener is then never
				// called.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new LiIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				String packageName = mContext.getPackageName();
				try {
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new LiIabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new LiIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// Set only once billing v3 support is confirmed; every failure above leaves it
				// false.
				mSetupDone = true;
				logDebug("In-app billing version 3 supported for " + packageName);
				listener.onIabSetupFinished(new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}
		};

		Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
		serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Binding failed at once, so the listener is called on the caller's thread before
			// startSetup returns.
			listener.onIabSetupFinished(new LiIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds from the billing service. The helper cannot be used afterwards.
	 */
	public void dispose() {
		logDebug("Disposing.");
		// mDisposed is set before the fields are cleared, and the callbacks check it. A second
		// dispose finds mServiceConn null and unbinds nothing.
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mContext = null;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Starts the Google Play purchase screen for sku. The result comes back to the activity's
	 * onActivityResult, which must hand it to handleActivityResult.
	 *
	 * @throws IllegalStateException when setup is not done or another operation is in progress
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		// Every early exit below ends the async flag before calling the listener. On success the
		// flag stays set until handleActivityResult.
		flagStartAsync("launchPurchaseFlow");
		try {
			logDebug("Constructing buy intent for " + sku);
			// extraData is the developer payload that Google Play returns inside the purchase
			// data.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				LiLogger.logError(TAG, "Unable to buy item, Error response: " + response);
				flagEndAsync();
				listener.onIabPurchaseFinished(new LiIabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored only once a buy intent exists; handleActivityResult matches on these two.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			LiLogger.logError(TAG, "SendIntentException while launching purchase flow for sku " + sku);
			flagEndAsync();
			listener.onIabPurchaseFinished(new LiIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			LiLogger.logError(TAG, "RemoteException while launching purchase flow for sku " + sku);
			flagEndAsync();
			listener.onIabPurchaseFinished(new LiIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Reads the result of the purchase screen. Reports success only for a purchase whose signature
	 * verifies against the Google Play public key.
	 *
	 * @return true if the result belonged to the pending purchase flow, false otherwise
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that is not this flow's, or one with no flow pending, leaves the async flag
		// untouched.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// Ended before the listener runs, so the listener may start the next operation.
		flagEndAsync();

		LiIabResult result;
		LiPurchase purchase = null;
		// Cancel is checked before data, so a cancel with null data still reports a cancel.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new LiIabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new LiIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// A missing RESPONSE_CODE counts as OK.
			int responseCode = getResponseCodeFromIntent(data);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					result = new LiIabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				} else if (!LiSecurity.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
					result = new LiIabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				} else {
					try {
						purchase = new LiPurchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
						result = new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (JSONException e) {
						result = new LiIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new LiIabResult(responseCode, "Problem purchasing item.");
			} else {
				result = new LiIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		logDebug("Purchase result: " + result);
		// Cleared before the call, so a repeated delivery returns false and the listener may
		// launch a new flow.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Queries the owned purchases (only those whose signature verifies) and, if querySkuDetails, the
	 * SKU details of the owned items and of moreSkus. Makes calls to the billing service, so it must
	 * not run on the main thread.
	 */
	public LiInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws LiIabException {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		try {
			LiInventory inv = new LiInventory();
			// Owned purchases come first because querySkuDetails asks for the details of the owned
			// SKUs.
			int r = queryPurchases(inv);
			if (r != BILLING_RESPONSE_RESULT_OK) {
				throw new LiIabException(r, "Error refreshing inventory (querying owned items).", null);
			}
			if (querySkuDetails) {
				r = querySkuDetails(inv, moreSkus);
				if (r != BILLING_RESPONSE_RESULT_OK) {
					throw new LiIabException(r, "Error refreshing inventory (querying prices of items).", null);
				}
			}
			return inv;
		} catch (RemoteException e) {
			throw new LiIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new LiIabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	/**
	 * queryInventory(true, null) on a worker thread; the listener gets the result on the main thread.
	 *
	 * @throws IllegalStateException when setup is not done or another operation is in progress
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				LiIabResult result = new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				LiInventory inv = null;
				try {
					// With null moreSkus, only the owned SKUs get details.
					inv = queryInventory(true, null);
				} catch (LiIabException ex) {
					result = ex.getResult();
				}
				// Ended on the worker before the post, so a new operation may start before this
				// listener runs.
				flagEndAsync();
				final LiIabResult resultF = result;
				// The listener never gets a null inventory; a failure gives an empty one.
				final LiInventory invF = inv != null ? inv : new LiInventory();
				if (!mDisposed && listener != null) {
					mMainHandler.post(new Runnable() {
						public void run() {
							listener.onQueryInventoryFinished(resultF, invF);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Consumes an owned in-app purchase on a worker thread; the listener gets the result on the
	 * main thread.
	 *
	 * @throws IllegalStateException when setup is not done or another operation is in progress
	 */
	public void consumeAsync(final LiPurchase purchase, final OnConsumeFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				LiIabResult result;
				try {
					consume(purchase);
					result = new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} catch (LiIabException ex) {
					result = ex.getResult();
				}
				flagEndAsync();
				final LiIabResult resultF = result;
				if (!mDisposed && listener != null) {
					mMainHandler.post(new Runnable() {
						public void run() {
							listener.onConsumeFinished(purchase, resultF);
						}
					});
				}
			}
		}).start();
	}

	private void consume(LiPurchase purchase) throws LiIabException {
		String token = purchase.getToken();
		// An empty token fails with IABHELPER_MISSING_TOKEN before any service call.
		if (token.length() == 0) {
			throw new LiIabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku(), null);
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new LiIabException(response, "Error consuming sku " + purchase.getSku(), null);
			}
			logDebug("Successfully consumed sku: " + purchase.getSku());
		} catch (RemoteException e) {
			throw new LiIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
		}
	}

	private int queryPurchases(LiInventory inv) throws JSONException, RemoteException {
		String continueToken = null;
		// Owned purchases come in pages; a null or empty continuation token ends the loop.
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("getPurchases() failed: " + response);
				return response;
			}
			if (!ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				LiLogger.logError(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
				return IABHELPER_BAD_RESPONSE;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The two lists are parallel: index i pairs the purchase data with its signature.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if (LiSecurity.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
					// Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
					inv.addPurchase(new LiPurchase(ITEM_TYPE_INAPP, purchaseData, signature));
				} else {
					// A failed signature only drops that purchase; the query still returns OK.
					LiLogger.logWarning(TAG, "Purchase signature verification FAILED, purchase left out: " + purchaseData);
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(LiInventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned SKUs first, then each SKU of moreSkus that is not already listed.
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		// The billing service takes at most SKU_DETAILS_BATCH SKUs per call.
		for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH) {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
					new ArrayList<String>(skuList.subList(start, Math.min(start + SKU_DETAILS_BATCH, skuList.size()))));
			Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
			// When a detail list is present, the batch counts as successful without reading
			// RESPONSE_CODE.
			if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
				int response = getResponseCodeFromBundle(skuDetails);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					logDebug("getSkuDetails() failed: " + response);
					return response;
				}
				LiLogger.logError(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
				return IABHELPER_BAD_RESPONSE;
			}
			for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
				inv.addSkuDetails(new LiSkuDetails(json));
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private static int getResponseCodeFromBundle(Bundle b) {
		// A missing response code means OK.
		return b.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
	}

	private static int getResponseCodeFromIntent(Intent i) {
		// As in the bundle, a missing response code means OK.
		return i.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			LiLogger.logError(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Throws if an operation is already running, so at most one asynchronous operation runs at a
	 * time.
	 */
	private synchronized void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation("
					+ mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			LiLogger.logDebug(TAG, msg);
		}
	}
}
