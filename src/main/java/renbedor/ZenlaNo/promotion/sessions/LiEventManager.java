package renbedor.ZenlaNo.promotion.sessions;

import android.os.Handler;
import android.os.Looper;

import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.IAP;

import com.renbedor.Promotion.LiPromoManager;
import com.renbedor.Promotion.Promotion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Fire session and all other relevant events by using the method checkEvent with the defined EventActions types <br>
 * Checks the promotion manager for promotions matching each event
 */
public class LiEventManager extends ZenlaNoManager {

    protected static Handler mHandler;
    private static final Map<Integer, EventActions> eventActionMap = new HashMap<Integer, EventActions>();
    private static LiPromotionCallback mPromotionCallback;

    /**
     * Check session events
     *
     * @param action
     *            - one of the events
     */
    public static void checkEvent(EventActions action) {
        // All shorter overloads use the registered callback and pass null for whatever they do not
        // take.
        checkEvent(action, mPromotionCallback, null, null);
    }

    /**
     * Check session events
     *
     * @param action
     *            - one of the events
     * @param currency
     *            - the currency this event relates to
     */
    public static void checkEvent(EventActions action, IAP.LiCurrency currency) {
        checkEvent(action, mPromotionCallback, currency, null);
    }
    
    /**
     * Check session events
     *
     * @param action
     *            - one of the events
     * @param data
     *            - data object for this event
     */
    public static void checkEvent(EventActions action, Object data) {
        checkEvent(action, mPromotionCallback, null, data);
    }
    
    public static void checkEvent(EventActions action, IAP.LiCurrency currency, Object data){
        checkEvent(action, mPromotionCallback, currency, data);
    }

    /**
     * Check session events
     *
     * @param action
     *            - one of the events
     * @param callback
     *            - Promotions callback
     */
    public static void checkEvent(EventActions action, LiPromotionCallback callback) {
        // A null callback falls back to the one registered through setPromoCallback.
        checkEvent(action, callback == null? mPromotionCallback : callback, null, null);
    }

