/*
 * Keeps the local virtual good inventory in step with purchases, the server and the database.
 * updateInventory adds a purchase to a good's stored count. getCurrentUserInventory sends a
 * GET_INVENTORY request for the current user with this object as the request callback, keeping the
 * caller's callback in a field that onFailure or onCompleteGetInventory forwards to once and then
 * clears. On completion the in-memory list in LiIAPmanager is rebuilt from the database on a new
 * thread. A single field holds the caller's callback, so a second request before the first replies
 * replaces it.
 */
package renbedor.kit.IAP.managers;

import android.content.ContentValues;
import android.database.Cursor;

import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.LiFrameworkConstants.RequestType;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst.QueryKind;
import renbedor.ZenlaNo.communication.LiRequestConst.RequestAction;
import renbedor.ZenlaNo.communication.LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.Data.LiIapDBmanager;
import renbedor.kit.IAP.Data.LiIapDoActions;

import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGood.VirtualGoodData.LiFieldVirtualGood;

public class LiInventoryManager implements LiCallbackGetVirtualGoodInventory {
	private final static String TAG = "IapActionTPAction";
	static LiInventoryManager instance;

	public static LiInventoryManager getInstance() {
		if (instance == null)
			instance = new LiInventoryManager();
		return instance;
	}

	public void updateInventory(VirtualGood virtualGoodObject, int quantity)
			throws LiErrorHandler {
		VirtualGood vg = virtualGoodObject;
		Boolean related = false;
		
		
		// When the good is related to another, the increase goes to that related good, not to the
		// one bought.
		if (LiIapDoActions.isRelated(virtualGoodObject)) {
			related = true;
			vg = LiIapDoActions.getRelated(virtualGoodObject);
		}
		// For example, a pack with quantity 5 related to a good with quantity 10, bought twice,
		// adds 5 × 10 × 2 = 100; an unrelated good with quantity 5 bought twice adds 10. The
		// in-memory count changes before the write, so it stays changed if the write throws.
		vg.VirtualGoodUserInventory += (related ? virtualGoodObject.VirtualGoodQuantity * vg.VirtualGoodQuantity * quantity
				: vg.VirtualGoodQuantity * quantity);

		ContentValues val = new ContentValues();
		// Only the inventory column is written, for the row with vg's ID.
		val.put(LiFieldVirtualGood.VirtualGoodUserInventory.toString(), vg.VirtualGoodUserInventory);
		try {
			ZenlaNoDBmanager.getDatasourceWriter().updateIAPInventoryifExist(val, vg.VirtualGoodID);
		} catch (LiJSONException e) {
			LiLogger.logWarning(TAG, "Failed Updating Prodcut inventory");
			// The JSON failure is rethrown as a RESPONSE_ERROR carrying the original message.
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Failed Updating Prodcut inventory " +  e.getMessage());
		}
	}

	/**
	 * Request VirtualGood Inventory
	 * @param type -RequestType
	 * @throws LiErrorHandler 
	 */
	public void getCurrentUserInventory(final RequestType type, LiCallbackGetVirtualGoodInventory liCallbackGetVirtualGoodInventory)
			throws LiErrorHandler {

		final LiObjRequest inventoryRequest = new LiObjRequest();
		inventoryRequest.setClassName("IAP");
		inventoryRequest.setAction(RequestAction.GET_INVENTORY);
		inventoryRequest.setGet(QueryKind.FULL);
		inventoryRequest.setCallback(this);
		
		inventoryRequest.addParametersArrayValue(ZenlaNoDBBuilder.COL_ID, ZenlaNoManager.getCurrentUser().UserID);
		// Assigned before the request starts, so it is in place whenever a reply reaches this
		// object.
		callback = liCallbackGetVirtualGoodInventory;
		// A RequestType other than SYNC and A_SYNC starts no request.
		switch (type) {
		case SYNC:
			inventoryRequest.startSync();
			break;
		case A_SYNC:
			inventoryRequest.startASync();
			break;
		}

	}

	/**
	 * Caller's callback for the current request; null means the reply is forwarded nowhere.
	 */
	LiCallbackGetVirtualGoodInventory callback;
	@Override
	public void onFailure(LiErrorHandler error) {
		if (callback != null)
			callback.onFailure(error);
		// Cleared so that a later reply is not forwarded to this caller again.
		callback = null;
	}

	@Override
	public void onCompleteGetInventory() {
		// The reload runs on its own thread, so the caller's onCompleteGetInventory can run before
		// virtualGoodList is rebuilt.
		Runnable inventoryRunnable = new Runnable() {
			
			@Override
			public void run() {
				LiInventoryManager.getInstance().reloadVirtualGoodInventory();
			}
		};
		Thread thread = new Thread(inventoryRunnable);
		thread.start();
		if (callback != null)
			callback.onCompleteGetInventory();
		callback = null;
	}
	
	/**
	 * reloading inventory 
	 */
	public void reloadVirtualGoodInventory(){
		Cursor cursor = LiIapDBmanager.getInstance().getVirtualGood();
		LiIAPmanager.virtualGoodList = LiIAPmanager.loadVirtualGoodsList(cursor, true);
	}
	
	/**
	 * Sets every stored inventory to zero and returns the writer's result.
	 */
	public int resetVirtualGoodInventory(){
		ContentValues val = new ContentValues();
		val.put(LiFieldVirtualGood.VirtualGoodUserInventory.toString(), 0);
		// Only the inventory column is set, to 0.
		return ZenlaNoDBmanager.getDatasourceWriter().resetInventory(val);
		}

	public void requestInventory() {
		try {
			// With a null callback nothing is forwarded; the list is then reloaded on this thread,
			// and errors are only logged.
			getCurrentUserInventory(RequestType.SYNC, null);
			reloadVirtualGoodInventory();
		} catch (LiErrorHandler e) {
			LiLogger.logError(TAG, "failed reloading Virtual good inventory quantity", e);
		}
	}
}
