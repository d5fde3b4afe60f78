/*
 * Receives the outcome of consuming one purchase. Only on success does it hand the purchase's
 * signature, SKU, original JSON, purchase time and developer payload to
 * LiIAPmanager.handleSuccessfullPurchase. A failed consume does nothing here.
 */
package renbedor.kit.IAP.managers;

import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiIabResult;
import renbedor.kit.IAP.billing.Utils.LiPurchase;

class LiConsumePurchaseListener implements LiIabHelper.OnConsumeFinishedListener {

	final LiConsumeAllPurchasesListener outer;

	LiConsumePurchaseListener(LiConsumeAllPurchasesListener outer) {
		this.outer = outer;
	}

	@Override
	public void onConsumeFinished(LiPurchase purchase, LiIabResult result) {

		if (result.isSuccess()) {

			LiIAPmanager.handleSuccessfullPurchase(purchase.getSignature(), purchase.getSku(), purchase.getOriginalJson(), purchase.getPurchaseTime(), purchase.getDeveloperPayload());
		}
	}
}
