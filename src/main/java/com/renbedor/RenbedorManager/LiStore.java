package com.renbedor.RenbedorManager;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiFrameworkConstants.RequestType;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.IAP.managers.LiInventoryManager;

/**
 * The public store facade: the store calls of LiIAPmanagerInterface under the public name, plus
 * the inventory refresh.
 */
public abstract class LiStore extends LiIAPmanagerInterface {

	/**
	 * Asks the server for the current user's inventory without waiting; the callback is told when
	 * the local inventory has been updated or the request failed.
	 */
	public static void refreshInventory(LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory callback) throws LiErrorHandler {
		// RequestType.A_SYNC on the shared LiInventoryManager, so this returns before the
		// inventory is updated; read the inventory only after the callback.
		LiInventoryManager.getInstance().getCurrentUserInventory(RequestType.A_SYNC, callback);
	}
}
