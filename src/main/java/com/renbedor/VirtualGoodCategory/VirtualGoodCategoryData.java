package com.renbedor.VirtualGoodCategory;

import renbedor.ZenlaNo.LiField;

/**
 * Field storage for a category of virtual goods, with an enum naming each field. Each constant is
 * also the column of tbl_VirtualGoodCategory and the key of the store's JSON objects.
 */
public class VirtualGoodCategoryData {

	/**
	 * After "_", this value forms the type of VirtualGood's category foreign key column, so
	 * renaming it changes that column.
	 */
	public static final String kClassName = "VirtualGoodCategory";

	/**
	 * Each constant's name is the column and the JSON key. VirtualGoodCategoryPos (store order) is
	 * a column only.
	 */
	public enum LiFieldVirtualGoodCategory implements LiField {
		VirtualGoodCategory_None, VirtualGoodCategoryID, VirtualGoodCategoryPos
	}

	public String VirtualGoodCategoryID;
}
