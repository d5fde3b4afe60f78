/*
 * Reacts to the outcome of the store request. Both outcomes first call LiIAPmanager.loadIAPLocaly
 * and log, rather than rethrow, its error. On failure the user callback receives onFailure and is
 * cleared. On success the init callback is told initialisation completed, and then the user's
 * inventory is requested with A_SYNC and a LiInventoryCallbackListener, which clears the user
 * callback when the request ends. If that request throws, the user callback receives the error and
 * is cleared here instead.
 */
package renbedor.kit.IAP.managers;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiFrameworkConstants;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiRequestConst;

class LiStoreCallbackListener implements LiRequestConst.RequestCallback.LiCallbackGetStoreCallback {

	@Override
	public void onFailure(LiErrorHandler error) {

		try {
			LiIAPmanager.loadIAPLocaly();
		} catch (LiErrorHandler e1) {
			LiLogger.logError(LiIAPmanager.TAG + " getStoreCallBack", e1.getMessage());
		}

		if (LiIAPmanager.userInitializeCallback != null) {
			LiIAPmanager.userInitializeCallback.onFailure(error);
		}
		LiIAPmanager.userInitializeCallback = null;
	}

	@Override
	public void onCompleteGetStore() {
		try {
			LiIAPmanager.loadIAPLocaly();
		} catch (LiErrorHandler e) {
			LiLogger.logError(LiIAPmanager.TAG + " getStoreCallBack", e.getMessage());
		}
		if (LiIAPmanager.LiInitCallBack != null)
			LiIAPmanager.LiInitCallBack.onCompleteInitialize();

		try {
			LiInventoryManager.getInstance().getCurrentUserInventory(LiFrameworkConstants.RequestType.A_SYNC,
					new LiInventoryCallbackListener(this));
		} catch (LiErrorHandler e) {
			LiLogger.logError(LiIAPmanager.TAG + " Failed refreshing Inventory", e.getMessage());
			if (LiIAPmanager.userInitializeCallback != null) {
				LiIAPmanager.userInitializeCallback.onFailure(e);
			}
			LiIAPmanager.userInitializeCallback = null;
		}

	}
}
