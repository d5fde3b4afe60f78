/*
 * Answers a finished inventory query by passing every purchase in the returned inventory to
 * LiStore.consumeAsync. Each purchase gets its own LiConsumePurchaseListener, which reports that
 * purchase onward only if its consume succeeds.
 */
package renbedor.kit.IAP.managers;

import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiIabResult;
import renbedor.kit.IAP.billing.Utils.LiInventory;
import renbedor.kit.IAP.billing.Utils.LiPurchase;

import com.renbedor.RenbedorManager.LiStore;

import java.util.Iterator;

class LiConsumeAllPurchasesListener implements LiIabHelper.QueryInventoryFinishedListener {

	@Override
	public void onQueryInventoryFinished(LiIabResult result, LiInventory inventory) {
		Iterator<LiPurchase> iter = inventory.getAllPurchases().iterator();
		while (iter.hasNext()) {
			LiPurchase purchase = iter.next();
			LiStore.consumeAsync(purchase, new LiConsumePurchaseListener(this));
		}
	}
}
