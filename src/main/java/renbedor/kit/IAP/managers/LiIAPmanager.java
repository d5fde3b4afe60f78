package renbedor.kit.IAP.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import renbedor.ZenlaNo.IFinishedTherad;
import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiCryptography;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiFrameworkConstants;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager;
import renbedor.ZenlaNo.promotion.sessions.ProfileData;
import renbedor.ZenlaNo.promotion.sessions.ProfileDataData;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.Data.LiIAPDataManager;
import renbedor.kit.IAP.Data.LiIapDBmanager;
import renbedor.kit.IAP.Data.LiIapDoActions;
import renbedor.kit.IAP.Data.VirtualItem;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.IapAction.IapActionData;
import renbedor.kit.IAP.billing.Utils.LiIabException;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiIabResult;
import renbedor.kit.IAP.billing.Utils.LiInventory;
import renbedor.kit.IAP.billing.Utils.LiPurchase;
import renbedor.kit.IAP.billing.Utils.LiSecurity;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.Promotion.LiPromoManager;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the virtual items of the user and application. Also all the transformations between VCs and VGs.
 */
public class LiIAPmanager extends LiIAPDataManager implements LiInitializerCallbacks.LiCallbackHasNewUser, IFinishedTherad {

    /**
     * Shared by the three loader threads: any of them sets it when a row fails its hash check, and
     * doWhenFinished reads and clears it after the third load ends.
     */
    private static boolean shouldResetIAP = false;
    static String TAG = LiIAPmanager.class.getSimpleName();
    /**
     * Gate for real-money purchases. Only the billing setup paths set it to true, and
     * canPurchaseFromGoogle refuses to launch a flow while it is false.
     */
    private static boolean isReadyForIABpurchase = false;
    /**
     * Set only by a SYNC initStore call, to whether the GET_STORE response came back successful;
     * an A_SYNC call leaves it as it was.
     */
    private static boolean isSyncedIAP = false;

    /**
     * Caller-supplied store callback, overwritten by each initStore call; the request itself
     * always reports to the shared getStoreCallBack.
     */
    static LiRequestConst.RequestCallback.LiCallbackGetStoreCallback userInitializeCallback;

    /**
     * Billing helper. It is null when the public key looks like a placeholder or no billing
     * service is found; canPurchaseFromGoogle creates it on demand.
     */
    protected LiIabHelper mHelper;
    /**
     * Main-looper handler created once by the constructor and handed out by getHandler, so other
     * code can post callbacks onto the UI thread.
     */
    private static Handler mHandler;

    /**
     * Counts finished loader threads for the current loadIAPLocaly run; doWhenFinished sets it
     * back to 0 once it reaches 3, so the next run counts from zero.
     */
    private int counterFinishedTThreadTasks = 0;

