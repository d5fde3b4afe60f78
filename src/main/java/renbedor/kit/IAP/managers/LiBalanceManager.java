package renbedor.kit.IAP.managers;

import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.IAP;

/**
 * Keeps the current user's two currency balances. They are stored only through the signed
 * preference calls of LiSharedPrefrences, which sign both balances into the prefs file.
 */
public class LiBalanceManager extends ZenlaNoManager {
	private static final String TAG = LiBalanceManager.class.getSimpleName();
	private static LiBalanceManager instance;

	/** The application's balance listener, set through LiIAPmanager.setLiCallbackIAPBalanceChanged. */
	public LiCallbackIAPBalanceChanged mLiCallbackIAPBalanceChanged;

	private LiBalanceManager() {
	}

	/**
	 * Lazily created; synchronized so concurrent first calls still share one instance.
	 */
	public static synchronized LiBalanceManager getInstance() {
		if (instance == null) {
			instance = new LiBalanceManager();
		}
		return instance;
	}

	/**
	 * The stored balance of the currency; 0 for None, RealMoney, null, a missing value, or a prefs
	 * file whose signature failed (the signed read gives -1 then).
	 */
	public int getUserCurrencyBalance(IAP.LiCurrency currency) {
		String key = getBalanceKey(currency);
		if (key == null) {
			return 0;
		}
		// A failed prefs signature reads back as -1, which is reported as 0.
		int balance = getSharedPrefrences().getIntValueFromSharedPref(key);
		// Any stored negative balance also reads back as 0.
		return balance < 0 ? 0 : balance;
	}

	/**
	 * Stores a new absolute balance of one currency.
	 *
	 * @param newBalance the new balance
	 * @param currency   MainCurrency or SencondaryCurrency
	 * @param delta      the (positive) amount it changed by
	 * @param isIncrease whether it went up
	 */
	public synchronized void updateUserBalance(int newBalance, IAP.LiCurrency currency, int delta, boolean isIncrease) {
		String key = getBalanceKey(currency);
		// None and RealMoney have no key, so nothing is stored or raised for them.
		if (key == null) {
			LiLogger.logWarning(TAG, "No balance is kept for currency " + currency);
			return;
		}
		getSharedPrefrences().putIntValueToSharedPref(key, newBalance);
		setUserBalance(currency, newBalance);
		LiLogger.logDebug(TAG, currency + (isIncrease ? " increased by " : " decreased by ") + delta + " to " + newBalance);
		notifyBalanceChanged(currency, newBalance);
		checkBalanceEvents(newBalance, currency, delta, isIncrease);
	}

	/**
	 * Raises the balance promotion events with the data their filters read ("cur", "inc", "delta").
	 */
	private static void checkBalanceEvents(int newBalance, IAP.LiCurrency currency, int delta, boolean isIncrease) {
		try {
			LiJSONObject data = new LiJSONObject();
			// Filters match "cur" against the enum ordinal, so reordering IAP.LiCurrency changes
			// which promotions match.
			data.put("cur", currency.ordinal());
			data.put("inc", isIncrease);
			data.put("delta", delta);
			LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_CHANGED, currency, data);
			LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_CHANGED_BY, currency, data);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed building the balance event " + e.getMessage());
		}
		if (newBalance == 0) {
			LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_ZERO, currency);
		}
	}

	/**
	 * Stores both balances as the server reported them.
	 */
	public synchronized void updateUserBalance(int mainBalance, int secondaryBalance) {
		getSharedPrefrences().putIntValueToSharedPref(LiRequestConst.getSpUserMainCurrency(), mainBalance);
		getSharedPrefrences().putIntValueToSharedPref(LiRequestConst.getSpUserSecondryCurrency(), secondaryBalance);
		setUserBalance(IAP.LiCurrency.MainCurrency, mainBalance);
		setUserBalance(IAP.LiCurrency.SencondaryCurrency, secondaryBalance);
		notifyBalanceChanged(IAP.LiCurrency.MainCurrency, mainBalance);
		notifyBalanceChanged(IAP.LiCurrency.SencondaryCurrency, secondaryBalance);
	}

	/**
	 * Adds amount to the stored balance of the currency (a local grant, e.g. a third-party reward).
	 */
	public synchronized void updateUserBalance(IAP.LiCurrency currency, int amount) {
		// Read, add and store run under one lock. Example: balance 100, amount -30 gives 70, delta
		// 30, isIncrease false. An amount of 0 counts as an increase of 0.
		updateUserBalance(getUserCurrencyBalance(currency) + amount, currency, Math.abs(amount), amount >= 0);
	}

	private static String getBalanceKey(IAP.LiCurrency currency) {
		if (currency == IAP.LiCurrency.MainCurrency) {
			return LiRequestConst.getSpUserMainCurrency();
		}
		if (currency == IAP.LiCurrency.SencondaryCurrency) {
			return LiRequestConst.getSpUserSecondryCurrency();
		}
		return null;
	}

	/**
	 * Every currency that is not MainCurrency goes to the secondary field; callers reach it only
	 * with a keyed currency.
	 */
	private static void setUserBalance(IAP.LiCurrency currency, int balance) {
		if (currency == IAP.LiCurrency.MainCurrency) {
			currentUser.UserMainCurrencyBalance = balance;
		} else {
			currentUser.UserSecondaryCurrencyBalance = balance;
		}
	}

	private void notifyBalanceChanged(IAP.LiCurrency currency, int balance) {
		if (mLiCallbackIAPBalanceChanged != null) {
			mLiCallbackIAPBalanceChanged.postPurchaseFinisedSuccessfully(currency, balance);
		}
	}
}
