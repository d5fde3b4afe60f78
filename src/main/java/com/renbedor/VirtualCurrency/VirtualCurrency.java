package com.renbedor.VirtualCurrency;

import android.database.Cursor;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

/**
 * The Class VirtualCurrency: one currency pack of the store, one row of tbl_VirtualCurrency.
 */
public class VirtualCurrency extends VirtualCurrencyData {

	/**
	 * A blank pack with id "0"; the IAP code fills credit and kind to build give and use actions.
	 */
	public VirtualCurrency() {
		this.VirtualCurrencyID = "0";
		this.VirtualCurrencyTitle = "";
		this.VirtualCurrencyDescription = "";
		this.VirtualCurrencyCredit = 0;
		this.VirtualCurrencyKind = IAP.LiCurrency.None;
		this.VirtualCurrencyPrice = 0;
		this.VirtualCurrencyGoogleIdentifier = "";
		this.VirtualCurrencyIsDeal = false;
	}

	/**
	 * Sets only the id.
	 */
	public VirtualCurrency(String VirtualCurrencyID) {
		this.VirtualCurrencyID = VirtualCurrencyID;
	}

	public VirtualCurrency(Cursor cursor) {
		this.initWithCursor(cursor);
	}

	public VirtualCurrency(Cursor cursor, String prefix, int level) {
		this.initWithCursor(cursor, prefix, level);
	}

	/**
	 * Reads the store's JSON item: the id comes from "_id" {"$oid": id}, the other fields from
	 * their own keys; absent keys leave the defaults.
	 */
	public VirtualCurrency(LiJSONObject jObject) throws LiJSONException {
		this();
		if (jObject.has("_id")) {
			this.VirtualCurrencyID = jObject.getJSONObject("_id").getString("$oid");
		}
		if (jObject.has(LiFieldVirtualCurrency.VirtualCurrencyTitle)) {
			this.VirtualCurrencyTitle = jObject.getString(LiFieldVirtualCurrency.VirtualCurrencyTitle);
		}
		if (jObject.has(LiFieldVirtualCurrency.VirtualCurrencyDescription)) {
			this.VirtualCurrencyDescription = jObject.getString(LiFieldVirtualCurrency.VirtualCurrencyDescription);
		}
		if (jObject.has(LiFieldVirtualCurrency.VirtualCurrencyCredit)) {
			this.VirtualCurrencyCredit = jObject.getInt(LiFieldVirtualCurrency.VirtualCurrencyCredit);
		}
		if (jObject.has(LiFieldVirtualCurrency.VirtualCurrencyKind)) {
			this.VirtualCurrencyKind = IAP.LiCurrency.values()[jObject.getInt(LiFieldVirtualCurrency.VirtualCurrencyKind)];
		}
		if (jObject.has(LiFieldVirtualCurrency.VirtualCurrencyPrice)) {
			this.VirtualCurrencyPrice = (float) jObject.getFloat(LiFieldVirtualCurrency.VirtualCurrencyPrice);
		}
		if (jObject.has(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier)) {
			this.VirtualCurrencyGoogleIdentifier = jObject.getString(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier);
		}
		if (jObject.has(LiFieldVirtualCurrency.VirtualCurrencyIsDeal)) {
			this.VirtualCurrencyIsDeal = jObject.getBoolean(LiFieldVirtualCurrency.VirtualCurrencyIsDeal);
		}
	}

	public VirtualCurrency initWithCursor(Cursor cursor) {
		return this.initWithCursor(cursor, "", 0);
	}

	/**
	 * Reads the cursor's current row only and never moves it; a column missing from the cursor
	 * leaves its field as it is. The same row always gives the same values, which the store's
	 * HASH check relies on. The kind is the IAP.LiCurrency ordinal, booleans are stored as 1/0.
	 */
	public VirtualCurrency initWithCursor(Cursor cursor, String prefix, int level) {
		int columnIndex;
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualCurrency.VirtualCurrencyID.toString());
		if (columnIndex != -1)
			this.VirtualCurrencyID = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualCurrency.VirtualCurrencyTitle.toString());
		if (columnIndex != -1)
			this.VirtualCurrencyTitle = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualCurrency.VirtualCurrencyDescription.toString());
		if (columnIndex != -1)
			this.VirtualCurrencyDescription = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualCurrency.VirtualCurrencyCredit.toString());
		if (columnIndex != -1)
			this.VirtualCurrencyCredit = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualCurrency.VirtualCurrencyKind.toString());
		if (columnIndex != -1)
			this.VirtualCurrencyKind = IAP.LiCurrency.values()[cursor.getInt(columnIndex)];
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualCurrency.VirtualCurrencyPrice.toString());
		if (columnIndex != -1)
			this.VirtualCurrencyPrice = cursor.getFloat(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier.toString());
		if (columnIndex != -1)
			this.VirtualCurrencyGoogleIdentifier = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualCurrency.VirtualCurrencyIsDeal.toString());
		if (columnIndex != -1)
			this.VirtualCurrencyIsDeal = cursor.getInt(columnIndex) == 1;
		return this;
	}

	public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
		try {
			LiJSONObject dictionary = new LiJSONObject();
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyID, this.VirtualCurrencyID);
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyTitle, this.VirtualCurrencyTitle);
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyDescription, this.VirtualCurrencyDescription);
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyCredit, this.VirtualCurrencyCredit);
			if (this.VirtualCurrencyKind != null) {
				dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyKind, this.VirtualCurrencyKind.ordinal());
			}
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyPrice, this.VirtualCurrencyPrice);
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier, this.VirtualCurrencyGoogleIdentifier);
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyIsDeal, this.VirtualCurrencyIsDeal);
			return dictionary;
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
	}

	/**
	 * tbl_VirtualCurrency; ZenlaNoDBBuilder adds the HASH column itself.
	 */
	public static LiDbObject createDB() {
		LiDbObject dbObject = new LiDbObject();
		dbObject.put("LiClassName", kClassName);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyTitle, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyDescription, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyCredit, ZenlaNoDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyKind, ZenlaNoDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyPrice, ZenlaNoDBmanager.REAL, 0);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyIsDeal, ZenlaNoDBmanager.BOOL, false);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyImageA, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyPos, ZenlaNoDBmanager.INTEGER, 0);
		return dbObject;
	}
}
