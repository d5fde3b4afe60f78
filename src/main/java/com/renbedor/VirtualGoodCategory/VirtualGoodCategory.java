package com.renbedor.VirtualGoodCategory;

import android.database.Cursor;

import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;

/**
 * The Class VirtualGoodCategory: one category of the store, one row of tbl_VirtualGoodCategory.
 * Categories carry no HASH and are never signed.
 */
public class VirtualGoodCategory extends VirtualGoodCategoryData {

	/**
	 * Sets only the id.
	 */
	public VirtualGoodCategory(String VirtualGoodCategoryID) {
		this.VirtualGoodCategoryID = VirtualGoodCategoryID;
	}

	public VirtualGoodCategory(Cursor cursor) {
		this.initWithCursor(cursor);
	}

	public VirtualGoodCategory(Cursor cursor, String prefix, int level) {
		this.initWithCursor(cursor, prefix, level);
	}

	public VirtualGoodCategory initWithCursor(Cursor cursor) {
		return this.initWithCursor(cursor, "", 0);
	}

	/**
	 * Reads the cursor's current row only and never moves it; a column missing from the cursor
	 * leaves the field as it is.
	 */
	public VirtualGoodCategory initWithCursor(Cursor cursor, String prefix, int level) {
		// Read through a VirtualGood join, prefix is "VirtualGoodMainCategory", giving the column
		// "VirtualGoodMainCategoryVirtualGoodCategoryID". The level argument is not used here.
		int columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGoodCategory.VirtualGoodCategoryID.toString());
		if (columnIndex != -1)
			this.VirtualGoodCategoryID = cursor.getString(columnIndex);
		return this;
	}

	/**
	 * tbl_VirtualGoodCategory, the parent of tbl_VirtualGood.VirtualGoodMainCategory.
	 */
	public static LiDbObject createDB() {
		LiDbObject dbObject = new LiDbObject();
		dbObject.put("LiClassName", kClassName);
		dbObject.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
		// No field holds VirtualGoodCategoryPos, so initWithCursor never reads it.
		dbObject.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryPos, ZenlaNoDBmanager.INTEGER, 0);
		return dbObject;
	}
}
