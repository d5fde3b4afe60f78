package renbedor.kit.IAP.managers;

import renbedor.ZenlaNo.LiLogger;
import renbedor.kit.IAP.Data.LiIAPDataManager;
import renbedor.kit.IAP.billing.Utils.LiIabException;
import renbedor.kit.IAP.billing.Utils.LiInventory;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the store's Google Play items against the SKU details that billing reports. An item that
 * billing does not know is logged; no item is removed. The details billing reports go to
 * skuDetailsMap, keyed by the Google identifier. Nothing is checked while billing is not set up.
 * Runs on the store loading threads (it makes calls to the billing service).
 */
class GooglePlayHandler extends LiIAPDataManager {
	private static final String TAG = GooglePlayHandler.class.getSimpleName();

	/**
	 * SKUs are gathered first, so Google Play is queried once for the whole list.
	 */
	static void validateVirtualGoodWithGoogle(List<VirtualGood> items) {
		List<String> skus = new ArrayList<String>();
		for (VirtualGood item : items) {
			addSku(skus, item.VirtualGoodGoogleIdentifier);
		}
		// A null inventory means nothing was checked, so no item is warned about.
		LiInventory inventory = queryGoogle(skus);
		if (inventory == null) {
			return;
		}
		for (VirtualGood item : items) {
			checkItem(inventory, item.VirtualGoodGoogleIdentifier, "Virtual Good id:" + item.VirtualGoodID);
		}
	}

	static void validateVirtualCurrencyWithGoogle(List<VirtualCurrency> items) {
		List<String> skus = new ArrayList<String>();
		for (VirtualCurrency item : items) {
			addSku(skus, item.VirtualCurrencyGoogleIdentifier);
		}
		LiInventory inventory = queryGoogle(skus);
		if (inventory == null) {
			return;
		}
		for (VirtualCurrency item : items) {
			checkItem(inventory, item.VirtualCurrencyGoogleIdentifier, "Virtual Currency id:" + item.VirtualCurrencyID);
		}
	}

	private static void addSku(List<String> skus, String sku) {
		// Null, empty and repeated identifiers are left out, so each SKU is queried once.
		if (sku != null && sku.length() > 0 && !skus.contains(sku)) {
			skus.add(sku);
		}
	}

	private static void checkItem(LiInventory inventory, String sku, String itemName) {
		// Items without a Google identifier were never queried and are skipped, not reported as
		// unknown.
		if (sku == null || sku.length() == 0) {
			return;
		}
		LiSkuDetails details = inventory.getSkuDetails(sku);
		if (details == null) {
			LiLogger.logWarning(TAG, itemName + " Google identifier " + sku + " is not known to Google Play");
			return;
		}
		// skuDetailsMap is shared by the loading threads, so every write holds its lock.
		synchronized (skuDetailsMap) {
			skuDetailsMap.put(sku, details);
		}
	}

	private static LiInventory queryGoogle(List<String> skus) {
		LiIAPmanager manager = LiIAPmanager.instance;
		// An empty list, a missing manager or a missing helper means billing is not usable yet;
		// nothing is queried.
		if (skus.isEmpty() || manager == null || manager.mHelper == null) {
			return null;
		}
		try {
			return manager.mHelper.queryInventory(true, skus);
		} catch (LiIabException e) {
			LiLogger.logError(TAG, "Failed querying Google Play for the store items: " + e.getMessage());
		} catch (IllegalStateException e) {
			LiLogger.logDebug(TAG, "Store items not checked with Google Play: " + e.getMessage());
		}
		return null;
	}
}