    /**
     * Check session events
     *
     * @param action
     *            - one of the events
     * @param promotionCallback
     *            - Promotions callback
     * @param currency
     *            - the currency this event relates to
     * @param data
     *            - data object for this event
     */
    public static void checkEvent(EventActions action, LiPromotionCallback promotionCallback, IAP.LiCurrency currency, Object data) {
        boolean checkPromo = false;
        switch (action) {
        case APP_START:
            // Use count 1 is taken as the first launch of the app; any other count, including 0,
            // skips the first-session check.
            if (ProfileData.getInstance().ProfileDataUseCount == 1) {
                checkPromo = LiPromoManager.checkPromos(EventActions.USER_FIRST_SESSION, currency, data);
            }
            // check user event
            checkPromo = LiPromoManager.checkPromos(EventActions.USER_RETURN_SESSION, currency, data) || checkPromo;
            // Both checks run before the OR; writing them inline with || would skip the app-start
            // check whenever the return-session check matched.
            boolean checkPromoTemp = LiPromoManager.checkPromos(EventActions.APP_START, currency, data);
            checkPromo = checkPromo || checkPromoTemp;
            break;
        case APP_STOP:
            checkPromo = LiPromoManager.checkPromos(EventActions.APP_STOP, currency, data);
            break;
        case APP_PAUSE:
            checkPromo = LiPromoManager.checkPromos(EventActions.APP_PAUSE, currency, data);
            break;
        case APP_RESUME:
            checkPromo = LiPromoManager.checkPromos(EventActions.APP_RESUME, currency, data);
            break;
        case USER_LOG_IN:
            checkPromo = LiPromoManager.checkPromos(EventActions.USER_LOG_IN, currency, data);
            break;
        case USER_LOG_OUT:
            checkPromo = LiPromoManager.checkPromos(EventActions.USER_LOG_OUT, currency, data);
            break;
        case USER_REGISTER:
            checkPromo = LiPromoManager.checkPromos(EventActions.USER_REGISTER, currency, data);
            break;
        case GAME_STARTED:
            checkPromo = LiPromoManager.checkPromos(EventActions.GAME_STARTED, currency, data);
            break;
        case GAME_WIN:
            checkPromo = LiPromoManager.checkPromos(EventActions.GAME_WIN, currency, data);
            break;
        case GAME_LOSE:
            checkPromo = LiPromoManager.checkPromos(EventActions.GAME_LOSE, currency, data);
            break;
        case GAME_PAUSE:
            checkPromo = LiPromoManager.checkPromos(EventActions.GAME_PAUSE, currency, data);
            break;
        case GAME_RESUME:
            checkPromo = LiPromoManager.checkPromos(EventActions.GAME_RESUME, currency, data);
            break;
        case VIRTUAL_CURRENCY_BOUGHT:
                checkPromo = LiPromoManager.checkPromos(EventActions.VIRTUAL_CURRENCY_BOUGHT, currency, data);
                // Runs after the general purchase check and adds to its result, so when the spend
                // count is 1 the callback fires if either check matched.
                if (ProfileData.getInstance().ProfileDataSpendCount == 1) {
                    checkPromo = LiPromoManager.checkPromos(EventActions.VIRTUAL_CURRENCY_FIRST_PURCHASE, currency, data) || checkPromo;
                }
            break;
        case VIRTUAL_GOOD_BOUGHT:
                checkPromo = LiPromoManager.checkPromos(EventActions.VIRTUAL_GOOD_BOUGHT, currency, data);
                // Same pattern as the currency purchase: with a buy count of 1, the first-purchase
                // result is added to the bought result.
                if (ProfileData.getInstance().ProfileDataVGBuyCounter == 1) {
                    checkPromo = LiPromoManager.checkPromos(EventActions.VIRTUAL_GOOD_FIRST_PURCHASE, currency, data) || checkPromo;
                }
            
            break;
        case VIRTUAL_GOOD_USED:
            // only check when the last used virtual good has no inventory left
            try {
                String lastUsedVG = ProfileData.getInstance().ProfileDataJson.getString(ProfileDataData.LiFieldProfileData.ProfileDataLastUsedVG);

                // Promotions for a used good are checked only once its inventory reaches 0; any
                // remaining stock means no check at all.
                if (IAP.getVirtualGoodById(lastUsedVG).VirtualGoodUserInventory == 0) {
                    checkPromo = LiPromoManager.checkPromos(EventActions.VIRTUAL_GOOD_USED, currency, data);
                }
            } catch (LiJSONException e) {
                // no last used virtual good recorded, nothing to check
            }
            break;
        case BALANCE_CHANGED:
            checkPromo = LiPromoManager.checkPromos(EventActions.BALANCE_CHANGED, currency, data);
            break;
        case BALANCE_ZERO:
            // The balance is read for the given currency, and the promotion check runs only when
            // it is exactly 0.
            int balance = IAP.getUserCurrencyBalance(currency);
            if (balance == 0) {
                // Data is always passed as null here, whatever the caller supplied.
                checkPromo = LiPromoManager.checkPromos(EventActions.BALANCE_ZERO, currency, null);
            }
            break;
        case BALANCE_LOW:
            checkPromo = LiPromoManager.checkPromos(EventActions.BALANCE_LOW, currency, data);
            break;
        case BALANCE_CHANGED_BY:
            checkPromo = LiPromoManager.checkPromos(EventActions.BALANCE_CHANGED_BY, currency, data);
            break;
        // this is for custom events, just the data to the promotion manager
        case CUSTOM:
            checkPromo = LiPromoManager.checkPromos(EventActions.CUSTOM, currency, data);
            break;
        // Event ids without a case, such as the level, score or choice events, are ignored and
        // never reach the promotion manager.
        default:
            break;
        }

        // A null callback means matches are found but nobody is told; the list sent is every
        // available promotion, not only those matched by this event.
        if (checkPromo && promotionCallback != null) {
            promotionCallback.postHasPromotionToDisplay(Promotion.getAvailablePromotions());
        }
    }

    /**
     * Set promotion callback
     *
     * @param promotionCallback
     *            - promotions callback
     */
    public static void setPromoCallback(LiPromotionCallback promotionCallback) {
        // The handler must exist before any callback is posted, because postHasPromotionToDisplay
        // dereferences it; events fired before this call reach a null handler.
        mHandler = new Handler(Looper.getMainLooper());
        mPromotionCallback = promotionCallback;
    }

