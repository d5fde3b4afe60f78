/*
 * Keys purchases and SKU details by SKU; LiIabHelper fills purchases first, since its SKU-details
 * query asks for the owned SKUs this returns.
 */
package renbedor.kit.IAP.billing.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned (and signature-verified) purchases and the SKU
 * details Google Play reported.
 */
public class LiInventory {
	private final Map<String, LiSkuDetails> mSkuMap = new HashMap<String, LiSkuDetails>();
	private final Map<String, LiPurchase> mPurchaseMap = new HashMap<String, LiPurchase>();

	LiInventory() {
	}

	public List<LiPurchase> getAllPurchases() {
		// A new list each call, so changing it leaves the inventory as it is.
		return new ArrayList<LiPurchase>(mPurchaseMap.values());
	}

	public LiSkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	void addPurchase(LiPurchase purchase) {
		// A later purchase with the same SKU replaces the earlier one.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(LiSkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}
}
