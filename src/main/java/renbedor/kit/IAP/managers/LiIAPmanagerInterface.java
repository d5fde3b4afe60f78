/*
 * Exposes in-app purchase features as static entry points, nearly all of which forward unchanged
 * to static members of LiIAPmanager. The inventory calls go to LiInventoryManager's instance
 * instead. Callers set up the store through initStore or loadIAPLocaly, then buy, give or use
 * goods and currencies, read catalog lists and balances, and pass activity results back through
 * onActivityResult. Only restoreActionAfterFirstUpgrade does work of its own, turning restored
 * purchases into currency items. Being abstract with only static members, it is used without an
 * instance.
 */
package renbedor.kit.IAP.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiFrameworkConstants;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.billing.Utils.LiIabException;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiInventory;
import renbedor.kit.IAP.billing.Utils.LiPurchase;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.ArrayList;
import java.util.List;

public abstract class LiIAPmanagerInterface {
	public static LiIAPmanager getInstance() throws LiErrorHandler {
		return LiIAPmanager.getInstance();
	}

	public static void loadIAPLocaly() throws LiErrorHandler {
		LiIAPmanager.loadIAPLocaly();
	}

	public static void initStore() throws LiErrorHandler {
		LiIAPmanager.getIapManagerAndInitStore();
	}

	public static void refreshInstance() throws LiErrorHandler {
		LiIAPmanager.refreshInstance();
	}

	/**
	 * Uses RequestType.SYNC with a null callback, so nothing is reported back through this call.
	 */
	public static void getCurrentUserInventory() throws LiErrorHandler {
		LiInventoryManager.getInstance().getCurrentUserInventory(LiFrameworkConstants.RequestType.SYNC, null);
	}

	public static void reloadVirtualGoodInventory() {
		LiInventoryManager.getInstance().reloadVirtualGoodInventory();
	}

	/**
	 * This protected form only re-runs initStore and takes no callback, unlike the public
	 * overload, which forwards to LiIAPmanager.refreshStore with one.
	 */
	protected static void refreshStore() throws LiErrorHandler {
		initStore();
	}

	public static void refreshStore(LiRequestConst.RequestCallback.LiCallbackGetStoreCallback callback) throws LiErrorHandler {
		LiIAPmanager.refreshStore(callback);
	}

	public static Handler getHandler() {
		return LiIAPmanager.getHandler();
	}

	public static boolean getIsSyncedIAP() {
		return LiIAPmanager.getIsSyncedIAP();
	}

	/**
	 * Sets main and secondary balances together. The four-argument overload at the end updates one
	 * currency along with its change.
	 */
	public static void updateUserBalance(int mainBalance, int secondaryBalance) {
		LiIAPmanager.updateUserBalance(mainBalance, secondaryBalance);
	}

	public static LiRequestConst.LiObjResponse sendActions(boolean sendSync) throws LiErrorHandler {
		return LiIAPmanager.sendActions(sendSync);
	}

	/**
	 * Buys goods in a quantity with a chosen in-app currency and reports through a virtual-good
	 * callback. buyVirtualGood below instead takes a parent Activity and a purchase callback for a
	 * single good. The boolean from LiIAPmanager is returned as is.
	 */
	public static boolean buyVirtualGoods(VirtualGood virtualGood, int quantity, IAP.LiCurrency currency,
			LiCallbackVirtualGoodRequest callback) {
		return LiIAPmanager.buyVirtualGoods(virtualGood, quantity, currency, callback);
	}

	public static boolean buyVirtualGood(Activity parent, VirtualGood virtualGood,
			LiCallbackIAPPurchase licallbackiappurchase) {
		return LiIAPmanager.buyVirtualGood(parent, virtualGood, licallbackiappurchase);
	}

	public static boolean buyVirtualCurrency(Activity parent, VirtualCurrency virtualCurrency,
			LiCallbackIAPPurchase licallbackiappurchase) {
		return LiIAPmanager.buyVirtualCurrency(parent, virtualCurrency, licallbackiappurchase);
	}

	public static boolean giveVirtualGoods(VirtualGood virtualGood, int quantity,
			LiCallbackVirtualGoodRequest callback) {
		return LiIAPmanager.giveVirtualGoods(virtualGood, quantity, callback);
	}

	public static boolean giveVirtualCurrency(int ammount, IAP.LiCurrency currency, LiCallbackVirtualCurrencyRequest callback) {
		return LiIAPmanager.giveVirtualCurrency(ammount, currency, callback);
	}

	public static boolean useVirtualGoods(VirtualGood virtualGood, int quantity, LiCallbackVirtualGoodRequest callback) {
		return LiIAPmanager.useVirtualGoods(virtualGood, quantity, callback);
	}

	public static boolean useVirtualCurrency(int amount, IAP.LiCurrency currency, LiCallbackVirtualCurrencyRequest callback) {
		return LiIAPmanager.useVirtualCurrency(amount, currency, callback);
	}

