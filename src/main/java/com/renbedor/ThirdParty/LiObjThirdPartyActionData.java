/*
 * Holds the data fields of a third-party reward action, the enum of JSON field keys used to read
 * and write them, and static state shared with LiObjThirdPartyAction, including the map of pending
 * request callbacks.
 */
package com.renbedor.ThirdParty;

import renbedor.ZenlaNo.LiField;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import com.renbedor.VirtualGood.VirtualGood;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class LiObjThirdPartyActionData {
	public enum LiFieldTPAction implements LiField {
		TPAction_None, TPActionID, TPActionLastUpdate, TPActionRevenue, TPActionCurrencyKind, TPActionQuantity, TPActionPromotion, TPActionKind, TPActionDate, TPActionVirtualGood, TPActionUser;

		/**
		 * Each constant registers itself by name in the outer class's stringMap as it is created,
		 * and getLiFieldTPAction looks names up there.
		 */
		private LiFieldTPAction() {
			stringMap.put(this.toString(), this);
		}

		/**
		 * Returns null for a name that matches no constant.
		 */
		public static LiFieldTPAction getLiFieldTPAction(String value) {
			return stringMap.get(value);
		}
	}

	protected static Map<String, LiFieldTPAction> stringMap = new HashMap<String, LiFieldTPAction>();
	LiJSONObject incrementedFields = new LiJSONObject();
	public static boolean EnableOffline = true;
	/**
	 * Keyed by request ID. Values are stored as Object and cast back to LiTPActionResultCallback
	 * when the response arrives.
	 */
	protected static Map<String, Object> tPActionCallbacks = new HashMap<String, Object>();
	public static final String kClassName = "TPAction";
	public String TPActionID;
	public GregorianCalendar TPActionLastUpdate;
	public float TPActionRevenue;
	public IAP.LiCurrency TPActionCurrencyKind;
	public int TPActionQuantity;
	public String TPActionPromotion;
	public LiThirdPartyActionKind TPActionKind;
	public GregorianCalendar TPActionDate;
	public VirtualGood TPActionVirtualGood;
	public String TPActionUser;

	/**
	 * initInstance reads TPActionKind as an ordinal of this enum, so only 0 to 2 are accepted and
	 * any other number throws there.
	 */
	public static enum LiThirdPartyActionKind {
		NONE, LiThirdPartyRewardVirtualCurrency, LiThirdPartyRewardVirtualGood
	}

}
