package com.renbedor.VirtualGood;

import renbedor.ZenlaNo.LiField;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

/**
 * Field storage for a virtual good of the store, with an enum naming each field. Each constant is
 * also the column of tbl_VirtualGood and the key of the store's JSON objects.
 */
public class VirtualGoodData {

	/**
	 * Used as the "LiClassName" entry of VirtualGood.createDB.
	 */
	public static final String kClassName = "VirtualGood";

	/**
	 * Each constant's name is the column and the JSON key. VirtualGoodImageA (image URL read by the
	 * file cacher) and VirtualGoodPos (store order) are columns only. VirtualGoodMainCategory is a
	 * foreign key to VirtualGoodCategory and must arrive as a plain id string.
	 */
	public enum LiFieldVirtualGood implements LiField {
		/**
		 * A constant's name is also its column. initWithCursor skips columns it cannot find, so a
		 * rename missed in the schema leaves the field unset instead of failing.
		 */
		VirtualGood_None, VirtualGoodID, VirtualGoodTitle, VirtualGoodDescription, VirtualGoodGoogleIdentifier,
		VirtualGoodQuantity, VirtualGoodUserInventory, VirtualGoodMaxForUser, VirtualGoodMainCurrency,
		VirtualGoodSecondaryCurrency, VirtualGoodRelatedVirtualGood, VirtualGoodMainCategory, VirtualGoodIsDeal,
		VirtualGoodStoreItemPrice, VirtualGoodInGoogleStore, VirtualGoodImageA, VirtualGoodPos
	}

	public String VirtualGoodID;
	public String VirtualGoodTitle;
	public String VirtualGoodDescription;
	public String VirtualGoodGoogleIdentifier;
	/**
	 * Units granted per purchase.
	 */
	public int VirtualGoodQuantity;
	/**
	 * Units the current user owns.
	 */
	public int VirtualGoodUserInventory;
	/**
	 * Most units a user may own; 0 means no limit.
	 */
	public int VirtualGoodMaxForUser;
	/**
	 * Price in main currency; 0 means not sold for it.
	 */
	public int VirtualGoodMainCurrency;
	/**
	 * Price in secondary currency; 0 means not sold for it.
	 */
	public int VirtualGoodSecondaryCurrency;
	/**
	 * Id of the good this one relates to; "" for none.
	 */
	public String VirtualGoodRelatedVirtualGood;
	/**
	 * Null after the id-only constructor, or after a cursor without the VirtualGoodMainCategory
	 * column. Otherwise initWithCursor always builds it.
	 */
	public VirtualGoodCategory VirtualGoodMainCategory;
	public boolean VirtualGoodIsDeal;
	/**
	 * Real-money price shown for goods sold through Google Play.
	 */
	public float VirtualGoodStoreItemPrice;
	/**
	 * Stored as 1/0. Only a stored 1 reads as true.
	 */
	public boolean VirtualGoodInGoogleStore;
	/**
	 * Filled by the store loader, not stored.
	 */
	public LiSkuDetails VirtualGoodSkuDetail;
}