    /**
     * Signals that the IAP data finished loading from the DB (1) or that the billing setup completed (2).
     */
    final static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msgs) {
            // Runs on the main thread because the handler is bound to the main looper, so
            // onSuccessfullyInit is always delivered on the UI thread no matter which loader
            // thread finished last.
            switch (msgs.what) {
                case 1:
                    LiLogger.log("LiIAPmanager", "**********************      IAP Loaded Compeleted   \t  **********************");

                    if (mLiCallbackIAPInitialize != null) {
                        mLiCallbackIAPInitialize.onSuccessfullyInit();
                    }
                    break;
                case 2:
                    LiLogger.log("LiIAPmanager", "**********************      IAP init Compeleted   \t  **********************");
                    // Repeats what finishedInitIABHelper does on success: marks billing as usable
                    // and replays the inventory query for results that arrived too early.
                    isReadyForIABpurchase = true;
                    IAP.handleFailedOnActivityResultRequests();
                    break;
                default:
                    break;
            }
        }
    };
    LiIabHelper.OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * The singleton. The constructor sets it before anything else, so a second constructor call
     * while it is set does nothing.
     */
    protected static LiIAPmanager instance;
    /**
     * Balance logic lives in LiBalanceManager; the balance methods below only delegate to it.
     */
    protected LiBalanceManager mBalanceManager;
    /**
     * Single listener object shared by every GET_STORE request started in initStore.
     */
    private static LiRequestConst.RequestCallback.LiCallbackGetStoreCallback getStoreCallBack = new LiStoreCallbackListener();

    /**
     * This listener helps to find out VC or VG is purchased.
     */
    static LiIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new LiIabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(LiIabResult result, LiPurchase purchase) {
            // Purchase-flow outcomes from the billing helper arrive here; which item they concern
            // comes from the static purchasedVC or purchasedVG that buyVirtualCurrency or
            // buyVirtualGood set before launching.
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            VirtualItem item = new VirtualItem();
            // On failure the pending currency is checked first: if purchasedVC is set, the failure
            // is reported as a currency purchase, otherwise as a goods purchase. The matching slot
            // is then cleared so the next flow starts clean.
            if (result.isFailure()) {
                if (purchasedVC != null) {
                    item.vcItem = purchasedVC;
                    if (mLiCallbackIAPPurchase != null) {
                        mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, item, new LiErrorHandler(LiErrorHandler.RenbedorResponse.PURCHASED_CANCELED, "Purcahsed Canceled"));
                    }
                    purchasedVC = null;
                } else {
                    item.vgItem = purchasedVG;
                    if (mLiCallbackIAPPurchase != null) {
                        mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_GOOD, item, new LiErrorHandler(LiErrorHandler.RenbedorResponse.PURCHASED_CANCELED, "Purcahsed Canceled"));
                    }
                    purchasedVG = null;
                }
                return;
            }

            // The purchase succeeded: consume it and credit the purchased VC or VG.
            getInstance().mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            // Consumption runs asynchronously and only logs its result; crediting happens here, in
            // handleSuccessfullPurchase, which also clears the pending slot.
            handleSuccessfullPurchase(purchase.getSignature(), purchase.getSku(), purchase.getOriginalJson(), purchase.getPurchaseTime(), purchase.getDeveloperPayload());

        }
    };
    static LiIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new LiIabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(LiPurchase purchase, LiIabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: "
                    + result);

            // Only logs. A failed consumption does not undo the credit already made by
            // handleSuccessfullPurchase.
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            } else {
                Log.d(TAG, "Failed Consumption");
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    static LiIabHelper.OnIabSetupFinishedListener finishedInitIABHelper = new LiIabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(LiIabResult result) {
            // On success the helper is ready, and the inventory is queried again through IAP so
            // purchases whose activity results came back before setup ended are picked up.
            if (result.isSuccess()) {
                isReadyForIABpurchase = true;
                IAP.handleFailedOnActivityResultRequests();
                return;
            }
            if (result != null) {
                if (result.toString() != null) {
                    LiLogger.logError(TAG, "Problem setting up in-app billing: " + result.toString());
                } else {
                    LiLogger.logError(TAG, "Problem setting up in-app billing: null");
                }

            }
            // Any failed setup leaves purchases blocked until another startSetup succeeds, for
            // example the one canPurchaseFromGoogle starts when the helper is missing.
            isReadyForIABpurchase = false;


        }
    };

    /**
     * The items of the Google Play purchase flow currently in progress.
     */
    private static VirtualCurrency purchasedVC;
    private static VirtualGood purchasedVG;

    /**
     * True only after a SYNC initStore got a successful response.
     */
    public static boolean getIsSyncedIAP() {
        return isSyncedIAP;
    }

    public static LiIAPmanager getInstance() {

        // Lazily builds the manager with the static init callback. If the constructor throws, the
        // error is logged and whatever instance holds is returned, which can still be null.
        if (instance == null) {
            try {
                instance = new LiIAPmanager(mLiCallbackIAPInitialize);
            } catch (LiErrorHandler e) {
                LiLogger.logError("LiIAPmanager getInstance", "failed creating instance");
            }
            return instance;
        }


        return instance;
    }

    public static void setLiCallbackIAPBalanceChanged(LiCallbackIAPBalanceChanged liCallbackIAPBalanceChanged) {
        // Without an existing manager the callback is dropped, so callers must create the manager
        // first.
        if (instance != null) {
            getInstance().mBalanceManager.mLiCallbackIAPBalanceChanged = liCallbackIAPBalanceChanged;
        }

    }

    /**
     * Refresh the static instance.
     *
     * @throws LiErrorHandler
     *          in case of failure
     */
    public static void refreshInstance() throws LiErrorHandler {
        // Clearing instance first is required: the constructor does its setup only while instance
        // is null, so without this step it would leave the old manager in place.
        instance = null;
        instance = new LiIAPmanager(mLiCallbackIAPInitialize);
    }

    /**
     * Private constructor.
     * Initialize the static instance with the private constructors.
     * Initialize all the static nested managers.
     * Check that the {@link LiConfigInner#getGooglePlayPublicKey()} was set (isn't a "&lt;...&gt;" placeholder).
     * Check that the billing services is allowed.
     * In case the IAP manager is able to user Billing Services the IAPHelper
     * initialize it and starting setup.
     *
     * @param liCallbackIAPInitialize the iap initialize callback
     * @throws LiErrorHandler in case of failure
     */
    private LiIAPmanager(LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler {
        // Guard that makes the constructor idempotent: only the first construction wires the
        // handler, the balance manager, the logout callback and the billing helper.
        if (instance == null) {
            instance = this;

            mHandler = new Handler(Looper.getMainLooper());
            mBalanceManager = LiBalanceManager.getInstance();
            // Registers this manager for logout, so hasNewUser runs when the user changes.
            ZenlaNoManager.addLiCallBackLogout(this);

            virtualCurrencyList = new ArrayList<VirtualCurrency>();
            virtualGoodList = new ArrayList<VirtualGood>();
            // A key that starts with "<" or ends with ">" is treated as the unreplaced template
            // value, and the helper is not created. For example, "<your key>" fails both tests.
            if (!LiConfigInner.getGooglePlayPublicKey().startsWith("<") && !LiConfigInner.getGooglePlayPublicKey().endsWith(">")) {
                // Billing is only set up when some installed service answers the billing intent;
                // otherwise mHelper stays null until canPurchaseFromGoogle tries again.
                if (isBillingAvailable(mActivityContext)) {
                    // Create the helper, passing it our context and the public key to verify signatures with
                    Log.d(TAG, "Creating IAB helper.");
                    mHelper = new LiIabHelper(mContext, LiConfigInner.getGooglePlayPublicKey());
                    mHelper.enableDebugLogging(RENBEDOR_DEBUG);
                    // Start setup. This is asynchronous and the specified listener
                    // will be called once setup completes.

                    try {
                        // startSetup is asynchronous, and finishedInitIABHelper sets
                        // isReadyForIABpurchase later. The IllegalStateException is logged so
                        // construction still finishes.
                        mHelper.startSetup(finishedInitIABHelper);
                    } catch (IllegalStateException e) {
                        LiLogger.logDebug(TAG, e.getMessage());
                    }
                }

            }
        }
    }

    /**
     * Check what Billing Services are available in the device.
     * Any service handling "com.android.vending.billing.InAppBillingService.BIND"
     * will be detected.
     *
     * @param context the application context
     * @return true if any Billing Services is detect, otherwise false
     */
    private static boolean isBillingAvailable(Context context) {
        // Returns true when the PackageManager resolves at least one service for the billing
        // intent, using flags 0.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(LiIabHelper.BILLING_SERVICE_ACTION);
        List<ResolveInfo> list =
                packageManager.queryIntentServices(intent, 0);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Creates the manager and initializes the store synchronously.
     *
     * @return the manager instance
     * @throws LiErrorHandler
     */
    public static LiIAPmanager getIapManagerAndInitStore() throws LiErrorHandler {
        // If a manager already exists this construction does nothing, and the existing instance is
        // initialised and returned.
        new LiIAPmanager(mLiCallbackIAPInitialize);
        try {
            // SYNC blocks the caller until the server answers and then loads the local tables; a
            // LiErrorHandler from it is swallowed, so the returned instance may hold no store data
            // yet.
            initStore(LiFrameworkConstants.RequestType.SYNC, null);
        } catch (LiErrorHandler liErrorHandler) {

        }
        return instance;
    }

    /**
     * Creates the manager and initializes the store asynchronously if there is no instance yet.
     *
     * @return null when a new manager was created, otherwise the existing instance
     * @throws LiErrorHandler in case of error
     */
    public static LiIAPmanager getIapManagerAndInitStore(LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler {
        // Only a first call starts the store load; a later call simply returns the existing
        // manager and starts nothing.
        if (instance == null) {

            new LiIAPmanager(liCallbackIAPInitialize);
            try {
                initStore();
            } catch (LiErrorHandler e) {
                LiLogger.logDebug("GetIapAndInitStore", "failed with error" + e.errorMessage);
                if (liCallbackIAPInitialize != null) {
                    // Init failures from the request itself reach the caller through
                    // errorReceiver, not as an exception.
                    liCallbackIAPInitialize.errorReceiver("Failure Init Store", e);
                }
            }

            // Returning null on the creating path means callers must fetch the manager through
            // getInstance afterwards.
            return null;
        } else {
            return instance;
        }
    }

    /**
     * Initialize the store asynchronously.
     * @return the server response object
     * @throws LiErrorHandler in case of failure
     */
    protected static LiRequestConst.LiObjResponse initStore() throws LiErrorHandler {


        return initStore(LiFrameworkConstants.RequestType.A_SYNC, null);
    }

    protected static LiRequestConst.LiObjResponse initStore(final LiFrameworkConstants.RequestType type, LiRequestConst.RequestCallback.LiCallbackGetStoreCallback liCallbackGetStoreCallback) throws LiErrorHandler {


        userInitializeCallback = liCallbackGetStoreCallback;

        LiObjRequest Request = new LiObjRequest();
        Request.setClassName("GET_STORE");
        Request.setAction(LiRequestConst.RequestAction.GET_STORE);
        Request.setGet(LiRequestConst.QueryKind.FULL);

        // Asks the server to include the flag telling whether each virtual currency is sold in
        // Google Play.
        Request.addParametersArrayValue("VirtualCurrencyInGoogleStore", true);
        Request.setCallback(getStoreCallBack);

        switch (type) {
            case SYNC:
                LiRequestConst.LiObjResponse response = Request.startSync();
                // Any response type other than RESPONSE_SUCCESSFUL counts as not synced.
                if (response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
                    isSyncedIAP = false;
                } else {
                    isSyncedIAP = true;
                }
                // The DB tables are loaded even when the request failed, so a failed sync still
                // serves the last cached store.
                loadIAPLocaly();

                return response;
            case A_SYNC:
                Request.startASync();
                break;
        }
        // The asynchronous path returns nothing; its result comes through getStoreCallBack.
        return null;

    }

    public static int getUserCurrencyBalance(IAP.LiCurrency currency) {
        // Goes through getInstance, so it builds the manager if none exists yet.
        return getInstance().mBalanceManager.getUserCurrencyBalance(currency);
    }

    protected static LiRequestConst.LiObjResponse sendActions(Boolean sendSync) throws LiErrorHandler {
        // One random UUID serves both as the DB key that selects the actions and as the request
        // ID, so the server reply can be tied to exactly those rows.
        UUID transactionID = UUID.randomUUID();

        LiJSONArray iapActionArray;
        Cursor cursor = LiIapDBmanager.getInstance().getIapActions(transactionID.toString());
        // Rows that fail their hash check are deleted while loading, so only verified actions are
        // sent.
        iapActionArray = getInstance().loadIapActionList(cursor);
        //Remove the signed data from the actions, it is sent separately
        LiJSONArray jArray = new LiJSONArray();
        String signedData = "";
        for (int i = 0; i < iapActionArray.length(); i++) {
            try {
                LiJSONObject jobj = iapActionArray.getJSONObject(i);
                // The signed-data field is taken out of each action and sent as a separate request
                // field. When several actions carry it, the last one read wins; for example, with
                // actions 1 and 3 signed, action 3's data is sent.
                if (jobj.has(IapActionData.LiFieldIapAction.IapActionData)) {
                    signedData = (String) jobj.remove(IapActionData.LiFieldIapAction.IapActionData);
                }
                jArray.put(jobj);
            } catch (LiJSONException e) {
                LiLogger.logError(TAG, "Failed parsing IAP action");
            }
        }


        // With no stored actions no request is built and null is returned.
        if (iapActionArray != null && iapActionArray.length() > 0) {

            LiObjRequest req = new LiObjRequest();
            req.setClassName("IAP");
            req.setGet(LiRequestConst.QueryKind.FULL);
            req.setRequestID(transactionID.toString());
            req.setAction(LiRequestConst.RequestAction.DO_IAP_ACTION);
            req.setClassName("IapAction");
            req.setSignedData(signedData);
            req.setStringParametersArray(jArray.toString());

            // Only the synchronous path returns the server response; the asynchronous path returns
            // null like the empty case.
            if (sendSync) {
                return req.startSync();
            } else {

                req.startASync();

            }
        }
        return null;
    }

    public void onReturnToOnline() {

        // Sending runs on a new thread, so the reconnect callback does not block on the DB read
        // inside sendActions.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendActions(false);
                } catch (LiErrorHandler liErrorHandler) {
                    LiLogger.logError("IAP - onReturnToOnline", "Failed to send IAP offline action " + liErrorHandler.getMessage());
                }
            }
        }).start();
    }

    private boolean verifyItem(LiJSONObject jObj, String currentHash) {
        try {
            // The stored hash is the SHA-1 of the MD5 of the item's JSON text, so any change to a
            // field of the row changes the result and the row fails.
            String md5 = LiCryptography.MD5(jObj.toString());
            String hash = LiCryptography.HashSHA1(md5);

            if (currentHash.compareTo(hash) != 0) {
                return false;
            }

        } catch (InvalidKeyException e) {
            // Any crypto or encoding failure counts as a mismatch, so the caller deletes the row
            // instead of using it.
            e.printStackTrace();
            return false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (LiErrorHandler liErrorHandler) {
            liErrorHandler.printStackTrace();
            return false;
        }
        return true;
    }

    private static List<VirtualCurrency> loadVirtualCurrencyList(Cursor cursor, boolean setProductMap) {
        List<VirtualCurrency> list = new ArrayList<VirtualCurrency>();
        // The cursor is read from its first row to past the last row and closed at the end; an
        // empty cursor yields an empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int hashIndex = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_IAP_HASH);
            String hash = cursor.getString(hashIndex);
            VirtualCurrency item = new VirtualCurrency(cursor);
            // Sku details are rebuilt from the stored price, title, description and Google
            // identifier instead of being fetched from Google.
            item.VirtualCurrencySkuDetail = new LiSkuDetails(item.VirtualCurrencyPrice, item.VirtualCurrencyTitle, item.VirtualCurrencyDescription, item.VirtualCurrencyGoogleIdentifier);

            try {
                LiJSONObject dic = LiIapDoActions.VCgetDictionaryForSignature(item);
                if (getInstance().verifyItem(dic, hash)) {

                    // Deals are kept out of the returned list and, when setProductMap is true, go
                    // only into the deals map; they still reach the ID and identifier maps below.
                    if (item.VirtualCurrencyIsDeal) {
                        if (setProductMap) {
                            // If this virtual currency is a deal put it in the virtualCurrencyDealsKeyMap.
                            virtualCurrencyDealsKeyMap.put(item.VirtualCurrencyID, item);
                        }

                    } else {
                        list.add(item);

                    }

                    // Every verified currency, deal or not, can be found by server ID and by
                    // Google identifier, whatever setProductMap says.
                    virtualCurrencyKeyToObjectMap.put(item.VirtualCurrencyID, item);
                    virtualCurrencyIdentifierKeyToObject.put(item.VirtualCurrencyGoogleIdentifier, item);
                } else {
                    LiLogger.logWarning(TAG, "Virtual Currency id:" + item.VirtualCurrencyID + " Item failed verification");

                    // A row whose hash does not match is removed and the cached GET_STORE reply is
                    // dropped, so the next store fetch brings the full store again; shouldResetIAP
                    // makes doWhenFinished start that reset.
                    LiIapDBmanager.getInstance().delete("VirtualCurrency", item.VirtualCurrencyID);
                    ZenlaNoManager.getDatasourceWriter().deleteGetsTable("GET_STORE");
                    shouldResetIAP = true;
                }
            } catch (LiJSONException e) {

                // A row that cannot be turned into its signature dictionary is treated like a row
                // that failed verification.
                ZenlaNoManager.getDatasourceWriter().deleteGetsTable("GET_STORE");
                LiIapDBmanager.getInstance().delete("VirtualCurrency", item.VirtualCurrencyID);
                shouldResetIAP = true;

            }
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    static List<VirtualGood> loadVirtualGoodsList(Cursor cursor, boolean setProductMap) {
        List<VirtualGood> list = new ArrayList<VirtualGood>();
        Map<String, Integer> keyMap = new HashMap<String, Integer>();
        cursor.moveToFirst();
        // index counts only non-deal goods, so it always equals the position of the next item in
        // list.
        int index = 0;
        List<VirtualGood> itemToVerifyWithGoogle = new ArrayList<VirtualGood>();
        while (!cursor.isAfterLast()) {
            int hashIndex = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_IAP_HASH);
            String hash = cursor.getString(hashIndex);

            VirtualGood item = new VirtualGood(cursor);

            item.VirtualGoodSkuDetail = new LiSkuDetails(item.VirtualGoodStoreItemPrice, item.VirtualGoodTitle, item.VirtualGoodDescription, item.VirtualGoodGoogleIdentifier);
            try {
                LiJSONObject dic = LiIapDoActions.VGgetDictionaryForSignature(item);
                if (getInstance().verifyItem(dic, hash)) {

                    // Every verified good sold in Google Play, deal or not, is collected here and
                    // validated against Google after the loop.
                    if (item.getVirtualGoodInGoogleStore()) {
                        // validated against Google Play after all items are loaded.
                        itemToVerifyWithGoogle.add(item);
                    }
                    if (item.VirtualGoodIsDeal) {
                        if (setProductMap) {
                            //If this Virtual good is a deal put it into the virtualGoodDealsKeyMap.
                            virtualGoodDealsKeyMap.put(item.VirtualGoodID, item);
                        }

                    } else {
                        // Example: rows A (normal), B (deal), C (normal) give list [A, C] and
                        // keyMap A to 0, C to 1. B is only reachable through
                        // virtualGoodDealsKeyMap.
                        list.add(index, item);
                        if (setProductMap) {
                            keyMap.put(item.VirtualGoodID, index);
                        }

                        index++;

                    }

                } else {
                    LiLogger.logWarning(TAG, "Virtual Good id:" + item.VirtualGoodID + " Item failed verification");
                    // Same handling as for currencies: delete the row, drop the cached GET_STORE
                    // reply and flag the reset.
                    LiIapDBmanager.getInstance().delete("VirtualGood", item.VirtualGoodID);
                    ZenlaNoManager.getDatasourceWriter().deleteGetsTable("GET_STORE");
                    shouldResetIAP = true;
                }
            } catch (LiJSONException e) {
                LiIapDBmanager.getInstance().delete("VirtualGood", item.VirtualGoodID);
                ZenlaNoManager.getDatasourceWriter().deleteGetsTable("GET_STORE");
                shouldResetIAP = true;
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (setProductMap) {
            // Rebuilt whole, so a good that is gone (e.g. failed verification) keeps no index into the new list.
            virtualGoodKeyMap = keyMap;
        }
        // Runs on every call, even when setProductMap is false, and only after the cursor has been
        // closed.
        GooglePlayHandler.validateVirtualGoodWithGoogle(itemToVerifyWithGoogle);
        return list;
    }

    private LiJSONArray loadIapActionList(Cursor cursor) {
        LiJSONArray Jarray = new LiJSONArray();
        // Each row becomes one server-format JSON object in the result, in cursor order.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int hashIndex = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_IAP_HASH);
            String hash = cursor.getString(hashIndex);
            try {
                IapAction item = new IapAction(cursor);
                LiJSONObject dictionary = item.dictionaryRepresentation();
                // The hash check uses the full dictionary representation, but the server receives
                // the narrower server representation of the same action.
                if (verifyItem(dictionary, hash)) {
                    // add the object to be sent to the server
                    Jarray.put(item.dictionaryRepresentationToServer());
                } else {
                    LiLogger.logWarning(TAG, "Stored Action Item failed verification");

                    LiIapDBmanager.getInstance().delete("IapAction", item.IapActionID);
                }
            } catch (LiJSONException e) {
                // delete from the DB the object that caused the problem

                LiIapDBmanager.getInstance().delete("IapAction", cursor.getString(0));
            } catch (LiErrorHandler liErrorHandler) {
                LiIapDBmanager.getInstance().delete("IapAction", cursor.getString(0));

            }

            cursor.moveToNext();
        }
        cursor.close();
        cursor = null;

        return Jarray;
    }


    private static List<VirtualGoodCategory> loadAppProductCategoryList(Cursor cursor) {
        List<VirtualGoodCategory> list = new ArrayList<VirtualGoodCategory>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Categories carry no hash and are added without a check.
            list.add(new VirtualGoodCategory(cursor));

            cursor.moveToNext();
        }
        // The static list is replaced here already, before the caller assigns the same list again.
        virtualGoodCategoryList = list;
        cursor.close();
        cursor = null;
        return list;
    }

    protected static void updateUserBalance(int balance, IAP.LiCurrency type, int delta, boolean isIncrease) {
        // delta and isIncrease are handed to the balance manager unchanged; this method does no
        // arithmetic itself.
        getInstance().mBalanceManager.updateUserBalance(balance, type, delta, isIncrease);
    }


    /**
     * Update the user balance with new amount.
     *
     * @param mainBalance      the new main balance
     * @param secondaryBalance the new secondary balance
     */
    public static void updateUserBalance(int mainBalance, int secondaryBalance) {
        getInstance().mBalanceManager.updateUserBalance(mainBalance, secondaryBalance);
    }


    public static void loadIAPLocaly() throws LiErrorHandler {

        // Makes sure the singleton exists, because every loader below and doWhenFinished go
        // through getInstance.
        if (instance == null) {
            new LiIAPmanager(mLiCallbackIAPInitialize);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Cursor cursor = LiIapDBmanager.getInstance().getVirtualCurrency();
                // The currency list is validated with Google before it is published, so readers
                // never see an unvalidated list from this run.
                List<VirtualCurrency> temp = loadVirtualCurrencyList(cursor, true);
                GooglePlayHandler.validateVirtualCurrencyWithGoogle(temp);
                virtualCurrencyList = temp;

                // Each loader calls doWhenFinished once, and the third call decides between
                // reporting success and resetting.
                getInstance().doWhenFinished();
            }
        };
        Thread t_VirtualCurrency = new Thread(runnable);

        Runnable runnableProduct = new Runnable() {
            @Override
            public void run() {
                Cursor cursor = LiIapDBmanager.getInstance().getVirtualGood();
                virtualGoodList = loadVirtualGoodsList(cursor, true);
                getInstance().doWhenFinished();
            }
        };
        Thread t_VirtualGood = new Thread(runnableProduct);

        Runnable runnableProductCategory = new Runnable() {
            @Override
            public void run() {
                Cursor cursor = LiIapDBmanager.getInstance().getVirtualGoodCategory();
                virtualGoodCategoryList = loadAppProductCategoryList(cursor);
                getInstance().doWhenFinished();
            }
        };
        Thread t_VirtualGoodCategory = new Thread(runnableProductCategory);

        // The three threads run in parallel; their start order does not fix the order in which
        // they finish.
        t_VirtualGood.start();
        t_VirtualCurrency.start();
        t_VirtualGoodCategory.start();

        try {
            // Stored offline actions are sent after the loaders start; reading and hash-checking
            // them happens on the calling thread, and only the network send is asynchronous.
            LiIAPmanager.sendActions(false);
        } catch (LiErrorHandler e) {
            e.printStackTrace();
        }

    }

    @Override
    public synchronized void doWhenFinished() {
        counterFinishedTThreadTasks++;
        // When any loader deleted a row that failed its check, the full reset runs instead of the
        // success message, and onSuccessfullyInit is not called in that run.
        if (shouldResetIAP && counterFinishedTThreadTasks == 3) {
            shouldResetIAP = false;
            counterFinishedTThreadTasks = 0;

            LiLogger.log("LiIAPmanager", "**********************      IAP Refreshing Store   \t  **********************");
            // LOGIN_USER with no Facebook flag reruns the user-change path, which clears the
            // cached GETs and reinitialises the store.
            getInstance().hasNewUser(LiRequestConst.RequestAction.LOGIN_USER, false);

        } else if (counterFinishedTThreadTasks == 3) {
            counterFinishedTThreadTasks = 0;
            // Message 1 makes the main-thread handler call onSuccessfullyInit.
            handler.sendEmptyMessage(1);
        }

    }

    /**
     * The four methods that follow share one pattern, synchronized on the class: run the DB
     * action, fire the matching event only when it returns true, report postActionFailed and
     * return false on LiErrorHandler, and call the success callback only on true. A false return
     * without an exception calls no callback.
     */
    protected static synchronized boolean useVirtualGoods(VirtualGood product, int quantity, LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
        boolean returnValue = false;
        try {
            // quantity goes straight to LiIapDoActions; this method does no range checks.
            returnValue = LiIapDoActions.UseVirtualGood(product, quantity);
            if (returnValue) {
                LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_USED);
            }
        } catch (LiErrorHandler liErrorHandler) {
            if (liCallbackVirtualGoodRequest != null) {
                liCallbackVirtualGoodRequest.postActionFailed(IAP.LiIapAction.USE_VIRTUAL_GOOD, product, liErrorHandler);
            }
            return returnValue;
        }
        if (returnValue && liCallbackVirtualGoodRequest != null) {
            liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(IAP.LiIapAction.USE_VIRTUAL_GOOD, product);
        }
        return returnValue;
    }

    protected static synchronized boolean buyVirtualGoods(VirtualGood product, int quantity, IAP.LiCurrency currency, LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
        boolean returnValue = false;
        try {
            // The currency the goods are paid with is passed through; the balance check and the
            // deduction are left to PurchaseProduct.
            returnValue = LiIapDoActions.PurchaseProduct(product, quantity, currency);
            if (returnValue) {
                LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_BOUGHT);
            }

        } catch (LiErrorHandler liErrorHandler) {
            if (liCallbackVirtualGoodRequest != null) {
                liCallbackVirtualGoodRequest.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_GOOD, product, liErrorHandler);
            }
            return returnValue;
        }
        if (returnValue && liCallbackVirtualGoodRequest != null) {
            liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(IAP.LiIapAction.BUY_VIRTUAL_GOOD, product);
        }
        return returnValue;
    }

    protected static synchronized boolean giveVirtualGoods(VirtualGood product, int quantity, LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
        boolean returnValue = false;
        try {
            // Giving goods costs the user nothing; the quantity is added through GiveProduct.
            returnValue = LiIapDoActions.GiveProduct(product, quantity);
            if (returnValue) {
                LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_GIVEN);
            }
        } catch (LiErrorHandler liErrorHandler) {
            if (liCallbackVirtualGoodRequest != null) {
                liCallbackVirtualGoodRequest.postActionFailed(IAP.LiIapAction.GIVE_VIRTUAL_GOOD, product, liErrorHandler);
            }
            return returnValue;
        }

        if (returnValue && liCallbackVirtualGoodRequest != null) {
            liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(IAP.LiIapAction.GIVE_VIRTUAL_GOOD, product);
        }
        return returnValue;
    }

    protected static synchronized boolean giveVirtualCurrency(int coins, IAP.LiCurrency licurrency, final LiCallbackVirtualCurrencyRequest liCallbackVirtualCurrencyRequest) {
        boolean returnValue = false;
        // Builds a throwaway currency item with ID "0" and price 0 whose credit is the coin
        // amount, so the same DB action used for store packs can grant coins.
        VirtualCurrency item = new VirtualCurrency();
        item.VirtualCurrencyID = "0";
        item.VirtualCurrencyPrice = 0;
        item.VirtualCurrencyCredit = coins;
        item.VirtualCurrencyKind = licurrency;
        try {
            returnValue = LiIapDoActions.GiveVirtualCurrency(item);
            if (returnValue) {
                LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_GIVEN);
            }
        } catch (LiErrorHandler liErrorHandler) {
            if (liCallbackVirtualCurrencyRequest != null) {
                liCallbackVirtualCurrencyRequest.postActionFailed(IAP.LiIapAction.GIVE_VIRTUAL_CURRENCY, coins, licurrency, liErrorHandler);
            }
            return returnValue;
        }

        if (returnValue && liCallbackVirtualCurrencyRequest != null) {
            liCallbackVirtualCurrencyRequest.postActionFinisedSuccessfully(IAP.LiIapAction.GIVE_VIRTUAL_CURRENCY, coins, licurrency);
        }
        return returnValue;
    }

    protected static synchronized boolean useVirtualCurrency(int coins, IAP.LiCurrency licurrency, final LiCallbackVirtualCurrencyRequest liCallbackVirtualCurrencyRequest) {
        boolean returnValue = false;
        // Same throwaway item as in giveVirtualCurrency; the coin amount to spend travels in
        // VirtualCurrencyCredit.
        VirtualCurrency item = new VirtualCurrency();
        item.VirtualCurrencyID = "0";
        item.VirtualCurrencyPrice = 0;
        item.VirtualCurrencyCredit = coins;
        item.VirtualCurrencyKind = licurrency;
        try {
            returnValue = LiIapDoActions.UseVirtualCurrency(item);
            if (returnValue) {
                LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_USED);
            }
        } catch (LiErrorHandler liErrorHandler) {
            if (liCallbackVirtualCurrencyRequest != null) {
                liCallbackVirtualCurrencyRequest.postActionFailed(IAP.LiIapAction.USE_VIRTUAL_CURRENCY, coins, licurrency, liErrorHandler);
            }
            return returnValue;
        }
        if (returnValue && liCallbackVirtualCurrencyRequest != null) {
            liCallbackVirtualCurrencyRequest.postActionFinisedSuccessfully(IAP.LiIapAction.USE_VIRTUAL_CURRENCY, coins, licurrency);
        }

        return returnValue;
    }

    private static boolean canPurchaseFromGoogle(IAP.LiIapAction actiontype, VirtualItem item, LiCallbackIAPPurchase liCallbackIAPPurchase) {
        String error = "";
        boolean canPurchase = true;
        // Unlike the constructor, either a "<" prefix or a ">" suffix alone marks the key as unset
        // here.
        if (LiConfigInner.getGooglePlayPublicKey().startsWith("<") || LiConfigInner.getGooglePlayPublicKey().endsWith(">")) {
            error = "Google Public Key wasn't set. Go to RenbedorManager/LiConfigInner and set it";
            canPurchase = false;
        }
        if (!isReadyForIABpurchase) {

            error = "In app billing services didn't initialize";
            canPurchase = false;
        }

        // Reads instance directly, so a manager must exist before any purchase. A missing helper
        // is created and its setup started; because that setup is asynchronous, this attempt still
        // fails on the readiness check and a later one can pass.
        if (instance.mHelper == null) {
            instance.mHelper = new LiIabHelper(mContext, LiConfigInner.getGooglePlayPublicKey());
            if (instance.mHelper == null) {
                error = "In app billing services didn't initialize";
                canPurchase = false;
            } else {
                try {
                    instance.mHelper.startSetup(finishedInitIABHelper);
                } catch (IllegalStateException e) {
                    canPurchase = false;
                    error = e.getMessage();
                }
            }
        }
        // When several checks fail, the message of the last one is the one logged and reported.
        if (!canPurchase) {

            LiLogger.logDebug(TAG, error);

            if (liCallbackIAPPurchase != null) {
                liCallbackIAPPurchase.postActionFailed(actiontype, item, new LiErrorHandler(LiErrorHandler.RenbedorResponse.CONFIGURATION_ERROR, error));
            }
        }
        return canPurchase;
    }

    protected static synchronized boolean buyVirtualCurrency(Activity activity, final VirtualCurrency virtualCurrency, LiCallbackIAPPurchase liCallbackIAPPurchase) {
        VirtualItem item = new VirtualItem();
        item.vcItem = virtualCurrency;
        if (!canPurchaseFromGoogle(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, item, liCallbackIAPPurchase)) {
            return false;
        }

        // The previous pending currency is kept so it can be restored if launching fails, leaving
        // the listener's state as it was before this call.
        VirtualCurrency pendingVC = purchasedVC;
        purchasedVC = virtualCurrency;
        if (!buyVirtualItem(activity, virtualCurrency.VirtualCurrencyGoogleIdentifier, liCallbackIAPPurchase)) {
            purchasedVC = pendingVC;
            return false;
        }
        return true;
    }

    protected static synchronized boolean buyVirtualGood(Activity activity, final VirtualGood virtualGood, LiCallbackIAPPurchase liCallbackIAPPurchase) {
        VirtualItem item = new VirtualItem();
        item.vgItem = virtualGood;
        if (!canPurchaseFromGoogle(IAP.LiIapAction.BUY_VIRTUAL_GOOD, item, liCallbackIAPPurchase)) {
            return false;
        }

        // Same save-and-restore of the pending slot as for currencies, for goods.
        VirtualGood pendingVG = purchasedVG;
        purchasedVG = virtualGood;
        if (!buyVirtualItem(activity, virtualGood.VirtualGoodGoogleIdentifier, liCallbackIAPPurchase)) {
            purchasedVG = pendingVG;
            return false;
        }
        return true;
    }

    protected static synchronized boolean buyVirtualItem(Activity activity, String identifier, LiCallbackIAPPurchase liCallbackIAPPurchase) {

        String mProductId;
        mProductId = identifier;
        UUID uid = UUID.randomUUID();
        // A fresh UUID as developer payload ties the Google purchase to this request and keys the
        // callback map entry.
        String mDeveloperPayload = uid.toString();

        GregorianCalendar gc = new GregorianCalendar();

        LiCallbackIAPPurchase pendingCallback = mLiCallbackIAPPurchase;
        if (liCallbackIAPPurchase != null) {
            // The global purchase callback is replaced only when a callback is given; with null,
            // the previous one keeps receiving results.
            mLiCallbackIAPPurchase = liCallbackIAPPurchase;
            mLiCallbackIAPRequestMap.put(mDeveloperPayload, liCallbackIAPPurchase);
        }
        String timeStamp = String.valueOf(gc.getTimeInMillis());

        // The payload row stores the hash of product ID, payload and time concatenated.
        // handleSuccessfullPurchase rebuilds the same string from the stored row and compares the
        // hashes; for example, identifier "coins_100", payload U and time T give
        // generateHash("coins_100" + U + T).
        String key = mProductId + mDeveloperPayload + timeStamp;
        LiIapDBmanager.getInstance().addPayLoad(mProductId, mDeveloperPayload, timeStamp, LiSecurity.generateHash(key));


        try {
            // The purchase result comes back through onActivityResult to the helper and then to
            // mPurchaseFinishedListener.
            getInstance().mHelper.launchPurchaseFlow(activity, identifier, 287,
                    mPurchaseFinishedListener, mDeveloperPayload);
        } catch (IllegalStateException ex) {
            // On a launch failure the previous global callback is restored and the caller is told
            // directly.
            mLiCallbackIAPPurchase = pendingCallback;
            if (liCallbackIAPPurchase != null) {
                VirtualItem virtualItem = new VirtualItem();
                virtualItem.vgItem = purchasedVG;
                virtualItem.vcItem = purchasedVC;
                // The action type is chosen by matching the identifier against the pending good's
                // identifier; anything else is reported as a currency purchase.
                liCallbackIAPPurchase.postActionFailed(purchasedVG != null && identifier.equals(purchasedVG.VirtualGoodGoogleIdentifier) ? IAP.LiIapAction.BUY_VIRTUAL_GOOD : IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, virtualItem, new LiErrorHandler(LiErrorHandler.RenbedorResponse.NON, ex.getMessage(), ex));
                mLiCallbackIAPRequestMap.remove(mDeveloperPayload);
            }
            return false;
        }


        return true;
    }

    /**
     * Return the specific virtual currency with the given virtual currency ID
     *
     * @param appStoreItemID
     * @return
     */
    protected static VirtualCurrency getAppStoreItemByID(String appStoreItemID) {
        // Looks up the map filled by loadVirtualCurrencyList; returns null until the currency
        // table has loaded or when the ID is unknown.
        return virtualCurrencyKeyToObjectMap.get(appStoreItemID);
    }

    protected static VirtualCurrency getAppStoreItemByIdentifier(String googleIdentifier) {
        // Keyed by the Google identifier; deals are included too.
        return virtualCurrencyIdentifierKeyToObject.get(googleIdentifier);
    }

    protected static VirtualGood getVirtualGoodItemByIdentifier(String virtualGoodIdentifier) {
        return virtualGoodIdentifierKeyToObject.get(virtualGoodIdentifier);
    }

    public static void finish() {
        // The lifecycle hooks below only log; none of them touches billing or store state.
        LiLogger.logDebug(TAG, "finish");
    }

    public static void onPause() {
        LiLogger.logDebug(TAG, "OnPause");

    }

    public static void onStop() {
        LiLogger.logDebug(TAG, "OnStop");

    }

    public static void onRestart() {
        LiLogger.logDebug(TAG, "OnRestart");

    }

    public static void onResume() {
        LiLogger.logDebug(TAG, "OnResume");

    }

    public static void onDestroy() {
        LiLogger.logDebug(TAG, "OnDestroy");
    }

    protected static List<VirtualCurrency> getAllVirtualCurrency(IAP.LiCurrency currency) {

        // loadIAPLocaly only starts background loads, so this call filters the list that is
        // present right now and the reloaded data shows up on a later call.
        if (virtualCurrencyList == null || virtualCurrencyList.isEmpty()) {
            try {
                LiIAPmanagerInterface.loadIAPLocaly();
            } catch (LiErrorHandler liErrorHandler) {
                LiLogger.logError(TAG + " getAllVirtualCurrency", "Failed Loading IAP localy");
            }
        }
        List<VirtualCurrency> returnList = new ArrayList<VirtualCurrency>();

        switch (currency) {
            case MainCurrency:
                // Filters by currency kind; the default branch returns an empty list.
                for (VirtualCurrency v : virtualCurrencyList) {
                    if (v.VirtualCurrencyKind.equals(IAP.LiCurrency.MainCurrency)) {
                        returnList.add(v);
                    }
                }
                return returnList;
            case SencondaryCurrency:

                for (VirtualCurrency v : virtualCurrencyList) {
                    if (v.VirtualCurrencyKind.equals(IAP.LiCurrency.SencondaryCurrency)) {
                        returnList.add(v);
                    }
                }
                return returnList;

            default:
                return returnList;

        }
    }

    protected static List<VirtualGood> getAllVirtualGoods(IAP.GetVirtualGoodKind kind) {
        List<VirtualGood> returnList = new ArrayList<VirtualGood>();

        if (virtualGoodList == null || virtualGoodList.isEmpty()) {
            try {
                LiIAPmanagerInterface.loadIAPLocaly();
            } catch (LiErrorHandler liErrorHandler) {
                LiLogger.logError(TAG + " getAllVirtualGoods", "Failed Loading IAP localy");
            }
        }
        switch (kind) {
            case ALL:

                // ALL returns the shared list itself, not a copy, so changes made by the caller
                // affect the store data.
                return virtualGoodList;
            case HasInventory:
                for (VirtualGood v : virtualGoodList) {
                    // Inventory counts above zero go to HasInventory and exactly zero to
                    // NoInventory.
                    if (v.VirtualGoodUserInventory > 0) {
                        returnList.add(v);
                    }
                }
                return returnList;
            case NoInventory:
                for (VirtualGood v : virtualGoodList) {
                    if (v.VirtualGoodUserInventory == 0) {
                        returnList.add(v);
                    }
                }
                return returnList;

            default:
                return returnList;

        }

    }


    /**
     * Return the VGs of the category at the given (1-based) category position
     *
     * @param pos
     * @param getVirtualGoodKind
     */
    public static List<VirtualGood> getVirtualGoodByCategoryPosition(int pos, IAP.GetVirtualGoodKind getVirtualGoodKind) throws LiErrorHandler {
        // Positions are 1-based: with 3 categories, 1 to 3 are accepted and map to indexes 0 to 2,
        // while 0 or 4 throw INPUT_VALUES_ERROR.
        if (pos < 1 || pos > virtualGoodCategoryList.size()) {
            LiLogger.logError(TAG + " getVirtualGoodByCategory", "poition must be bigger the 1 and smaller or equal than the num of categories");
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "poition must be bigger the 1 and smaller or equal than the num of categories");
        }
        VirtualGoodCategory virtualGoodCategory = virtualGoodCategoryList.get(pos - 1);
        return getVirtualGoodByCategory(virtualGoodCategory, getVirtualGoodKind);
    }

    /**
     * Return the VG which are under that specific VG catagory.
     *
     * @return
     */
    static List<VirtualGood> getVirtualGoodByCategory(VirtualGoodCategory virtualGoodCategory, IAP.GetVirtualGoodKind getVirtualGoodKind) throws LiErrorHandler {


        // Unlike the other getters, a LiErrorHandler from the reload is passed on to the caller.
        if (virtualGoodList == null || virtualGoodList.isEmpty()) {
            LiIAPmanagerInterface.loadIAPLocaly();
        }
        List<VirtualGood> returnList = new ArrayList<VirtualGood>();
        if (virtualGoodCategory != null) {
            switch (getVirtualGoodKind) {
                case ALL:

                    for (VirtualGood item : virtualGoodList) {
                        // Goods are matched by the ID of their main category only, compared as
                        // strings.
                        if (item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0) {
                            returnList.add(item);
                        }
                    }
                    return returnList;
                case HasInventory:
                    for (VirtualGood item : virtualGoodList) {
                        if (item.VirtualGoodUserInventory > 0 && item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0) {
                            returnList.add(item);
                        }
                    }
                    return returnList;
                case NoInventory:
                    for (VirtualGood item : virtualGoodList) {
                        if (item.VirtualGoodUserInventory == 0 && item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0) {
                            returnList.add(item);
                        }
                    }

                    return returnList;
                default:
                    return returnList;
            }
        }
        // A null category always ends here with INPUT_VALUES_ERROR.
        throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Must enter Category and get Kind");
    }

    protected static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (instance == null) {
            LiLogger.logError("onActivityResult", "LiIAPmanager isn't initialized");
            return;
        }
        LiLogger.logInfo(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (getInstance().mHelper != null && getInstance().mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return;
        }

    }

    protected static void handleSuccessfullPurchase(String signature, String productId, String signedData, long purchaseTime, String developerPayload) {
        boolean returnValue = false;
        String generateHash = "";
        String hash = "";
        String time;
        if (developerPayload != null) {
            // The payload row written by buyVirtualItem is looked up by the developer payload; a
            // missing cursor or an empty result stops here without crediting anything or calling a
            // callback.
            Cursor cursor = LiIapDBmanager.getInstance().getPayLoad(developerPayload);
            if (cursor == null) {
                LiLogger.logError("handleSuccessfullPurchase", "Cursor is null");
                return;
            }
            String identifier;
            int index;
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                // here means that there are no payloads
                LiLogger.logError("handleSuccessfullPurchase", "No Payloads were found");
                cursor.close();
                cursor = null;
                return;
            }
            index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_PayLoadAppStoreItem);
            identifier = cursor.getString(index);
            index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_PayLoadHASH);
            hash = cursor.getString(index);
            index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_PayLoadTime);
            time = cursor.getString(index);
            // Rebuilds the hash from the stored identifier, the payload and the stored time,
            // exactly as buyVirtualItem built it.
            generateHash = LiSecurity.generateHash(identifier + developerPayload + time);
            cursor.close();
            cursor = null;
        }
        // Credits only when the rebuilt hash equals the stored one; on a mismatch nothing is
        // credited and no callback is called.
        if (generateHash.compareTo(hash) == 0) {
            VirtualItem virtualItem = new VirtualItem();
            virtualItem.vcItem = purchasedVC;
            virtualItem.vgItem = purchasedVG;

            // A pending currency takes precedence: if both slots are set, the currency is handled
            // and the good stays pending.
            if (purchasedVC != null) {
                // a VC was purchased
                final VirtualCurrency item = purchasedVC;
                // The slot is cleared before crediting, so a later purchase result cannot credit
                // the same item twice.
                purchasedVC = null;
                try {
                    // The static test product android.test.purchased, which arrives with an empty
                    // signature, is granted locally without server verification.
                    if (signature.equals("") && productId.equals("android.test.purchased")) {
                        returnValue = AppStorePurchaseTestItems(item);
                    } else {
                        returnValue = AppStorePurchaseItem(signature, signedData, item, developerPayload, purchaseTime);
                    }
                } catch (LiErrorHandler liErrorHandler) {
                    if (mLiCallbackIAPPurchase != null) {
                        mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, virtualItem, new LiErrorHandler(LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, "Server verifcation failed, item wasn't purchase"));
                    }
                    // When the action throws, the payload row is not deleted and the profile is
                    // left unchanged.
                    return;
                }

                if (mLiCallbackIAPPurchase != null) {
                    if (returnValue) {
                        mLiCallbackIAPPurchase.postActionFinisedSuccessfully(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, virtualItem);
                    } else {
                        mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, virtualItem, new LiErrorHandler(LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, "Server verifcation failed, item wasn't purchase"));
                    }
                }
                // The payload row is removed whether the server accepted the purchase or not.
                LiIapDBmanager.getInstance().deletePayLoad(developerPayload);
                if (returnValue) {
                    // handle user profile.
                    updateUserSpentProfile(item.VirtualCurrencyPrice, item.VirtualCurrencyID, true);
                }
            } else if (purchasedVG != null) {
                // a VG was purchased

                final VirtualGood itemVG = purchasedVG;
                purchasedVG = null;
                try {
                    if (signature.equals("") && productId.equals("android.test.purchased")) {
                        // If this is test receipt give the user purchased 1 VG.
                        returnValue = LiIapDoActions.GiveProduct(itemVG, 1);
                    } else {
                        returnValue = AppStorePurchaseItem(signature, signedData, itemVG, developerPayload, purchaseTime);
                    }
                } catch (LiErrorHandler liErrorHandler) {
                    if (mLiCallbackIAPPurchase != null) {
                        mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_GOOD, virtualItem, new LiErrorHandler(LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, "Server verifcation failed, item wasn't purchase"));
                    }
                    return;
                }
                if (mLiCallbackIAPPurchase != null) {
                    if (returnValue) {
                        mLiCallbackIAPPurchase.postActionFinisedSuccessfully(IAP.LiIapAction.BUY_VIRTUAL_GOOD, virtualItem);
                    } else {
                        mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_GOOD, virtualItem, new LiErrorHandler(LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, "Server verifcation failed, item wasn't purchase"));
                    }
                }
                LiIapDBmanager.getInstance().deletePayLoad(developerPayload);
                if (returnValue) {
                    // handle user profile.
                    updateUserSpentProfile(0, itemVG.VirtualGoodID, false);
                }
            }
        }
    }

    private static void updateUserSpentProfile(final float price, final String id, final boolean isVirtualCurrency) {

        // Runs on a new thread so the profile writes to shared preferences and the DB do not block
        // the purchase callback path.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ProfileData.getInstance().ProfileDataSpendCount = ProfileData.getInstance().ProfileDataSpendCount + 1;
                ProfileData.getInstance().ProfileDataSpendMax = ProfileData.getInstance().ProfileDataSpendMax > price ? ProfileData.getInstance().ProfileDataSpendMax : price;
                ProfileData.getInstance().ProfileDataSpendTotal += price;
                // Running average from the updated totals. Example: count 2, total 10, max 6 and a
                // purchase of 4 give count 3, max 6, total 14 and average about 4.67.
                ProfileData.getInstance().ProfileDataSpendAvg = ProfileData.getInstance().ProfileDataSpendTotal / ProfileData.getInstance().ProfileDataSpendCount;

                try {
                    if (isVirtualCurrency) {
                        ProfileData.getInstance().ProfileDataLastPurchasedVC = id;
                        ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVC, id);
                        LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_BOUGHT);
                    } else {
                        ProfileData.getInstance().ProfileDataVGBuyCounter++;
                        ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataVGBuyCounter, ProfileData.getInstance().ProfileDataVGBuyCounter);
                        ProfileData.getInstance().ProfileDataLastPurchasedVG = id;
                        ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVG, id);
                        LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_BOUGHT);
                    }
                } catch (LiJSONException e1) {
                    LiLogger.logError(TAG + ": updateUserSpentProfile", "Error updateUserSpentProfile " + e1.getMessage());
                }
                try {
                    // Saves the whole profile dictionary to shared preferences before the DB
                    // update.
                    getSharedPrefrences().putMapValueToSharedPref(ProfileData.getInstance().dictionaryRepresentation(), LiRequestConst.getUserProfilePrefs());
                } catch (LiJSONException e1) {
                    LiLogger.logError(TAG + ": updateUserProfile", "Error updateUserSpentProfile " + e1.getMessage());
                }
                try {
                    ZenlaNoManager.getDatasource().updateProfile(ZenlaNoDBmanager.ProfileType.PROFILE_SPENT);
                } catch (LiJSONException e1) {
                    LiLogger.logError(TAG + ": UserSpentProfile", "Error Failed Updating User Spent Profile Data update");
                }
            }
        }).start();

    }

    public static boolean AppStorePurchaseItem(String receipt, String signedData, VirtualCurrency item, String developerPayload, long purchaseTime) throws LiErrorHandler {

        // Real-money currency purchase: the signature, signed data, payload and purchase time go
        // to LiIapDoActions for verification and crediting.
        return LiIapDoActions.PurchaseVirtualCurrency(item, signedData, receipt, developerPayload, purchaseTime);

    }

    public static boolean AppStorePurchaseItem(String receipt, String signedData, VirtualGood item, String developerPayload, long purchaseTime) throws LiErrorHandler {

        // Real-money goods purchase, routed to purchaseProductWithRealMoney with the same receipt
        // data.
        return LiIapDoActions.purchaseProductWithRealMoney(item, signedData, receipt, developerPayload, purchaseTime);
    }

    public static boolean AppStorePurchaseTestItems(VirtualCurrency item) throws LiErrorHandler {
        // Test purchases credit the currency directly through the grant action, without any
        // receipt.
        return LiIapDoActions.GiveVirtualCurrency(item);
    }

    /**
     * Return the static Handler, this handler responsible of sending calback request through the main thread.
     *
     * @return
     */
    public static Handler getHandler() {
        return mHandler;
    }

    public static void dispose() {
        // Releases the helper's billing connection before the singleton is cleared, so the next
        // getInstance call builds a fresh manager.
        if (instance != null && getInstance().mHelper != null) {
            getInstance().mHelper.dispose();
        }
        getInstance().mHelper = null;
        instance = null;
    }

    public static void queryInventoryAsync(LiIabHelper.QueryInventoryFinishedListener listener) {
        if (instance != null && getInstance().mHelper != null) {
            // Without a manager or a helper this does nothing and the listener is never called.
            getInstance().mHelper.queryInventoryAsync(listener);
        }
    }

    public static void consumeAsync(LiPurchase purchase, LiIabHelper.OnConsumeFinishedListener listener) {
        if (instance != null && getInstance().mHelper != null) {
            // Same guard as queryInventoryAsync; with no helper the listener is never called.
            getInstance().mHelper.consumeAsync(purchase, listener);
        }
    }

    public static void handleFailedOnActivityResultRequests() {
        if (instance != null && getInstance().mHelper != null) {
            try {
                // The listener is empty, so nothing happens here with the inventory result. An
                // IllegalStateException from the helper is logged instead of passed on.
                getInstance().mHelper.queryInventoryAsync(new LiIabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(LiIabResult result, LiInventory inv) {
                    }
                });
            } catch (IllegalStateException ex) {
                LiLogger.logError(TAG, ex.getMessage());
            }

        }
    }

    public static LiInventory restoreActionAfterFirstUpgrade() throws LiIabException {
        if (instance != null && getInstance().mHelper != null) {

            // Blocking inventory query; returns null when there is no manager or helper, and
            // billing errors arrive as LiIabException.
            return getInstance().mHelper.queryInventory(true, null);
        }
        return null;
    }

    public static VirtualGood getVirtualGoodById(String id) {

        // Non-deal goods are found by their index in the full list; IDs not in virtualGoodKeyMap
        // are looked up among deals, and unknown IDs give null.
        final Integer index = virtualGoodKeyMap.get(id);
        VirtualGood returnValue = null;
        if (index != null) {
            // With keyMap C to 1, this returns element 1 of the list that keyMap was built with.
            returnValue = getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL).get(index);
        } else {
            returnValue = virtualGoodDealsKeyMap.get(id);
        }
        return returnValue;
    }


    /**
     * Wrapping the get element from the hash map with virtual good id as
     * key and the value is the virtual good deal.
     *
     * @param id of the virtual good deal
     * @return VirtualGood
     */
    public static VirtualGood getVirtualGoodDealById(String id) {
        // Null when the ID is not a loaded deal.
        return virtualGoodDealsKeyMap.get(id);
    }


    /**
     * Wrapping the get element from the HashMap which his key is virtual
     * currency id and it's value is the virtual currency.
     *
     * @param id of the virtual currency deal.
     * @return VirtualCurrency
     */
    public static VirtualCurrency getVirtualCurrencyDealById(String id) {
        // Filled only by loads that run with setProductMap set to true.
        return virtualCurrencyDealsKeyMap.get(id);
    }

    public static VirtualCurrency getVirtualCurrencyById(String id) {
        // Covers both deal and non-deal currencies, since loadVirtualCurrencyList puts every
        // verified currency into this map.
        return virtualCurrencyKeyToObjectMap.get(id);
    }

    public static List<VirtualGoodCategory> getAllVirtualGoodsCategory() {
        // Returns the shared list; it is null until a category load has finished.
        return virtualGoodCategoryList;
    }

    public static void refreshStore(LiRequestConst.RequestCallback.LiCallbackGetStoreCallback liCallbackGetStoreCallback) throws LiErrorHandler {
        // Always asynchronous, and the given callback replaces the one stored by any earlier
        // initStore call.
        initStore(LiFrameworkConstants.RequestType.A_SYNC, liCallbackGetStoreCallback);
    }

    @Override
    public void hasNewUser(LiRequestConst.RequestAction action, boolean doesHaveFb) {
        // Drops the cached server GETs and resets goods inventory and promotions before
        // reinitialising, so no data from the old user remains.
        ZenlaNoDBmanager.getDatasource().resetDBGetTable();
        int i = LiInventoryManager.getInstance().resetVirtualGoodInventory();
        LiLogger.logDebug(TAG, "Reseted " + String.valueOf(i) + " Inventory elements");
        LiPromoManager.resetPromotion();
        try {
            // A failure to reinitialise or reload the inventory is only printed; the reset steps
            // above stay in effect.
            LiObjRequest.initRenbedorAfterUserChanged();
            LiInventoryManager.getInstance().reloadVirtualGoodInventory();
        } catch (LiErrorHandler liErrorHandler) {
            liErrorHandler.printStackTrace();
        }
    }
}
