package com.renbedor.VirtualCurrency;

import renbedor.ZenlaNo.LiField;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;

/**
 * Field storage for a virtual currency pack of the store, with an enum naming each field. Each
 * constant is also the column of tbl_VirtualCurrency and the key of the store's JSON objects.
 */
public class VirtualCurrencyData {

	/**
	 * Used as the "LiClassName" entry of this type's table description.
	 */
	public static final String kClassName = "VirtualCurrency";

	/**
	 * Each constant's name is the column and the JSON key. VirtualCurrencyImageA (image URL read
	 * by the file cacher) and VirtualCurrencyPos (store order) are columns only.
	 */
	public enum LiFieldVirtualCurrency implements LiField {
		/**
		 * Renaming a constant renames its column and JSON key at once, so stored rows and server
		 * data must change with it. VirtualCurrency_None comes first, so it holds ordinal 0.
		 */
		VirtualCurrency_None, VirtualCurrencyID, VirtualCurrencyTitle, VirtualCurrencyDescription, VirtualCurrencyCredit,
		VirtualCurrencyKind, VirtualCurrencyPrice, VirtualCurrencyGoogleIdentifier, VirtualCurrencyIsDeal,
		VirtualCurrencyImageA, VirtualCurrencyPos
	}

	public String VirtualCurrencyID;
	public String VirtualCurrencyTitle;
	public String VirtualCurrencyDescription;
	public int VirtualCurrencyCredit;
	/**
	 * Stored and sent as the IAP.LiCurrency ordinal.
	 */
	public IAP.LiCurrency VirtualCurrencyKind;
	public float VirtualCurrencyPrice;
	public String VirtualCurrencyGoogleIdentifier;
	public boolean VirtualCurrencyIsDeal;
	/**
	 * Filled by the store loader, not stored.
	 */
	public LiSkuDetails VirtualCurrencySkuDetail;
}