	/**
	 * Returns the very list object LiIAPmanager holds, not a copy.
	 */
	public static List<VirtualCurrency> getAllVirtualCurrency() {
		return LiIAPmanager.virtualCurrencyList;
	}

	public static List<VirtualCurrency> getAllVirtualCurrencyByKind(IAP.LiCurrency currency) {
		return LiIAPmanager.getAllVirtualCurrency(currency);
	}

	public static List<VirtualGood> getAllVirtualGoods(IAP.GetVirtualGoodKind kind) {
		return LiIAPmanager.getAllVirtualGoods(kind);
	}

	public static VirtualGood getVirtualGoodById(String virtualGoodIdentifier) {
		return LiIAPmanager.getVirtualGoodById(virtualGoodIdentifier);
	}

	public static VirtualGood getVirtualGoodDealById(String virtualGoodDealIdentifier) {
		return LiIAPmanager.getVirtualGoodDealById(virtualGoodDealIdentifier);
	}

	public static VirtualCurrency getVirtualCurrencyDealById(String virtualCurrencyIdentifier) {
		return LiIAPmanager.getVirtualCurrencyDealById(virtualCurrencyIdentifier);
	}

	public static VirtualCurrency getVirtualCurrencyById(String virtualCurrencyIdentifier) {
		return LiIAPmanager.getVirtualCurrencyById(virtualCurrencyIdentifier);
	}

	/**
	 * Like getAllVirtualCurrency, this returns LiIAPmanager's own list object rather than a copy.
	 */
	public static List<VirtualGoodCategory> getAllVirtualGoodsCategory() {
		return LiIAPmanager.virtualGoodCategoryList;
	}

	public static List<VirtualGood> getVirtualGoodByCategory(VirtualGoodCategory virtualGoodCategory,
			IAP.GetVirtualGoodKind kind) throws LiErrorHandler {
		return LiIAPmanager.getVirtualGoodByCategory(virtualGoodCategory, kind);
	}

	public static int getUserCurrencyBalance(IAP.LiCurrency currency) {
		return LiIAPmanager.getUserCurrencyBalance(currency);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		LiIAPmanager.onActivityResult(requestCode, resultCode, data);
	}

	public static void setLiCallbackIAPBalanceChanged(LiCallbackIAPBalanceChanged liCallbackIAPBalanceChanged) {
		LiIAPmanager.setLiCallbackIAPBalanceChanged(liCallbackIAPBalanceChanged);
	}

	public static void dispose() {
		LiIAPmanager.dispose();
	}

	/**
	 * Passing a LiConsumeAllPurchasesListener here makes the finished query consume every purchase
	 * it returns.
	 */
	public static void queryInventoryAsync(LiIabHelper.QueryInventoryFinishedListener listener) {
		LiIAPmanager.queryInventoryAsync(listener);
	}

	public static void consumeAsync(LiPurchase purchase, LiIabHelper.OnConsumeFinishedListener listener) {
		LiIAPmanager.consumeAsync(purchase, listener);
	}

	public static void handleFailedOnActivityResultRequests() {
		LiIAPmanager.handleFailedOnActivityResultRequests();
	}

	/**
	 * Gets the restored inventory from LiIAPmanager and maps each purchase's SKU through
	 * getAppStoreItemByIdentifier, in inventory order. There is one entry per purchase, so two
	 * purchases of the same SKU add the item twice and an empty inventory yields an empty list. An
	 * LiIabException from the restore propagates unchanged.
	 */
	public static List<VirtualCurrency> restoreActionAfterFirstUpgrade() throws LiIabException {
		LiInventory inventory = LiIAPmanager.restoreActionAfterFirstUpgrade();
		List<VirtualCurrency> returnList = new ArrayList<VirtualCurrency>();
		List<LiPurchase> allPurchase = inventory.getAllPurchases();
		for (LiPurchase purchase : allPurchase) {
			returnList.add(LiIAPmanager.getAppStoreItemByIdentifier(purchase.getSku()));
		}
		return returnList;
	}

	public static List<VirtualGood> getVirtualGoodByCategoryPosition(int position, IAP.GetVirtualGoodKind kind)
			throws LiErrorHandler {
		return LiIAPmanager.getVirtualGoodByCategoryPosition(position, kind);
	}

	/**
	 * Reads LiIAPmanager.skuDetailsMap directly instead of going through a manager method.
	 */
	public static LiSkuDetails getSkuDetails(String skuIdentifier) {
		return LiIAPmanager.skuDetailsMap.get(skuIdentifier);
	}

	/**
	 * Stores a new balance of one currency; delta is the amount it changed by, isIncrease whether
	 * it went up.
	 */
	public static void updateUserBalance(int newBalance, IAP.LiCurrency currency, int delta, boolean isIncrease) {
		LiIAPmanager.updateUserBalance(newBalance, currency, delta, isIncrease);
	}
}
