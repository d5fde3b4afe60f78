package com.renbedor.VirtualGood;

import android.database.Cursor;

import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

/**
 * The Class VirtualGood: one good of the store, one row of tbl_VirtualGood.
 */
public class VirtualGood extends VirtualGoodData {

	/**
	 * Sets only the id.
	 */
	public VirtualGood(String VirtualGoodID) {
		// The other fields keep Java defaults: null strings and category, 0 for numbers, false for
		// booleans.
		this.VirtualGoodID = VirtualGoodID;
	}

	public VirtualGood(Cursor cursor) {
		this.initWithCursor(cursor);
	}

	public VirtualGood(Cursor cursor, String prefix, int level) {
		this.initWithCursor(cursor, prefix, level);
	}

	public VirtualGood initWithCursor(Cursor cursor) {
		// With an empty prefix the plain column names are used. Level 0 also reads the category
		// from its joined columns.
		return this.initWithCursor(cursor, "", 0);
	}

	/**
	 * Reads the cursor's current row only and never moves it; a column missing from the cursor
	 * leaves its field as it is. The same row always gives the same values, which the store's HASH
	 * check relies on. Booleans are stored as 1/0.
	 * At level 0 the category is read from the columns that ZenlaNoDBmanager joins in under the
	 * "VirtualGoodMainCategory" prefix; deeper levels keep only the id. The category object is
	 * always built and gets the foreign key column's id when the joined row is missing.
	 */
	public VirtualGood initWithCursor(Cursor cursor, String prefix, int level) {
		int columnIndex;
		// The column name is prefix plus the constant's name. For example, prefix "" looks up
		// "VirtualGoodID", and prefix "X" looks up "XVirtualGoodID".
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodID.toString());
		if (columnIndex != -1)
			this.VirtualGoodID = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodTitle.toString());
		if (columnIndex != -1)
			this.VirtualGoodTitle = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodDescription.toString());
		if (columnIndex != -1)
			this.VirtualGoodDescription = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodGoogleIdentifier.toString());
		if (columnIndex != -1)
			this.VirtualGoodGoogleIdentifier = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodQuantity.toString());
		if (columnIndex != -1)
			this.VirtualGoodQuantity = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodUserInventory.toString());
		if (columnIndex != -1)
			this.VirtualGoodUserInventory = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodMaxForUser.toString());
		if (columnIndex != -1)
			this.VirtualGoodMaxForUser = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodMainCurrency.toString());
		if (columnIndex != -1)
			this.VirtualGoodMainCurrency = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodSecondaryCurrency.toString());
		if (columnIndex != -1)
			this.VirtualGoodSecondaryCurrency = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodRelatedVirtualGood.toString());
		if (columnIndex != -1)
			this.VirtualGoodRelatedVirtualGood = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodMainCategory.toString());
		if (columnIndex != -1) {
			// The category prefix is the bare constant name, not prefix plus the name. With a
			// prefix, the category columns are still looked up as
			// "VirtualGoodMainCategoryVirtualGoodCategoryID".
			if (level == 0)
				this.VirtualGoodMainCategory = new VirtualGoodCategory(cursor, LiFieldVirtualGood.VirtualGoodMainCategory.toString(), level + 1);
			else
				this.VirtualGoodMainCategory = new VirtualGoodCategory(cursor.getString(columnIndex));
			if (this.VirtualGoodMainCategory.VirtualGoodCategoryID == null)
				this.VirtualGoodMainCategory.VirtualGoodCategoryID = cursor.getString(columnIndex);
		}
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodIsDeal.toString());
		// Only a stored 1 reads as true. 0, 2 or a SQL null all read as false.
		if (columnIndex != -1)
			this.VirtualGoodIsDeal = cursor.getInt(columnIndex) == 1;
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodStoreItemPrice.toString());
		// The REAL column is narrowed to float here, so the value can lose precision beyond float
		// range.
		if (columnIndex != -1)
			this.VirtualGoodStoreItemPrice = cursor.getFloat(columnIndex);
		columnIndex = cursor.getColumnIndex(prefix + LiFieldVirtualGood.VirtualGoodInGoogleStore.toString());
		if (columnIndex != -1)
			this.VirtualGoodInGoogleStore = cursor.getInt(columnIndex) == 1;
		return this;
	}

	/**
	 * True when the good is sold for real money through Google Play.
	 */
	public boolean getVirtualGoodInGoogleStore() {
		return this.VirtualGoodInGoogleStore;
	}

	/**
	 * tbl_VirtualGood; ZenlaNoDBBuilder adds the HASH column itself and registers the category
	 * foreign key, so VirtualGoodCategory's table must be listed before this one.
	 */
	public static LiDbObject createDB() {
		LiDbObject dbObject = new LiDbObject();
		dbObject.put("LiClassName", kClassName);
		dbObject.put(LiFieldVirtualGood.VirtualGoodID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
		dbObject.put(LiFieldVirtualGood.VirtualGoodTitle, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualGood.VirtualGoodDescription, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualGood.VirtualGoodGoogleIdentifier, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualGood.VirtualGoodQuantity, ZenlaNoDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodUserInventory, ZenlaNoDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodMaxForUser, ZenlaNoDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodMainCurrency, ZenlaNoDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodSecondaryCurrency, ZenlaNoDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodRelatedVirtualGood, ZenlaNoDBmanager.TEXT, "");
		// The type string carries VirtualGoodCategory.kClassName after "_", so renaming that
		// constant changes this column's type. The default is the string "0", matching the String
		// category id.
		dbObject.put(LiFieldVirtualGood.VirtualGoodMainCategory, ZenlaNoDBmanager.FOREIGN_KEY + "_" + VirtualGoodCategory.kClassName, "0");
		dbObject.put(LiFieldVirtualGood.VirtualGoodIsDeal, ZenlaNoDBmanager.BOOL, false);
		dbObject.put(LiFieldVirtualGood.VirtualGoodStoreItemPrice, ZenlaNoDBmanager.REAL, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodInGoogleStore, ZenlaNoDBmanager.BOOL, false);
		// VirtualGoodImageA and VirtualGoodPos are columns only, and initWithCursor never reads
		// them into fields.
		dbObject.put(LiFieldVirtualGood.VirtualGoodImageA, ZenlaNoDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualGood.VirtualGoodPos, ZenlaNoDBmanager.INTEGER, 0);
		return dbObject;
	}
}
