/*
 * Carries out the client's in-app purchase operations: using, giving and buying virtual goods, and
 * giving, buying and spending virtual currency. Each operation checks its input and the balance or
 * inventory, changes the stored balance or inventory, records an IapAction, and then calls
 * LiIAPmanagerInterface.sendActions. With false, a send error is only printed. With true, used for
 * real-money purchases, the returned response decides whether inventory or balance is credited.
 * Balances are read from shared preferences, and profile counters are kept both in ProfileData's
 * JSON and in shared preferences. signObject separately stamps database rows with a hash of
 * selected fields.
 */
package renbedor.kit.IAP.Data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiCryptography;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager;
import renbedor.ZenlaNo.promotion.sessions.ProfileData;
import renbedor.ZenlaNo.promotion.sessions.ProfileDataData;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.managers.LiBalanceManager;
import renbedor.kit.IAP.managers.LiIAPActionBuilder;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.IAP.managers.LiInventoryManager;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualCurrency.VirtualCurrencyData;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGood.VirtualGoodData;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Holds only static operations. It extends ZenlaNoManager to reach the inherited currentUser,
 * isOnline, ANDROID_PLATFORM and getSharedPrefrences.
 */
public class LiIapDoActions extends ZenlaNoManager
{
    /**
     * Log tag used for the warnings below.
     */
    private static String TAG = LiIapDoActions.class.getSimpleName();

    public LiIapDoActions()
    { 
    }

