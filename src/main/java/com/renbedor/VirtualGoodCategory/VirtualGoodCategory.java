package com.renbedor.VirtualGoodCategory;

import android.database.Cursor;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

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

	/**
	 * Reads the store's JSON item: the id comes from "_id" {"$oid": id}.
	 */
	public VirtualGoodCategory(LiJSONObject jObject) throws LiJSONException {
		this.VirtualGoodCategoryID = "0";
		if (jObject.has("_id")) {
			this.VirtualGoodCategoryID = jObject.getJSONObject("_id").getString("$oid");
		}
	}

	public VirtualGoodCategory initWithCursor(Cursor cursor) {
		return this.initWithCursor(cursor, "", 0);
	}

	/**
	 * Reads the cursor's current row only and never moves it; a column missing from the cursor
	 * leaves the field as it is.
	 */
	public VirtualGoodCategory initWithCursor(Cursor cursor, String prefix, int level) {
		int columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGoodCategory.VirtualGoodCategoryID.toString());
		if (columnIndex != -1)
			this.VirtualGoodCategoryID = cursor.getString(columnIndex);
		return this;
	}

	public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
		try {
			LiJSONObject dictionary = new LiJSONObject();
			dictionary.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryID, this.VirtualGoodCategoryID);
			return dictionary;
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
	}

	/**
	 * tbl_VirtualGoodCategory, the parent of tbl_VirtualGood.VirtualGoodMainCategory.
	 */
	public static LiDbObject createDB() {
		LiDbObject dbObject = new LiDbObject();
		dbObject.put("LiClassName", kClassName);
		dbObject.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
		dbObject.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryPos, ZenlaNoDBmanager.INTEGER, 0);
		return dbObject;
	}
}
