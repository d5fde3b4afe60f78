/*
 * Decides which locally stored promotions fire for an app, game, balance, inventory, level or
 * custom event, marks them and can show one. The static checks load the candidates for the event
 * and the user's spend and use profiles, drop virtual-good deals the user cannot afford, and apply
 * a per-event filter check. For each match they record analytics, then build a PromotionID IN(...)
 * clause that updates the status of every match at once. A lazily created singleton is the
 * callback for the server fetch: a finished promotion download starts an inventory refresh, and
 * that refresh's completion is forwarded to the caller's callback, which is kept in a shared
 * field.
 */
package com.renbedor.Promotion;

import android.app.Activity;
import android.content.ContentValues;

import renbedor.ZenlaNo.AnAction;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.communication.LiRequestConst.RequestCallback.LiCallbackGetPromotion;
import renbedor.ZenlaNo.communication.LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager.Actionkind;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager.EventActions;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.ZenlaNo.promotion.sessions.ProfileData;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IAP.LiCurrency;

import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.Promotion.PromotionData.LiFieldPromotion;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.List;

/**
 * Holds the promotion logic in static methods; the single instance exists only to receive request
 * callbacks for getPromotions.
 */
class LiPromoManagerInner extends ZenlaNoManager implements
        LiCallbackGetPromotion, LiCallbackGetVirtualGoodInventory {

    /**
     * JSON key that carries a custom event's name, read from both the raised event data and the
     * promotion's filter parameters, so the two sides must use the same key.
     */
    public static final String CUSTOME_NAME = "name";

    /**
     * Creates the instance on first use and returns the same one afterwards, so every request
     * registers the same callback object.
     */
    public static LiPromoManagerInner getInstance() {
        if (instance == null) {
            instance = new LiPromoManagerInner();
        }
        return instance;
    }
    public static LiPromoManagerInner instance = null;
    /**
     * Caller's callback for the current getPromotions run; a second getPromotions call before
     * completion replaces it, and it is set to null after one success or failure is delivered.
     */
    LiCallbackGetPromotion callback;

    private static String TAG = LiPromoManagerInner.class.getCanonicalName();

    private LiPromoManagerInner() {}

    /**
     * Checks without currency or event data; events whose check reads jsonData should use the
     * longer overloads.
     */
    public static boolean checkPromos(EventActions event) {
        return checkPromos(event, null, null);
    }

    /**
     * Checks and marks matches but shows nothing, because the Activity and result callback are
     * null.
     */
    public static boolean checkPromos(EventActions event,
                                      LiCurrency currency, LiJSONObject jsonData) {
        return checkPromos(event, currency, jsonData, null, null);
    }

    /**
     * Returns true when at least one promotion matched the event. Each match is logged through
     * updateEligible and its ID added to one IN clause, so the database status update runs once
     * per call. When an Activity is given, the first promotion the clause selects is shown with
     * the given result callback.
     */
    public static boolean checkPromos(EventActions event,
                                      LiCurrency currency, LiJSONObject jsonData, Activity activity, LiPromotionResultCallback liPromotionResultCallback) {
        boolean returnValue = false;
        // The clause is closed only after the loop; every appended ID ends with a comma that is
        // later replaced by the closing bracket.
        StringBuilder strBuilder = new StringBuilder(
                "Where PromotionID IN(");
        // Candidates are already narrowed by event and by the current spend and use profiles; with
        // none left the method returns false before any filter runs.
        List<Promotion> lstPromotions = Promotion.getArrayWithQuery(event,ProfileData.getInstance().ProfileDataSpendProfile,ProfileData.getInstance().ProfileDataUseProfile);
        if (lstPromotions.size()==0){
            return false;
        }
        for (Promotion promo : lstPromotions) {
            // A DEAL_VG promotion whose virtual good the user cannot afford is skipped before any
            // event check, so it is never marked or shown.
            if (!validateBalanceForActionKingDealVG(promo)) {
                continue;
            }
            // Events without a case here add nothing, so such a promotion is not marked and cannot
            // set the result to true.
            switch (event) {
                case APP_START:
                case APP_STOP:
                case APP_PAUSE:
                case APP_RESUME:
                case USER_LOG_IN:
                case USER_LOG_OUT:
                case USER_REGISTER:
                case GAME_STARTED:
                case GAME_WIN:
                case GAME_LOSE:
                case GAME_PAUSE:
                case GAME_RESUME:
                case BALANCE_ZERO: {
                    strBuilder.append("'").append(promo.PromotionID)
                            .append("',");
                    updateEligible(promo);
                    returnValue = true;
                    break;
                }
                case USER_FIRST_SESSION: {
                    strBuilder.append("'").append(promo.PromotionID)
                            .append("',");
                    updateEligible(promo);
                    returnValue = true;
                    break;
                }
                case USER_RETURN_SESSION: {
                    // Matches only when the profile session count lies in the filter's min/max
                    // range.
                    if (checkUserReturnSessionPromotion(promo, jsonData)){
                        strBuilder.append("'").append(promo.PromotionID)
                                .append("',");
                        updateEligible(promo);
                        returnValue = true;
                    }
                    break;
                }
                case VIRTUAL_CURRENCY_BOUGHT:
                case VIRTUAL_CURRENCY_GIVEN:
                case VIRTUAL_CURRENCY_USED:
                case VIRTUAL_CURRENCY_FIRST_PURCHASE: {
                    // Only the first-purchase event needs the profile spend count to be exactly 1,
                    // as for virtual goods; the other currency events always match.
                    if (event != EventActions.VIRTUAL_CURRENCY_FIRST_PURCHASE || ProfileData.getInstance().ProfileDataSpendCount == 1) {
                        strBuilder.append("'").append(promo.PromotionID)
                                .append("',");
                        updateEligible(promo);
                        returnValue = true;
                    }
                    break;
                }
                case VIRTUAL_GOOD_BOUGHT:
                case VIRTUAL_GOOD_GIVEN:
                case VIRTUAL_GOOD_USED:{
                    strBuilder.append("'").append(promo.PromotionID)
                            .append("',");
                    updateEligible(promo);
                    returnValue = true;
                    break;
                }
                case VIRTUAL_GOOD_FIRST_PURCHASE: {
                    // Matches only on the purchase that brings the profile's virtual-good buy
                    // counter to exactly 1; later first-purchase events with a higher count are
                    // ignored.
                    if (ProfileData.getInstance().ProfileDataVGBuyCounter == 1) {
                        strBuilder.append("'").append(promo.PromotionID)
                                .append("',");
                        updateEligible(promo);
                        returnValue = true;
                    }
                    break;
                }
                case BALANCE_CHANGED: {
                    // Matches only when currency and direction agree and the resulting balance
                    // lies in the filter's range.
                    if (checkChangeBalancePromotion(promo, jsonData)){
                        strBuilder.append("'").append(promo.PromotionID)
                                .append("',");
                        updateEligible(promo);
                        returnValue = true;
                    }
                    break;
                }
                case BALANCE_LOW: {
                    strBuilder.append("'").append(promo.PromotionID)
                            .append("',");
                    updateEligible(promo);
                    returnValue = true;
                    break;
                }
                case BALANCE_CHANGED_BY: {
                    // Like BALANCE_CHANGED, but the range applies to the size of the change, not
                    // to the resulting balance.
                    if (checkChangeBalanceByPromotion(promo, jsonData)){
                        strBuilder.append("'").append(promo.PromotionID)
                                .append("',");
                        updateEligible(promo);
                        returnValue = true;
                    }
                    break;
                }
                case INVENTORY_DEPLETED:
                case INVENTORY_ITEM_DEPLETED: {
                    strBuilder.append("'").append(promo.PromotionID)
                            .append("',");
                    updateEligible(promo);
                    returnValue = true;
                    break;
                }
                case LEVEL_PAUSE:
                case LEVEL_RESUME:
                case LEVEL_TOO_DIFFICULT: {
                    strBuilder.append("'").append(promo.PromotionID)
                            .append("',");
                    updateEligible(promo);
                    returnValue = true;
                    break;
                }
                case CUSTOM: {
                    // Matches when the event's name equals the promotion's filter name, ignoring
                    // case.
                    if (checkCustom(promo, jsonData)){
                        LiLogger.logDebug(TAG, "checkCustom success");
                        strBuilder.append("'").append(promo.PromotionID)
                                .append("',");
                        updateEligible(promo);
                        returnValue = true;
                    } else{
                        LiLogger.logDebug(TAG, "checkCustom No Promotion available");
                    }
                    break;
                }
            }
        }
        // The trim is safe only because returnValue is true, which means at least one ID was
        // appended; for IDs 7 and 9, "Where PromotionID IN('7','9'," becomes "Where PromotionID
        // IN('7','9')".
        if (returnValue && activity == null) {
            String query = strBuilder.toString();
            query = query.substring(0, query.length() - 1) + ")";
            Promotion.updateWaitingAndEligbleStatus(query);
        } else if (returnValue && activity != null) {
            String query = strBuilder.toString();
            query = query.substring(0, query.length() - 1) + ")";
            Promotion.updateWaitingAndEligbleStatus(query);

            // Re-reads the matched rows after the status update and shows only the first; the
            // others stay marked but are not displayed in this call.
            List<Promotion> lst = Promotion.getPromotions(query);
            if (lst != null && lst.size() > 0)
                lst.get(0).show(activity, liPromotionResultCallback);
        }
        return returnValue;
    }

    /**
     * Same matching as checkPromos, but it handles only CUSTOM, so any other event returns null.
     * Matches are marked in the database, and the first promotion the clause selects is returned
     * instead of being shown.
     */
    public static Promotion checkAndReturnPromotionForEvent(EventActions event, LiJSONObject jsonData) {
        boolean hasPromotion = false;
        StringBuilder strBuilder = new StringBuilder(
                "Where PromotionID IN(");
        List<Promotion> lstPromotions = Promotion.getArrayWithQuery(event,ProfileData.getInstance().ProfileDataSpendProfile,ProfileData.getInstance().ProfileDataUseProfile);
        if (lstPromotions.size()==0){
            return null;
        }
        for (Promotion promo : lstPromotions) {
            if (!validateBalanceForActionKingDealVG(promo)) {
                continue;
            }
            switch (event) {
                case CUSTOM: {
                    if (checkCustom(promo, jsonData)){
                        LiLogger.logDebug(TAG, "checkCustom success");
                        strBuilder.append("'").append(promo.PromotionID)
                                .append("',");
                        updateEligible(promo);
                        hasPromotion = true;
                    } else{
                        LiLogger.logDebug(TAG, "checkCustom No Promotion available");
                    }
                    break;
                }
            }
        }
        if (hasPromotion) {
            String query = strBuilder.toString();
            query = query.substring(0, query.length() - 1) + ")";
            Promotion.updateWaitingAndEligbleStatus(query);
            // hasPromotion being true means the clause names at least one ID that was just
            // updated, and the first row read back is returned.
            List<Promotion> lst = Promotion.getPromotions(query);
            return lst.get(0);
        }
        return null;
    }

    /**
     * Fails when either JSON object lacks the name key, because getString then throws; for
     * example, an event name "Level_Up" matches a filter name "level_up".
     */
    private static boolean checkCustom(Promotion promo, LiJSONObject jsonData) {
        LiJSONObject promoFilter = promo.PromotionFilterParameters;
        try {
            String customName = jsonData.getString( CUSTOME_NAME);
            String FilterName = promoFilter.getString( CUSTOME_NAME);
            if (!customName.equalsIgnoreCase(FilterName)){
                return false;
            }

        } catch (LiJSONException e) {
            return false;
        }
        return true;
    }

    /**
     * The filter must have "cur" and "inc" plus at least one of "min" or "max"; otherwise the
     * promotion never matches. The event data must carry "inc" and an integer "cur", which is used
     * as an index into LiCurrency.values(). A bound of -1 means no limit. For example, with min
     * 100 and no max, a balance of 80 fails and a balance of 150 passes.
     */
    private static boolean checkChangeBalancePromotion(Promotion promo, LiJSONObject jsonData) {
        Boolean operationIsIncerease = null;
        LiCurrency operationCurrency = LiCurrency.None;
        int min = -1;
        int max = -1;

        Boolean filterIsIncerease = null;
        LiCurrency filterCurrency = LiCurrency.None;

        LiJSONObject promoFilter = promo.PromotionFilterParameters;

        if (!promoFilter.has("cur") || !promoFilter.has("inc") || (!promoFilter.has("min") && !promoFilter.has("max"))){
            return false;
        } else {

            //get Operation Properties
            try {
                operationIsIncerease = jsonData.getBoolean("inc");
                operationCurrency = IAP.LiCurrency.values()[ jsonData.getInt("cur")];
            } catch (LiJSONException e) {
                LiLogger.logError(TAG, "Failed Parsing promotion Filter Json", e);
                return false;
            }

            //Get Promotion Properties
            try {
                if (promoFilter.has("inc"))
                    filterIsIncerease = promoFilter.getBoolean("inc");
                if (promoFilter.has("cur"))
                    filterCurrency = IAP.LiCurrency.values()[ promoFilter.getInt("cur")];
                if (promoFilter.has("min"))
                    min = promoFilter.getInt("min");
                if (promoFilter.has("max"))
                    max = promoFilter.getInt("max");
            } catch (LiJSONException e) {
                LiLogger.logError(TAG, "Failed Parsing promotion Filter Json", e);
                return false;
            }

            //Check if promotion is relevant for the operation
            if (filterCurrency != operationCurrency || filterIsIncerease != operationIsIncerease){
                return false;
            }

            // Compares against the user's current balance from the store, not against the amount
            // in the event data.
            int balance = LiStore.getUserCurrencyBalance(operationCurrency);
            //check conditions against the promotion
            if (min != -1 && min > balance){
                return false;
            }
            if (max != -1 && max < balance){
                return false;
            }

        }

        return true;
    }


    /**
     * Requires "cur" and "inc" plus "min_delta" or "max_delta" in the filter, and "inc", "delta"
     * and "cur" in the event data; a missing event field fails the match. For example, with
     * min_delta 50, a delta of 30 fails and a delta of 70 passes; -1 means no bound.
     */
    private static boolean checkChangeBalanceByPromotion(Promotion promo, LiJSONObject jsonData) {
        Boolean operationIsIncerease = null;
        LiCurrency operationCurrency = LiCurrency.None;
        int delta = -1;
        int min = -1;
        int max = -1;

        Boolean filterIsIncerease = null;
        LiCurrency filterCurrency = LiCurrency.None;

        LiJSONObject promoFilter = promo.PromotionFilterParameters;

        if (!promoFilter.has("cur") || !promoFilter.has("inc") || (!promoFilter.has("min_delta") && !promoFilter.has("max_delta"))){
            return false;
        } else {

            //get Operation Properties
            try {
                operationIsIncerease = jsonData.getBoolean("inc");
                delta = jsonData.getInt("delta");
                operationCurrency = IAP.LiCurrency.values()[ jsonData.getInt("cur")];
            } catch (LiJSONException e) {
                LiLogger.logError(TAG, "Failed Parsing promotion Filter Json", e);
                return false;
            }

            //Get Promotion Properties
            try {
                if (promoFilter.has("inc"))
                    filterIsIncerease = promoFilter.getBoolean("inc");
                if (promoFilter.has("cur"))
                    filterCurrency = IAP.LiCurrency.values()[ promoFilter.getInt("cur")];
                if (promoFilter.has("min_delta"))
                    min = promoFilter.getInt("min_delta");
                if (promoFilter.has("max_delta"))
                    max = promoFilter.getInt("max_delta");
            } catch (LiJSONException e) {
                LiLogger.logError(TAG, "Failed Parsing promotion Filter Json", e);
                return false;
            }

            //Check if promotion is relevant for the operation
            if (filterCurrency != operationCurrency || filterIsIncerease != operationIsIncerease){
                return false;
            }

            //check conditions against the promotion
            if (min != -1 && min > delta){
                return false;
            }
            if (max != -1 && max < delta){
                return false;
            }

        }

        return true;
    }

    /**
     * A filter with neither bound matches every returning session. Otherwise the profile use count
     * is cast to int and checked against the bounds; for example, with min 3 and max 10, a count
     * of 5 passes and 12 fails.
     */
    private static boolean checkUserReturnSessionPromotion(Promotion promo, LiJSONObject jsonData) {
    	int userSessionCount = (int) ProfileData.getInstance().ProfileDataUseCount;
    	int min = -1;
        int max = -1;
        LiJSONObject promoFilter = promo.PromotionFilterParameters;

        if (!promoFilter.has("max") && !promoFilter.has("min")) {
			return true;
		}
        
        try {
        	if (promoFilter.has("min"))
        		min = promoFilter.getInt("min");
        	if (promoFilter.has("max"))
        		max = promoFilter.getInt("max");
		} catch (LiJSONException e) {
            LiLogger.logError(TAG, "Failed Parsing promotion Filter Json", e);
			return false;
		}

        //check conditions against the promotion
        if (min != -1 && min > userSessionCount){
            return false;
        }
        if (max != -1 && max < userSessionCount){
            return false;
        }

        return true;
	}

    /**
     * Only DEAL_VG promotions are checked; all other kinds pass. The deal is found by the "_id" in
     * the action data, and a missing id or unknown deal rejects the promotion.
     */
    private static boolean validateBalanceForActionKingDealVG(Promotion promo) {
        if (promo.PromotionActionKind == Actionkind.DEAL_VG) {
            //check the balance
            String id;
            try {
                id = promo.PromotionActionData.getString("_id");
            } catch (LiJSONException e) {
                return false;
            }
            VirtualGood item = LiStore.getVirtualGoodDealById(id);
            if (item == null){
                return false;
            }
            // A main-currency price of 0 means the item is priced in the secondary currency. For
            // example, with a main price of 0, a secondary price of 40 and a secondary balance of
            // 30, the promotion is rejected.
            LiCurrency currency = (item.VirtualGoodMainCurrency == 0) ? LiCurrency.SencondaryCurrency : LiCurrency.MainCurrency;
            int currentBalance = IAP.getUserCurrencyBalance(currency);
            int itemValue = (item.VirtualGoodMainCurrency == 0) ? item.VirtualGoodSecondaryCurrency : item.VirtualGoodMainCurrency;
            if (itemValue > currentBalance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records one eligibility analytics entry per matched promotion; a JSON error is only printed,
     * so matching goes on without the record.
     */
    private static void updateEligible(Promotion promo) {
        try {
            AnAction.addAnalytics(promo.PromotionID,
                    promo.PromotionIdentifier, 1, 0, 0);
        } catch (LiJSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the database manager with the context held by ZenlaNoManager.
     */
    protected static ZenlaNoDBmanager getDataSourceReader() {
        return ZenlaNoDBmanager.getZenlaNoDBmanager(mContext);
    }

    protected static ZenlaNoDBmanager getDataSourceWriter() {
        return getDatasourceWriter();
    }

    public static void getPromotions() throws LiErrorHandler {
        getPromotions(null);
    }

    /**
     * Starts an asynchronous light-query fetch of promotions with the singleton as callback.
     * Completion refreshes the inventory before the caller hears of success, so the caller's
     * callback may run later on the request's callback path. A null callback is allowed and simply
     * gets no notification.
     */
    public static void getPromotions(LiCallbackGetPromotion liCallbackGetPromotion)
            throws LiErrorHandler {
        LiObjRequest request = new LiObjRequest();
        request.setClassName("Promotion");
        request.setAction(LiRequestConst.RequestAction.GET_PROMOTION);
        request.setGet(LiRequestConst.QueryKind.LIGHT);
        request.setCallback(getInstance());
        getInstance().callback = liCallbackGetPromotion;
        request.startASync();
    }

    public static List<Promotion> getAvailablePromotions() {
        return Promotion.getAvailablePromotions();
    }

    /**
     * Sets PromotionViewedToday to 0 on every Promotion row (there is no where clause), then
     * resets the matching profile counter. A failed profile update is only logged, so the table
     * reset stays in place.
     */
    public static void resetPromotionViewTodayCounter() {
        ContentValues values = new ContentValues();
        values.put(LiFieldPromotion.PromotionViewedToday.toString(), 0);
        getDataSourceWriter().update(
                "Promotion", values, null, null);
        try {
            ProfileData.getInstance().resetPromotionViewedTodayCounter();
        } catch (LiJSONException e) {
            LiLogger.logError("Promotion",
                    "Failed updating promotion profileData  " + e.getMessage());
        } catch (LiErrorHandler e) {
            LiLogger.logError("PromotionManager",
                    "Failed updating promotion profileData  " + e.getMessage());
        }
    }

    /**
     * The first stage of getPromotions: promotions are stored, then the inventory refresh runs
     * with this instance as its callback, and the caller is told only in onCompleteGetInventory.
     * If the refresh cannot start, the exception is printed and the caller is not notified from
     * here.
     */
    @Override
    public void onCompleteGetPromotion() {
        try {
            LiStore.refreshInventory(getInstance());
        } catch (LiErrorHandler e) {
            e.printStackTrace();
        }

    }

    /**
     * Forwards the error once, then clears the stored callback so a later event cannot reach a
     * finished caller.
     */
    @Override
    public void onFailure(LiErrorHandler error) {
        if (callback != null) {
            callback.onFailure(error);
        }
        callback = null;

    }

    /**
     * The final stage of getPromotions: reports success to the stored callback and clears it, so
     * it is notified once.
     */
    @Override
    public void onCompleteGetInventory() {
        if (callback != null) {
            callback.onCompleteGetPromotion();
        }
        callback = null;

    }

    public static void resetPromotion() {
        ZenlaNoManager.getDatasource().resetPromotion();

    }
    /**
     * Wraps the value under the name key and raises a CUSTOM event through the event manager
     * without a currency; a JSON error while building the data is ignored, and no event is raised.
     */
    public static void raiseCustomEvent(String value) {
        LiLogger.logDebug(TAG, "raiseCustomEvent  " + value);
        try {
            LiJSONObject json = new LiJSONObject();
            json.put(LiPromoManagerInner.CUSTOME_NAME, value);

            LiEventManager.checkEvent(EventActions.CUSTOM, null, json);
        } catch (LiJSONException e) {
        }
    }

    /**
     * Skips the event manager and matches CUSTOM promotions directly, then shows the first match.
     * When none matches, a non-null result callback gets Failed with PromotionResultNothing.
     */
    public static void raiseCustomEvent(String value, Activity activity, LiPromotionResultCallback liPromotionResultCallback) {
        LiLogger.logDebug(TAG, "raiseCustomEvent  " + value);
        try {
            LiJSONObject json = new LiJSONObject();
            json.put(LiPromoManagerInner.CUSTOME_NAME, value);
            Promotion promo = LiPromoManagerInner.checkAndReturnPromotionForEvent(EventActions.CUSTOM, json);
            if (promo != null) {
                promo.show(activity, liPromotionResultCallback);
            } else {
                if (liPromotionResultCallback != null) {
                    liPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Failed, LiPromotionResult.PromotionResultNothing, "Has no custom event");
                }
            }
        } catch (LiJSONException e) {
        }

    }

}
