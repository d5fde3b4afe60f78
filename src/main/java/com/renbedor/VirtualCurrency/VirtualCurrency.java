package com.renbedor.VirtualCurrency;

import android.database.Cursor;

import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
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
		// The other fields keep Java defaults: strings null, credit and price 0, deal false, and
		// the kind null rather than None.
		this.VirtualCurrencyID = VirtualCurrencyID;
	}

	public VirtualCurrency(Cursor cursor) {
		this.initWithCursor(cursor);
	}

	public VirtualCurrency(Cursor cursor, String prefix, int level) {
		this.initWithCursor(cursor, prefix, level);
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
		// There is no position check, unlike User.initWithCursor: the cursor must already be on a
		// row, or Android's reads throw.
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
		// Only exactly 1 is true; any other stored value reads as false.
		if (columnIndex != -1)
			this.VirtualCurrencyIsDeal = cursor.getInt(columnIndex) == 1;
		return this;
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
		// A default of 0 reads back as values()[0], which need not be None.
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyKind, ZenlaNoDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyPrice, ZenlaNoDBmanager.REAL, 0);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyIsDeal, ZenlaNoDBmanager.BOOL, false);
		// ImageA and Pos are columns only; initWithCursor does not read them.
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyImageA, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyPos, ZenlaNoDBmanager.INTEGER, 0);
		return dbObject;
	}
}
