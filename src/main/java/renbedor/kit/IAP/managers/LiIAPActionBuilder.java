/*
 * Builds IapAction records for currency and virtual-good transactions, and the create methods pass
 * each built action to AddIapActionLocaly. Every build method fills the same shared fields: the
 * current user from LiIAPmanager.currentUser, the Android platform, the inherited isOnline flag
 * and the sandbox flag from LiConfigInner. It then sets a kind, stored as a LiIAPConsts.IAPKind
 * ordinal. Currency actions take credit and price from the currency item, while good actions take
 * credit and quantity from the caller and add related-good data. Where the store supplies no
 * receipt, one is generated from a random UUID followed by the current epoch milliseconds.
 */
package renbedor.kit.IAP.managers;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.kit.IAP.Data.LiIAPConsts;
import renbedor.kit.IAP.Data.LiIapDoActions;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IapAction.IapAction;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

@SuppressWarnings("hiding")
public final class LiIAPActionBuilder extends ZenlaNoManager {

	/**
	 * Records a free currency grant: the give build with kind AppStoreGive, quantity 1 and the
	 * item's own price.
	 */
	static void createIAPGiveCurrencyAction(VirtualCurrency item) throws LiErrorHandler {
		IapAction action = buildIAPActionGiveCurrencyAction(item);
		action.AddIapActionLocaly();
	}

	/**
	 * Reuses the give build and overrides only the kind with AppStoreConsume, so credit, price and
	 * the generated receipt stay exactly as the give build set them.
	 */
	public static void createIAPUseCurrencyAction(VirtualCurrency item) throws LiErrorHandler {
		IapAction action = buildIAPActionGiveCurrencyAction(item);
		action.IapActionKind = LiIAPConsts.IAPKind.AppStoreConsume.ordinal();
		action.AddIapActionLocaly();
	}

	public static IapAction buildIAPActionGiveCurrencyAction(VirtualCurrency item) throws LiErrorHandler {
		IapAction action;
		action = new IapAction();
		action.IapActionVirtualCurrency = item;
		action.IapActionCredit = item.VirtualCurrencyCredit;
		action.IapActionKind = LiIAPConsts.IAPKind.AppStoreGive.ordinal();
		action.IapActionQuantity = 1;
		action.IapActionPrice = item.VirtualCurrencyPrice;
		// isOnline is inherited from ZenlaNoManager and is read at build time, not when the action
		// is later sent.
		action.IapActionIsOnline = isOnline;
		// The user, online flag and sandbox flag are all read at the moment of building, so an
		// action built before a user change keeps the earlier user.
		action.IapActionUser = LiIAPmanager.currentUser;
		action.IapActionPlatform = ANDROID_PLATFORM;
		action.IapActionLocalPurchaseDate = new GregorianCalendar();
		action.IapActionIsSandBox = LiConfigInner.isSandbox();
		// The receipt is the 36-character UUID string followed directly by the decimal millisecond
		// time, with no separator, so repeated builds for the same item get different receipts.
		action.IapActionReceipt = UUID.randomUUID().toString() + String.valueOf((new Date()).getTime());
		action.IapActionCurrencyKind = item.VirtualCurrencyKind.ordinal();
		return action;
	}

	public static void createIAPPurchaseVirtualCurrency(VirtualCurrency item, boolean isPurchase, String signedData, String receipt, long purchaseTime) throws LiErrorHandler {
		IapAction action = buildIAPActionPurchaseVirtualCurrency(item, isPurchase, signedData, receipt, purchaseTime);
		action.AddIapActionLocaly();
	}

	/**
	 * isPurchase chooses between AppStorePurchase at the item's price and AppStoreGive at price 0.
	 * The receipt and signed data are taken as passed, not generated.
	 */
	public static IapAction buildIAPActionPurchaseVirtualCurrency(VirtualCurrency item, boolean isPurchase, String signedData, String receipt, long purchaseTime) throws LiErrorHandler {
		IapAction action;
		action = new IapAction();
		action.IapActionVirtualCurrency = item;
		action.IapActionCredit = item.VirtualCurrencyCredit;
		action.IapActionKind = isPurchase ? LiIAPConsts.IAPKind.AppStorePurchase.ordinal()
				: LiIAPConsts.IAPKind.AppStoreGive.ordinal();
		action.IapActionQuantity = 1;
		action.IapActionPrice = isPurchase ? item.VirtualCurrencyPrice : 0;
		action.IapActionIsOnline = isOnline;
		action.IapActionUser = LiIAPmanager.currentUser;
		action.IapActionPlatform = ANDROID_PLATFORM;
		// Currency actions carry no related good: its quantity is 0 and its identifier an empty
		// string.
		action.IapActionRelatedVirtualGoodQuantity = 0;
		action.IapActionRelatedVirtualGood = "";
		action.IapActionCurrencyKind = item.VirtualCurrencyKind.ordinal();

		// setTimeInMillis reads purchaseTime as epoch milliseconds, so the date reflects when the
		// store purchase happened, not when this action is built.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(purchaseTime);
		action.IapActionLocalPurchaseDate = gc;

		action.IapActionIsSandBox = LiConfigInner.isSandbox();
		action.IapActionReceipt = receipt;
		action.IapActionSignedData = signedData;

		return action;
	}