    /**
     * Consumes quantity uses of a good and returns true. It throws INPUT_VALUES_ERROR when the
     * good is null, quantity is 0 or the good names a related good. It throws
     * INSUFFICIENT_INVENTORY_FROM_HD when the inventory is below VirtualGoodQuantity times
     * quantity. For example, quantity 5 per use and 2 uses need an inventory of at least 10.
     */
    public static synchronized boolean UseVirtualGood(VirtualGood virtualGood, int quantity) throws LiErrorHandler
    {
        if(virtualGood == null || quantity == 0 )
        {
            LiLogger.logWarning(TAG, "Invalid values");
            throw  new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR);
        }
        VirtualGood inventoryProduct = virtualGood;
        // Any non-empty related id makes the call fail before any inventory, action or profile
        // state is touched.
        if(virtualGood.VirtualGoodRelatedVirtualGood != null && !virtualGood.VirtualGoodRelatedVirtualGood.equals(""))
        {
            LiLogger.logWarning(TAG, "Invalid values, Can't Use this virtualGood, Use the realted virtualGood ");
                    throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR);
        }
        // This total drives the inventory check and is also stored on the action as the related
        // quantity.
        int relatedQauntity = virtualGood.VirtualGoodQuantity * quantity;
        if(inventoryProduct.VirtualGoodUserInventory >=  relatedQauntity)
        {
            // Inventory is lowered before the action is stored, then reloaded afterwards, so the
            // in-memory good reflects the stored count. updateInventory multiplies by the good's
            // quantity itself, so it is given the count of uses.
            LiInventoryManager.getInstance().updateInventory(inventoryProduct, -quantity);
            // The action is a consume with zero price and credit, stamped with the current user,
            // the online state and the sandbox flag.
            IapAction action = new IapAction();
            action.IapActionLocalPurchaseDate = new GregorianCalendar();
            action.IapActionVirtualGood = virtualGood;
            action.IapActionCredit = 0;
            action.IapActionPrice = 0;
            action.IapActionPlatform = ANDROID_PLATFORM;
            action.IapActionUser = currentUser;
            action.IapActionIsOnline = isOnline;
            action.IapActionIsSandBox = LiConfigInner.isSandbox();
            action.IapActionQuantity = quantity;
            action.IapActionRelatedVirtualGood = virtualGood.VirtualGoodRelatedVirtualGood;
            action.IapActionRelatedVirtualGoodQuantity = relatedQauntity;
            action.IapActionKind = LiIAPConsts.IAPKind.ProductConsume.ordinal();
            // Consume actions get a receipt built here from a random UUID followed by the current
            // time in milliseconds.
            action.IapActionReceipt = UUID.randomUUID()+String.valueOf( new Date().getTime());

            // The action is stored before sendActions is called below.
            action.AddIapActionLocaly();

            LiInventoryManager.getInstance().reloadVirtualGoodInventory();

            // A JSON failure is only logged, and the preference write below still records the last
            // used good.
            try {
                ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataLastUsedVG, virtualGood.VirtualGoodID);
            } catch (LiJSONException e) {

                LiLogger.logError(LiIapDoActions.class.getSimpleName() + " UseVirtualGood",  "Error updating last Used VG");
            }

            getSharedPrefrences().putStringValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataLastUsedVG.toString(), virtualGood.VirtualGoodID, LiRequestConst.getUserProfilePrefs());

            // Sending is best effort: a LiErrorHandler is printed, the stored action stays, and
            // the method still returns true.
            try {
                LiIAPmanagerInterface.sendActions(false);
            } catch (LiErrorHandler liErrorHandler) {
                liErrorHandler.printStackTrace();
            }

            return true;
        }
        else{
            LiLogger.logWarning(TAG, "No inventory availble for use to " + virtualGood.VirtualGoodTitle);
                    throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INSUFFICIENT_INVENTORY_FROM_HD,
                            "No inventory availble for use to " + virtualGood.VirtualGoodTitle);
        }
    }


    /**
     * Buys a good with main or secondary virtual currency. RealMoney returns false with no change,
     * because real-money goods go through purchaseProductWithRealMoney.
     */
    public static synchronized boolean PurchaseProduct(VirtualGood product,int quantity, IAP.LiCurrency currency) throws LiErrorHandler
    {
        if(currency != IAP.LiCurrency.RealMoney)
            return  purchaseOrGiveProduct(product, quantity, currency, true);
        else
            return false;
    }
    /**
     * Grants a good without charging: with a null currency and isPurchase false the balance switch
     * is skipped and credit stays 0.
     */
    public static synchronized boolean GiveProduct(VirtualGood product, int quantity) throws LiErrorHandler
    {
        return  purchaseOrGiveProduct(product, quantity, null, false);
    }

    /**
     * Records a purchase of one unit bought with real money, using the store receipt and signed
     * data. It then lets purchaseVirtualGood confirm it with the server before inventory is added.
     * A related good is resolved first so the action carries the product that holds the inventory.
     */
    public static synchronized boolean purchaseProductWithRealMoney(VirtualGood virtualGood, String signedData, String receipt, String developerPayload, long purchaseTime) throws LiErrorHandler
    {
        boolean isRelated = false;
        VirtualGood inventoryProduct = virtualGood;
        if(isRelated(virtualGood))
        {
            isRelated = true;
            inventoryProduct = getRelated(virtualGood);
        }
        // The action is built with credit 0, quantity 1 and RealMoney, and it is flagged as
        // related when the good links to another.
        IapAction action = LiIAPActionBuilder.buildIAPActionVirtualGood(virtualGood, 0, 1, true, true, isRelated, IAP.LiCurrency.RealMoney, inventoryProduct);
        action.IapActionReceipt = receipt;
        action.IapActionSignedData = signedData;
        action.IapActionIsOnline = true;
        try {
            // A verbose log of the server form of the action; a JSON failure is only printed.
            Log.v("actionIAP",action.dictionaryRepresentationToServer().toString());
        } catch (LiJSONException e) {
            e.printStackTrace();
        }
        // The action is stored first. Inventory changes only when the server accepts it; otherwise
        // the LiErrorHandler from purchaseVirtualGood reaches the caller and the stored action
        // remains.
        action.AddIapActionLocaly();
        return  purchaseVirtualGood(virtualGood);
    }

    /**
     * Shared path for buying and giving goods, in this order: validate, check the per-user
     * maximum, charge the balance (purchases only), record the last purchased good (related
     * purchases only), add inventory, build the action, then send. A throw during validation or
     * charging leaves the inventory untouched.
     */
    private static synchronized boolean purchaseOrGiveProduct(VirtualGood virtualGood, int quantity, IAP.LiCurrency currency, boolean isPurchase) throws LiErrorHandler
    {
        if(virtualGood == null || quantity == 0 )
        {
            LiLogger.logWarning(TAG, "Invalid values");
            throw  new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR);

        }
        boolean isRelated = false;
        VirtualGood inventoryProduct = virtualGood;
        int credit = 0;
        // Quantity used only for the max-for-user check; related goods count in units of the related item
        int requestedQuantity = quantity;
        if(isRelated(virtualGood))
        {
            isRelated = true;
            inventoryProduct = getRelated(virtualGood);
            // For a related good the count is scaled into units of the related item. For example,
            // 3 per good, 2 per related item and quantity 4 give 24.
            requestedQuantity = virtualGood.VirtualGoodQuantity * inventoryProduct.VirtualGoodQuantity * quantity;
        }

        // A VirtualGoodMaxForUser of 0 means no limit. Otherwise the requested good's own
        // inventory plus the requested count must not exceed it. For example, with a max of 10, an
        // inventory of 8 and 3 requested, 11 is over 10, so it throws.
        if(virtualGood.VirtualGoodMaxForUser != 0 && virtualGood.VirtualGoodMaxForUser  < virtualGood.VirtualGoodUserInventory  + requestedQuantity )
        {
            LiLogger.logWarning(TAG, "Quantity of VirtualGood can't exceed VirtualGoodMaxForUser value ");
            throw  new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR,
                    "Quantity of VirtualGood can't exceed VirtualGoodMaxForUser value " );
        }

        if(isPurchase)
        {
            // Only reached on the purchase path, where currency is supplied by PurchaseProduct.
            switch (currency){
                case MainCurrency:
                    String CurrencyTag = LiRequestConst.getSpUserMainCurrency();
                    // The balance comes from shared preferences, not from currentUser.
                    int balance = getSharedPrefrences().getIntValueFromSharedPref(CurrencyTag);
                    // A price of 0 in this currency makes the good unavailable in it, so the
                    // purchase is rejected instead of being free.
                    if(virtualGood.VirtualGoodMainCurrency == 0){
                        LiLogger.logWarning(TAG, "VirtualGood is not available in this currency");
                        throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Virtual Good Credit can't be 0");
                    }
                    // For example, a price of 50 and quantity 3 need a balance of at least 150; a
                    // balance of 200 becomes 50.
                    if(virtualGood.VirtualGoodMainCurrency * quantity <= balance)
                    {
                        // credit keeps the unit price; the total is passed separately to
                        // updateUserBalance, and the quantity goes to the action builder.
                        credit = virtualGood.VirtualGoodMainCurrency;
                        balance -= virtualGood.VirtualGoodMainCurrency * quantity;
                        currentUser.UserMainCurrencyBalance = balance;
                        // The new balance and the amount spent are passed with false.
                        // increaseUsersBalance passes true for additions.
                        LiIAPmanagerInterface.updateUserBalance(balance,currency, virtualGood.VirtualGoodMainCurrency * quantity, false);

                        // The buy counter is raised in memory, then mirrored into the profile JSON
                        // and the user profile preferences.
                        ProfileData.getInstance().ProfileDataVGBuyCounter ++;

                        try {
                            ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataVGBuyCounter, ProfileData.getInstance().ProfileDataVGBuyCounter);
                        } catch (LiJSONException e) {
                            LiLogger.logError(LiIapDoActions.class.getSimpleName() + " purchaseOrGiveProduct", "Error updatingProfileDataVGBuyCounter");

                        }
                        getSharedPrefrences().putIntValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataVGBuyCounter.toString(), ProfileData.getInstance().ProfileDataVGBuyCounter, LiRequestConst.getUserProfilePrefs());


                    }
                    else{
                        // On a shortfall the not-enough-balance flag is set and the BALANCE_LOW
                        // event is checked before throwing. The balance and inventory stay
                        // unchanged.
                        getSharedPrefrences().putBoolValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataNotEnoughBalance.toString(), true, LiRequestConst.getUserProfilePrefs());
                        LiLogger.logWarning(TAG, "Insufficient Main currency Credit");
                        LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_LOW);
                        throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY, "Insufficient Pain currencyCredit");


                    }
                    break;
                case SencondaryCurrency:
                    CurrencyTag = LiRequestConst.getSpUserSecondryCurrency();
                    balance = getSharedPrefrences().getIntValueFromSharedPref(CurrencyTag);
                    if(virtualGood.VirtualGoodSecondaryCurrency == 0){
                        LiLogger.logWarning(TAG, "VirtualGood is not available in this currency");
                        throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Virtual Good Credit can't be 0");
                    }
                    if(virtualGood.VirtualGoodSecondaryCurrency * quantity <= balance)
                    {
                        credit = virtualGood.VirtualGoodSecondaryCurrency;
                        balance -= virtualGood.VirtualGoodSecondaryCurrency * quantity;
                        currentUser.UserSecondaryCurrencyBalance = balance;
                        LiIAPmanagerInterface.updateUserBalance(balance,currency, virtualGood.VirtualGoodSecondaryCurrency * quantity, false);

                        // Unlike the main-currency branch, this branch notifies the
                        // balance-changed callback when one is registered, using the balance read
                        // back through IAP.getUserCurrencyBalance.
                        if(LiBalanceManager.getInstance().mLiCallbackIAPBalanceChanged != null)
                        {
                            LiBalanceManager.getInstance().mLiCallbackIAPBalanceChanged.postPurchaseFinisedSuccessfully(currency, IAP.getUserCurrencyBalance(currency) );
                        }

                        try{
                            ProfileData.getInstance().ProfileDataVGBuyCounter ++;
                            ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataVGBuyCounter, ProfileData.getInstance().ProfileDataVGBuyCounter);
                        }
                        catch (LiJSONException e){
                            LiLogger.logError(LiIapDoActions.class.getSimpleName() + " purchaseOrGiveProduct", "Error updatingProfileDataVGBuyCounter");
                        }

                        getSharedPrefrences().putIntValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataVGBuyCounter.toString(), ProfileData.getInstance().ProfileDataVGBuyCounter, LiRequestConst.getUserProfilePrefs());


                    }
                    else{
                        getSharedPrefrences().putBoolValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataNotEnoughBalance.toString(), true, LiRequestConst.getUserProfilePrefs());
                        LiLogger.logWarning(TAG, "Insufficient Secondary currency Credit");
                        LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_LOW);
                        throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INSUFFICIENT_SECOND_CURRENCY, "Insufficient Secondary currency Credit" );

                    }
                    break;
                // Any other currency only sets the tag; no balance is read or charged.
                default:
                    CurrencyTag = LiRequestConst.getSpUserMainCurrency();
                    break;
            }
        }

        // The last purchased id is that of the related product holding the inventory, and it is
        // recorded only for related purchases.
        if(isPurchase && isRelated)
        {
            ProfileData.getInstance().ProfileDataLastPurchasedVG = inventoryProduct.VirtualGoodID;
            try {
                ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVG, ProfileData.getInstance().ProfileDataLastPurchasedVG);
            } catch (LiJSONException e) {
                LiLogger.logError(LiIapDoActions.class.getSimpleName() + " purchaseOrGiveProduct",  "Error ProfileDataLastPurchasedVG");

            }

            getSharedPrefrences().putStringValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVG.toString(), ProfileData.getInstance().ProfileDataLastPurchasedVG, LiRequestConst.getUserProfilePrefs());
        }

        // Inventory is raised by the requested good and quantity only after any charge has
        // succeeded.
        LiInventoryManager.getInstance().updateInventory(virtualGood, quantity);
        // The action receives the unit credit, which stays 0 for gifts.
        LiIAPActionBuilder.createIAPVirtualGoodAction(virtualGood, credit, quantity, isPurchase, isRelated, currency, inventoryProduct);
        try {
            LiIAPmanagerInterface.sendActions(false);
        } catch (LiErrorHandler liErrorHandler)
        {
            liErrorHandler.printStackTrace();
        }
        return true;
    }

    /**
     * Grants currency without payment. It passes no signed data, a receipt built from a random
     * UUID and the current milliseconds, an empty payload and the current time as the purchase
     * time.
     */
    public static synchronized boolean GiveVirtualCurrency(VirtualCurrency item) throws LiErrorHandler
    {
        return PurchaseAndGiveVirtualCurrency(item, null, (UUID.randomUUID().toString() + String.valueOf(new Date().getTime())), "", (new GregorianCalendar()).getTimeInMillis(), false);
    }


    public static synchronized boolean PurchaseVirtualCurrency(VirtualCurrency item, String signedData, String receipt, String developerPayload, long purchaseTime) throws LiErrorHandler
    {
        return PurchaseAndGiveVirtualCurrency(item, signedData, receipt, developerPayload, purchaseTime, true);
    }


    /**
     * Records the currency action first. A purchase is credited only after purchaseVirualCurrency
     * gets a successful server response. A gift is sent best effort and then credited whatever the
     * outcome of the send.
     */
    protected static synchronized boolean PurchaseAndGiveVirtualCurrency(VirtualCurrency item, String signedData, String receipt, String developerPayload, long purchaseTime, boolean isPurchase) throws LiErrorHandler
    {
        LiIAPActionBuilder.createIAPPurchaseVirtualCurrency(item, isPurchase, signedData, receipt, purchaseTime);
        if(isPurchase)
        {
            purchaseVirualCurrency(item);
        }
        else{
            try {
                LiIAPmanagerInterface.sendActions(false);
            } catch (LiErrorHandler liErrorHandler) {
                liErrorHandler.printStackTrace();
            }
            increaseUsersBalance(item.VirtualCurrencyCredit, item.VirtualCurrencyKind);
        }
        return true;
    }

    /**
     * Adds incrementValue to currentUser's in-memory balance of that kind and passes the new total
     * and the increment to updateUserBalance with true. A kind other than main or secondary
     * changes nothing.
     */
    private static synchronized void increaseUsersBalance(int incrementValue, IAP.LiCurrency currency)
    {
        switch (currency) {
            case MainCurrency:
                String CurrencyTag = LiRequestConst.getSpUserMainCurrency();
                getSharedPrefrences().getIntValueFromSharedPref(CurrencyTag);
                currentUser.UserMainCurrencyBalance += incrementValue;
                LiIAPmanagerInterface.updateUserBalance(currentUser.UserMainCurrencyBalance,currency, incrementValue, true);
                break;
            case SencondaryCurrency:
                CurrencyTag = LiRequestConst.getSpUserSecondryCurrency();
                getSharedPrefrences().getIntValueFromSharedPref(CurrencyTag);
                currentUser.UserSecondaryCurrencyBalance += incrementValue;
                LiIAPmanagerInterface.updateUserBalance(currentUser.UserSecondaryCurrencyBalance,currency, incrementValue, true);
                break;
        }
    }


    /**
     * Spends the item's credit from the balance of its kind; any kind other than MainCurrency
     * reads the secondary balance. For example, a balance of 30 and a credit of 10 leave 20. On a
     * shortfall, main and secondary throw their own error after BALANCE_LOW. false is returned
     * only for another kind without enough funds.
     */
    public static synchronized boolean UseVirtualCurrency(VirtualCurrency item) throws LiErrorHandler
    {
        int balance;
        int newBalance;
        if(item.VirtualCurrencyKind.equals(IAP.LiCurrency.MainCurrency))
        {
            balance = getSharedPrefrences().getIntValueFromSharedPref(LiRequestConst.getSpUserMainCurrency());
            LiRequestConst.getSpUserMainCurrency();

        }
        else
        {
            balance = getSharedPrefrences().getIntValueFromSharedPref(LiRequestConst.getSpUserSecondryCurrency());
            LiRequestConst.getSpUserSecondryCurrency();

        }

        if(balance >= item.VirtualCurrencyCredit)
        {

            newBalance = balance - item.VirtualCurrencyCredit;

            // Unlike the goods paths, currentUser is not set here; the new balance goes only
            // through updateUserBalance.
            LiIAPmanagerInterface.updateUserBalance(newBalance,item.VirtualCurrencyKind, item.VirtualCurrencyCredit, false);

            LiIAPActionBuilder.createIAPUseCurrencyAction(item);

            try {
                LiIAPmanagerInterface.sendActions(false);
            } catch (LiErrorHandler liErrorHandler) {
                liErrorHandler.printStackTrace();
            }

            return true;
        }
        else
        {
            switch (item.VirtualCurrencyKind)
            {
                case MainCurrency:
                    LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_LOW);
                    throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY);
                case SencondaryCurrency:
                    LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_LOW);
                    throw  new LiErrorHandler(LiErrorHandler.RenbedorResponse.INSUFFICIENT_SECOND_CURRENCY);

            }


        }
        return  false;
    }

    /**
     * True exactly when the related id is non-null and non-empty.
     */
    public static Boolean isRelated(VirtualGood virtualGood)
    {
        if(virtualGood.VirtualGoodRelatedVirtualGood != null && !virtualGood.VirtualGoodRelatedVirtualGood.equals("") )
            return  true;
        return false;
    }

    /**
     * Looks the related good up by its id and returns null when the good has no related id.
     */
    public static VirtualGood getRelated(VirtualGood virtualGood)
    {
        VirtualGood inventoryProduct = null;
        if(virtualGood.VirtualGoodRelatedVirtualGood != null && !virtualGood.VirtualGoodRelatedVirtualGood.equals(""))
            inventoryProduct = LiIAPmanagerInterface.getVirtualGoodById(virtualGood.VirtualGoodRelatedVirtualGood);
        return inventoryProduct;

    }


    /**
     * For every row of the cursor it builds a signature dictionary for the table and writes a
     * SHA-1 of the MD5 of its JSON text into COL_IAP_HASH of the matching row. Tables other than
     * the three listed give an empty object, so nothing is written. Errors are printed per row and
     * the loop goes on. The cursor is closed here, also when it is empty.
     */
    public static void signObject(Cursor cursor, String tableName){


        if(cursor.getCount() < 1){
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The id column is named after the table, for example "VirtualGood" gives
            // "VirtualGoodID", and its value selects the row to update.
            int col = cursor.getColumnIndex(tableName + "ID");
            String value = cursor.getString(col);

            String[] strArgs = {value};

            LiJSONObject currnetObject=new LiJSONObject();
            try {
                if (tableName.compareTo("VirtualCurrency") == 0) {
                    VirtualCurrency storeItem = new VirtualCurrency(cursor);
                    currnetObject = VCgetDictionaryForSignature(storeItem);

                } else if (tableName.compareTo("VirtualGood") == 0) {
                    VirtualGood virtualGood = new VirtualGood(cursor);
                    currnetObject = VGgetDictionaryForSignature(virtualGood);

                } else if (tableName.compareTo("IapAction") == 0) {
                    IapAction iapAction = new IapAction(cursor);
                    currnetObject = iapAction.dictionaryRepresentation();
                }

                // An empty or null object means nothing was signed for this row, so no update is
                // made.
                if (currnetObject != null && currnetObject.length() != 0){
                    ContentValues values = new ContentValues();
                    try {
                        // The hash is chained: the SHA-1 is taken of the MD5 hex string, not of
                        // the JSON itself.
                        String md5 = LiCryptography.MD5(currnetObject.toString());
                        values.put(ZenlaNoDBBuilder.COL_IAP_HASH, LiCryptography.HashSHA1(md5));
                        ZenlaNoManager.getDatasourceWriter().update(tableName, values, tableName + "ID =? ", strArgs);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (LiErrorHandler liErrorHandler) {
                        liErrorHandler.printStackTrace();
                    }
                }
            } catch (LiJSONException e) {
                e.printStackTrace();
            } catch (LiErrorHandler liErrorHandler) {
                liErrorHandler.printStackTrace();
            }

            cursor.moveToNext();
        }
        cursor.close();
    }


    /**
     * Only these six fields feed the good's hash. Changing any other field leaves the stored hash
     * the same, while adding or reordering fields here changes the JSON text and so every hash
     * computed afterwards.
     */
    public static LiJSONObject VGgetDictionaryForSignature(VirtualGood item) throws LiJSONException{
        LiJSONObject dic = new LiJSONObject();

        dic.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodID, item.VirtualGoodID);
        dic.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory, item.VirtualGoodUserInventory);
        dic.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodQuantity, item.VirtualGoodQuantity);
        dic.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodMainCurrency, item.VirtualGoodMainCurrency);
        dic.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodSecondaryCurrency, item.VirtualGoodSecondaryCurrency);
        dic.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodGoogleIdentifier, item.VirtualGoodGoogleIdentifier);

        return dic;

    }

    /**
     * Only these four fields feed the currency's hash.
     */
    public static LiJSONObject VCgetDictionaryForSignature(VirtualCurrency item) throws LiJSONException{
        LiJSONObject dic = new LiJSONObject();

        dic.put(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyID, item.VirtualCurrencyID);
        dic.put(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyCredit, item.VirtualCurrencyCredit);
        dic.put(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyPrice, item.VirtualCurrencyPrice);
        dic.put(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier, item.VirtualCurrencyGoogleIdentifier);

        return dic;
    }

    /**
     * Sends with true and credits the balance only when both the overall response and the last
     * action response succeed. It then writes the current spend count, unchanged here, to the
     * preferences. A failed overall response throws with its type; a failed action throws that
     * action's error from isPurcahseValid.
     */
    private static synchronized boolean purchaseVirualCurrency(VirtualCurrency item) throws LiErrorHandler
    {
        LiRequestConst.LiObjResponse response = LiIAPmanagerInterface.sendActions(true);
        if(response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL && isPurcahseValid(response))
        {
            increaseUsersBalance(item.VirtualCurrencyCredit, item.VirtualCurrencyKind);
            getSharedPrefrences().putFloatValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataSpendCount.toString(), ProfileData.getInstance().ProfileDataSpendCount, LiRequestConst.getUserProfilePrefs());

            return true;
        }
        else {
            throw  new LiErrorHandler(response.LiRespType);
        }

    }


    /**
     * Same check as for currency, but on success it adds exactly one unit to the bought good's
     * inventory.
     */
    private static synchronized boolean purchaseVirtualGood(VirtualGood item) throws LiErrorHandler
    {
        LiRequestConst.LiObjResponse response = LiIAPmanagerInterface.sendActions(true);
        if(response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL && isPurcahseValid(response))
        {

            LiInventoryManager.getInstance().updateInventory(item, 1);
            getSharedPrefrences().putFloatValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataSpendCount.toString(), ProfileData.getInstance().ProfileDataSpendCount, LiRequestConst.getUserProfilePrefs());

            return true;
        }
        else {

            throw  new LiErrorHandler(response.LiRespType);
        }

    }


    /**
     * A null or empty response throws NULL_ITEM. Otherwise only the last action result is
     * inspected: success returns true and anything else throws its ActionError, so false is never
     * returned.
     */
    private static boolean isPurcahseValid(LiRequestConst.LiObjResponse response) throws LiErrorHandler
    {
        if(response == null   || response.actionResponseList == null ||  response.actionResponseList.size() == 0 )
        {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.NULL_ITEM, "LiObjResponse is Null");
        }


        LiRequestConst.ActionResponse actionResponse = response.actionResponseList.get(response.actionResponseList.size() - 1);

        if(actionResponse.ActionResponse == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
            return true;

        throw actionResponse.ActionError;

    }
}
