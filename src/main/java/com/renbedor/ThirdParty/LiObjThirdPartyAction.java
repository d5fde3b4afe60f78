/*
 * Fetches third-party reward actions from the server, applies them on the device, and can
 * serialize a single action back to JSON. getTPAction sends an online-only request and parks the
 * caller's callback in the shared tPActionCallbacks map under the request ID, and callbackHandler
 * takes it back out when the response arrives. initInstance parses each action in the response.
 * The handler then updates the action's promotion counts, credits currency or goods in the local
 * managers, and queues a matching IAP action tagged with the action ID. Queued actions go out in
 * one batch before the callback receives the parsed list.
 */
package com.renbedor.ThirdParty;

import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.managers.LiBalanceManager;
import renbedor.kit.IAP.managers.LiIAPActionBuilder;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.IAP.managers.LiInventoryManager;

import com.renbedor.Promotion.Promotion;
import com.renbedor.TrialPay.TrialPayManager;
import com.renbedor.VirtualCurrency.VirtualCurrency;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public final class LiObjThirdPartyAction extends LiObjThirdPartyActionData {
	public static void getTPAction(TrialPayManager.LiTPActionResultCallback liTPActionResultCallback) {
		LiObjRequest request = new LiObjRequest();
		request.setClassName("IAP");
		request.setEnableOffline(false);
		request.setAction(LiRequestConst.RequestAction.GET_THIRD_PARTY_ACTION);
		request.setCallback(callbackHandler);
		// The callback is stored before startASync, so the entry already exists whenever the
		// handler looks for it.
		setGetCallback(liTPActionResultCallback, request.requestID);
		request.startASync();
	}

	private static void setGetCallback(TrialPayManager.LiTPActionResultCallback liTPActionResultCallback, String requestID) {
		tPActionCallbacks.put(requestID, liTPActionResultCallback);
	}

	/**
	 * One handler serves all requests; requestId is what ties a response back to the callback that
	 * asked for it.
	 */
	static LiRequestConst.RequestCallback.GetTPAction callbackHandler = new LiRequestConst.RequestCallback.GetTPAction() {

		@Override
		public void onCompleteGetTPAction(String requestId, LiRequestConst.LiObjResponse response) {
			// Removing the entry keeps the map from growing. An unknown requestId would give null
			// here, and the first callback call would then throw.
			TrialPayManager.LiTPActionResultCallback callback = (TrialPayManager.LiTPActionResultCallback) LiObjThirdPartyAction.tPActionCallbacks
					.remove(requestId);
			// A response with no data at all is reported as a communication error, since the
			// request was made with offline mode off.
			if (response.LiRespData == null) {
				callback.onComplete(null, new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR,
						"Trial play must be working in online mode"));
				return;
			}
			if (response.LiRespData.has("TPAction")) {
				List<LiObjThirdPartyAction> list = new ArrayList<LiObjThirdPartyAction>();
				LiJSONArray TPactionArray;
				// If TPAction cannot be read as an array, the error is logged and the handler
				// returns without calling the callback.
				try {
					TPactionArray = response.LiRespData.getJsonArray("TPAction");
				} catch (LiJSONException e) {
					LiLogger.logError("onCompleteGetTPAction", "Failed Parsing response", e);
					return;
				}

				// Becomes true only once a reward kind has been handled, so a response holding
				// only NONE actions sends nothing.
				boolean hasActionToSend = false;
				for (int i = 0; i < TPactionArray.length(); i++) {
					// Each element is handled on its own: a failure is logged and the loop goes
					// on. A failure after list.add, such as one in AddIapActionLocaly, still
					// leaves that action in the returned list.
					try {
						LiObjThirdPartyAction action = initInstance(TPactionArray.getJSONObject(i));
						if (action.TPActionPromotion != null) {
							// updateViewUseCount(0, 1) runs only when a promotion with that ID is
							// found.
							Promotion promotion = Promotion.getPromotionByID(action.TPActionPromotion);
							if (promotion != null)
								promotion.updateViewUseCount(0,1);
						}
						list.add(action);
						IapAction iapAction = null;
						switch (action.TPActionKind) {
						// The balance is updated locally first, and then a give-currency IAP
						// action with the same kind and quantity is built for sending.
						case LiThirdPartyRewardVirtualCurrency:
							LiBalanceManager.getInstance().updateUserBalance(action.TPActionCurrencyKind,
									action.TPActionQuantity);
							VirtualCurrency item = new VirtualCurrency();
							item.VirtualCurrencyCredit = action.TPActionQuantity;
							item.VirtualCurrencyKind = action.TPActionCurrencyKind;
							iapAction = LiIAPActionBuilder.buildIAPActionGiveCurrencyAction(item);
							hasActionToSend = true;
							break;
						case LiThirdPartyRewardVirtualGood:
							LiInventoryManager.getInstance().updateInventory(action.TPActionVirtualGood,
									action.TPActionQuantity);
							iapAction = LiIAPActionBuilder.buildIAPGiveActionVirtualGood(action.TPActionVirtualGood,
									action.TPActionQuantity);
							hasActionToSend = true;
							break;
						default:
							break;
						}
						if (iapAction != null) {
							// Tagging with TPActionID links the queued IAP action to the
							// third-party action that produced it.
							iapAction.IapActionTPAction = action.TPActionID;
							iapAction.AddIapActionLocaly();
						}
					} catch (LiJSONException e) {
						LiLogger.logError("onCompleteGetTPAction", "Failed Parsing response " + e.getMessage(), e);
					} catch (ArrayIndexOutOfBoundsException e) {
						LiLogger.logError("onCompleteGetTPAction", "Unknown kind or currency in response " + e.getMessage(), e);
					} catch (LiErrorHandler e) {
						LiLogger.logError("onCompleteGetTPAction", "Failed adding IAPrequest " + e.getMessage(), e);
					}
				}
				// A single send after the loop covers every action queued above. A send failure is
				// only logged, and the callback still receives the list.
				if (hasActionToSend) {
					try {
						LiIAPmanagerInterface.sendActions(false);
					} catch (LiErrorHandler e) {
						LiLogger.logError("onCompleteGetTPAction", "Failed Sending requests " + e.getMessage(), e);
					}
				}
				// The list can be empty, for example when the array was empty or every element
				// failed before list.add.
				callback.onComplete(list, null);
				return;
			}
			// A response that has data but no TPAction key is reported as a parsing error.
			LiLogger.logError("onCompleteGetTPAction", "No ThirdParty action received");
			callback.onComplete(null, new LiErrorHandler(LiErrorHandler.RenbedorResponse.ERROR_IN_PARSING_SERVER_RESPONSE_DATA,
					"No ThirdParty action received"));
			return;
		}

	};

	/**
	 * Defaults use epoch dates, NONE kind and the current user; this needs ZenlaNoManager to have a
	 * current user.
	 */
	public LiObjThirdPartyAction() {
		TPActionID = "0";
		TPActionLastUpdate = new GregorianCalendar();
		TPActionLastUpdate.setTimeInMillis(0);
		TPActionRevenue = 0.0f;
		TPActionCurrencyKind = IAP.LiCurrency.None;
		TPActionQuantity = 0;
		TPActionPromotion = "";
		TPActionKind = LiThirdPartyActionKind.NONE;
		TPActionDate = new GregorianCalendar();
		TPActionDate.setTimeInMillis(0);
		TPActionVirtualGood = null;
		TPActionUser = ZenlaNoManager.getCurrentUser().UserID;
	}

	/**
	 * Only the ID is set; the other fields keep their Java defaults (null, 0, 0.0f).
	 */
	public LiObjThirdPartyAction(String TPActionID) {

		this.TPActionID = TPActionID;
	}

	/**
	 * This is a shallow copy: both calendars and the VirtualGood are shared references, so
	 * changing one object's dates changes the other's.
	 */
	public LiObjThirdPartyAction(LiObjThirdPartyAction item) {
		TPActionID = item.TPActionID;
		TPActionLastUpdate = item.TPActionLastUpdate;
		TPActionRevenue = item.TPActionRevenue;
		TPActionCurrencyKind = item.TPActionCurrencyKind;
		TPActionQuantity = item.TPActionQuantity;
		TPActionPromotion = item.TPActionPromotion;
		TPActionKind = item.TPActionKind;
		TPActionDate = item.TPActionDate;
		TPActionVirtualGood = item.TPActionVirtualGood;
		TPActionUser = item.TPActionUser;
	}

	/**
	 * Only the listed fields are read from JSON. Kind and currency are enum ordinals, and an
	 * out-of-range value throws ArrayIndexOutOfBoundsException, which the response handler logs
	 * and skips like a parse error.
	 */
	private static LiObjThirdPartyAction initInstance(LiJSONObject jObject) throws LiJSONException {
		LiObjThirdPartyAction tpAction = new LiObjThirdPartyAction();
		// The server ID is nested under "_id" as "$oid"; without it, the default "0" stays.
		if (jObject.has("_id")) {
			LiJSONObject jsonID = jObject.getJSONObject("_id");
			tpAction.TPActionID = jsonID.getString("$oid");
		}

		if (jObject.has(LiFieldTPAction.TPActionCurrencyKind)) {
			tpAction.TPActionCurrencyKind = IAP.LiCurrency.values()[jObject.getInt(LiFieldTPAction.TPActionCurrencyKind)];
		}
		// The integer is looked up in values(), so 2 gives LiThirdPartyRewardVirtualGood and 3
		// throws.
		if (jObject.has(LiFieldTPAction.TPActionKind)) {
			tpAction.TPActionKind = LiThirdPartyActionKind.values()[jObject.getInt(LiFieldTPAction.TPActionKind)];
		}
		if (jObject.has(LiFieldTPAction.TPActionPromotion)) {
			tpAction.TPActionPromotion = jObject.getString(LiFieldTPAction.TPActionPromotion);
		}
		if (jObject.has(LiFieldTPAction.TPActionQuantity)) {
			tpAction.TPActionQuantity = jObject.getInt(LiFieldTPAction.TPActionQuantity);
		}
		if (jObject.has(LiFieldTPAction.TPActionVirtualGood)) {
			// The ID is resolved to a VirtualGood through IAP. Date, last-update, revenue and user
			// keep the constructor defaults.
			tpAction.TPActionVirtualGood = IAP.getVirtualGoodById(jObject.getString(LiFieldTPAction.TPActionVirtualGood));
		}
		return tpAction;

	}

	/**
	 * Writes all ten fields. Dates go through LiUtility's conversion, while the enums and the
	 * VirtualGood are put as objects. A JSON failure is rethrown as INPUT_VALUES_ERROR.
	 */
	public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
		try {
			LiJSONObject dictionary = new LiJSONObject();
			dictionary.put(LiFieldTPAction.TPActionID, this.TPActionID);
			dictionary.put(LiFieldTPAction.TPActionLastUpdate,
					LiUtility.convertDateToDictionaryRepresenataion(this.TPActionLastUpdate));
			dictionary.put(LiFieldTPAction.TPActionRevenue, this.TPActionRevenue);
			dictionary.put(LiFieldTPAction.TPActionCurrencyKind, this.TPActionCurrencyKind);
			dictionary.put(LiFieldTPAction.TPActionQuantity, this.TPActionQuantity);
			dictionary.put(LiFieldTPAction.TPActionPromotion, this.TPActionPromotion);
			dictionary.put(LiFieldTPAction.TPActionKind, this.TPActionKind);
			dictionary.put(LiFieldTPAction.TPActionDate,
					LiUtility.convertDateToDictionaryRepresenataion(this.TPActionDate));
			dictionary.put(LiFieldTPAction.TPActionVirtualGood, this.TPActionVirtualGood);
			dictionary.put(LiFieldTPAction.TPActionUser, this.TPActionUser);
			return dictionary;
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
	}

}