	public static void createIAPVirtualGoodAction(VirtualGood virtualGood, int credit, int quantity, boolean isPurchase,
			boolean isRelated, IAP.LiCurrency currency, VirtualGood inventoryProduct) throws LiErrorHandler {
		IapAction action = buildIAPActionVirtualGood(virtualGood, credit, quantity, isPurchase, isRelated, currency,
				inventoryProduct);
		action.AddIapActionLocaly();
	}

	/**
	 * Uses the good itself as inventory product unless LiIapDoActions reports it as related, in
	 * which case it sets isRelated and uses getRelated's result. Credit 0, isPurchase false and
	 * currency None give kind ProductGive and currency kind 0.
	 */
	public static IapAction buildIAPGiveActionVirtualGood(VirtualGood virtualGood, int quantity) throws LiErrorHandler {
		boolean isRelated = false;
		VirtualGood inventoryProduct = virtualGood;
		if (LiIapDoActions.isRelated(virtualGood)) {
			isRelated = true;
			inventoryProduct = LiIapDoActions.getRelated(virtualGood);
		}
		return buildIAPActionVirtualGood(virtualGood, 0, quantity, false, isRelated, IAP.LiCurrency.None, inventoryProduct);
	}

	/**
	 * Passes purcahsedFromGoogle as false, so only ProductPurchase or ProductGive can result.
	 */
	public static IapAction buildIAPActionVirtualGood(VirtualGood virtualGood, int credit, int quantity,
			boolean isPurchase, boolean isRelated, IAP.LiCurrency currency, VirtualGood inventoryProduct)
			throws LiErrorHandler {
		return buildIAPActionVirtualGood(virtualGood, credit, quantity, isPurchase, false, isRelated, currency,
				inventoryProduct);
	}

	public static IapAction buildIAPActionVirtualGood(VirtualGood virtualGood, int credit, int quantity,
			boolean isPurchase, boolean purcahsedFromGoogle, boolean isRelated, IAP.LiCurrency currency,
			VirtualGood inventoryProduct) throws LiErrorHandler {
		IapAction action;
		action = new IapAction();
		// Unlike the currency purchase build, the date here is always the build time.
		action.IapActionLocalPurchaseDate = new GregorianCalendar();
		action.IapActionVirtualGood = virtualGood;
		action.IapActionCredit = credit;
		action.IapActionPlatform = ANDROID_PLATFORM;
		action.IapActionUser = LiIAPmanager.currentUser;
		action.IapActionIsOnline = isOnline;
		action.IapActionQuantity = quantity;
		action.IapActionIsSandBox = LiConfigInner.isSandbox();
		// currency.ordinal() runs only when isPurchase is true, so a give may pass any currency,
		// null included.
		action.IapActionCurrencyKind = isPurchase ? currency.ordinal() : 0;
		action.IapActionReceipt = UUID.randomUUID().toString() + String.valueOf((new Date()).getTime());
		action.IapActionKind = isPurchase ? LiIAPConsts.IAPKind.ProductPurchase.ordinal()
				: LiIAPConsts.IAPKind.ProductGive.ordinal();
		// This overrides either kind, even a give with isPurchase false, while the currency kind
		// still follows isPurchase.
		if (purcahsedFromGoogle)
			action.IapActionKind = LiIAPConsts.IAPKind.ProductPurchaseFromGoogle.ordinal();

		// The related identifier is copied whatever isRelated is, but its quantity comes from the
		// good only when isRelated is true: a good with VirtualGoodQuantity 5 records 5 if related
		// and 0 otherwise.
		action.IapActionRelatedVirtualGood = virtualGood.VirtualGoodRelatedVirtualGood;
		action.IapActionRelatedVirtualGoodQuantity = isRelated ? virtualGood.VirtualGoodQuantity : 0;

		return action;
	}
}
