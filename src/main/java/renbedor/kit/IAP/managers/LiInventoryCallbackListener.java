/*
 * Ends a store initialisation once the inventory request finishes. On failure and on completion
 * alike it calls onCompleteGetStore on LiIAPmanager.userInitializeCallback, if one is set, and
 * then clears that field. An inventory failure therefore reaches the user as completion, not as
 * onFailure.
 */
package renbedor.kit.IAP.managers;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.communication.LiRequestConst;

class LiInventoryCallbackListener implements LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory {

	final LiStoreCallbackListener outer;

	LiInventoryCallbackListener(LiStoreCallbackListener outer) {
		this.outer = outer;
	}

	@Override
	public void onFailure(LiErrorHandler error) {
		if (LiIAPmanager.userInitializeCallback != null) {
			LiIAPmanager.userInitializeCallback.onCompleteGetStore();
		}
		LiIAPmanager.userInitializeCallback = null;
	}

	@Override
	public void onCompleteGetInventory() {
		if (LiIAPmanager.userInitializeCallback != null) {
			LiIAPmanager.userInitializeCallback.onCompleteGetStore();
		}
		LiIAPmanager.userInitializeCallback = null;
	}
}