    /**
     * Set promotion callback
     *
     * @param promotionCallback
     *            - promotions callback
     * @param shouldCheckForPromotions
     */
    public static void setPromoCallbackAndCheckForAvailablePromotions(LiPromotionCallback promotionCallback,
            boolean shouldCheckForPromotions) {
        setPromoCallback(promotionCallback);

        if (shouldCheckForPromotions) {
            // Before initialization no promotions are read and nothing is posted, even when
            // shouldCheckForPromotions is true.
            if (isInitialized) {
                List<Promotion> list = Promotion.getAvailablePromotions();
                // An empty list is not posted, unlike the event path, which posts whatever list is
                // available after a match.
                if (list.size() > 0 && promotionCallback != null) {
                    promotionCallback.postHasPromotionToDisplay(list);
                }
            }
        }
    }

    /**
     * Events IDs
     */
    public enum EventActions {
        /**
         * Ids are grouped by hundreds per category, for example 1100 to 1103 for app events and
         * 1400 to 1403 for currency events; they must stay unique or the lookup map keeps only the
         * last constant with that id.
         */
        NONE(0), APP_START(1100), APP_STOP(1101), APP_PAUSE(1102), APP_RESUME(1103),

        USER_FIRST_SESSION(1200), USER_RETURN_SESSION(
                1201), USER_LOG_IN(1202), USER_LOG_OUT(1203), USER_REGISTER(1204),

        GAME_STARTED(1300), GAME_WIN(1301), GAME_LOSE(1302), GAME_PAUSE(1303), GAME_RESUME(1304),

        VIRTUAL_CURRENCY_BOUGHT(1400), VIRTUAL_CURRENCY_GIVEN(1401), VIRTUAL_CURRENCY_USED(1402), VIRTUAL_CURRENCY_FIRST_PURCHASE(1403),

        VIRTUAL_GOOD_BOUGHT(1500), VIRTUAL_GOOD_GIVEN(1501), VIRTUAL_GOOD_USED(1502), VIRTUAL_GOOD_FIRST_PURCHASE(1503),

        BALANCE_CHANGED(1600), BALANCE_ZERO(1601), BALANCE_LOW(1602), BALANCE_CHANGED_BY(1603), INVENTORY_DEPLETED(1700), INVENTORY_ITEM_DEPLETED(
                1701),

        LEVEL_START(1800), LEVEL_QUIT(
                1801), LEVEL_RESTART(1802), LEVEL_PAUSE(1803), LEVEL_RESUME(1804), LEVEL_COMPLETE(
                1805), LEVEL_FAIL(1806), LEVEL_TOO_DIFFICULT(1807), LEVEL_TOO_EASY(1808),

        PLAYER_DIED(1900), PLAYER_DID_ACTION(1901), PLAYER_ACHIEVEMENT(1902),

        PROMO_DISPLAYED(2000), PROMO_ACCEPTED(2001), PROMO_DISMESSED(2002),

        SCORE_HIGH(2100), SCORE_LOW(2101), SCORE_ACHIEVE(2102),

        CHOICE_GOOD(2200), CHOICE_BAD(2201), CHOICE_AGGRESIVE(2202), CHOICE_DEFENSIVE(2203), CHOICE_NEUTRAL(2204),

        VERSUS_START(2301), VERSUS_END(2302), VERSUS_QUIT(
                2303), VERSUS_WIN(2304), VERSUS_LOSS(2305),

        LEVEL_UP_CHARACTER(2401), LEVEL_UP_ITEM(
                2402), UNLOCKABLE_CHARACTER(2500), UNLOCKABLE_ITEM(2501), UNLOCKABLE_LEVEL(
                2502), UNLOCKABLE_SECRET(2503),

        CUSTOM(3000);

        /** The event id */
        private final int event;

        /*
         * Creates an action with the given event code (int)
         */
        private EventActions(int id) {
            this.event = id;
        }

        /**
         * Get the Event ID code
         *
         * @return id - event ID value
         */
        public int getId() {
            return event;
        }

        static {
            // Enum constants are created before this block, so values() is complete; the map is a
            // field of the outer class and is filled when the enum class loads.
            for (EventActions action : values()) {
                eventActionMap.put(action.event, action);
            }
        }

        /**
         * Unknown ids map to NONE instead of null, so callers can switch on the result safely; for
         * example, getEnum(9999) returns NONE.
         */
        public static EventActions getEnum(int id) {
            EventActions action = eventActionMap.get(id);
            if (action == null) {
                return NONE;
            }
            return action;
        }
    }

    public enum Actionkind {
        NULL, NOTHING, LINK, STRING, GIVE_VC, GIVE_VG, DEAL_VC, DEAL_VG, CHARTBOOST, TRIAL_PAY, MMEDIA, SPONSORPAY, SUPERSONICADS, APPNEXT, AARKI
    }
}
