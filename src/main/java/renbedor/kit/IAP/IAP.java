package renbedor.kit.IAP;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

import com.renbedor.VirtualGood.VirtualGood;

/**
 * The in-app purchase kit: its enums, and static calls handed on to LiIAPmanagerInterface.
 */
public final class IAP {

	/**
	 * The ordinal is sent to and read from the server (IapActionCurrencyKind, "cur", TPActionCurrencyKind,
	 * VirtualCurrencyKind): None=0, MainCurrency=1, SencondaryCurrency=2, RealMoney=3. Do not reorder.
	 */
	public enum LiCurrency {
		/**
		 * New currencies go at the end, for the same reason.
		 */
		None, MainCurrency, SencondaryCurrency, RealMoney
	}

	public enum LiIapAction {
		BUY_VIRTUAL_CURRENCY, BUY_VIRTUAL_GOOD, GIVE_VIRTUAL_CURRENCY, GIVE_VIRTUAL_GOOD, USE_VIRTUAL_CURRENCY, USE_VIRTUAL_GOOD
	}

	public enum GetVirtualGoodKind {
		ALL, HasInventory, NoInventory
	}

	private IAP() {
	}

	/**
	 * These calls pass straight to LiIAPmanagerInterface; IAP itself keeps no state.
	 */
	public static LiRequestConst.LiObjResponse sendActions(boolean sendSync) throws LiErrorHandler {
		return LiIAPmanagerInterface.sendActions(sendSync);
	}

	public static VirtualGood getVirtualGoodById(String id) {
		return LiIAPmanagerInterface.getVirtualGoodById(id);
	}

	public static int getUserCurrencyBalance(LiCurrency currency) {
		return LiIAPmanagerInterface.getUserCurrencyBalance(currency);
	}

	public static void handleFailedOnActivityResultRequests() {
		LiIAPmanagerInterface.handleFailedOnActivityResultRequests();
	}
}
