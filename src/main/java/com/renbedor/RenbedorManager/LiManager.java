package com.renbedor.RenbedorManager;

import android.content.Context;

import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;

import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

/**
 * The application's entry point to the SDK: start-up with the key from LiConfig, and the schema of
 * the application's own tables.
 */
public class LiManager {

	/**
	 * The application's object classes, named to the callbacks that report on them.
	 */
	public enum LiObject {
		User
	}

	/**
	 * Starts the SDK with LiConfig's application key; the callback is told when initialization
	 * completes or fails.
	 */
	public static void initialize(Context context, LiObjRequest.LiCallbackInitialize callback) {
		// The key is read on each call, so LiConfig's value at that moment is the one used.
		Renbedor.initializeRenbedor(context, LiConfig.getApplicationKey(), callback);
	}

	/**
	 * A new array on each call (the upgrade path appends to it) holding one table description per
	 * application class. The tables are created whether or not IAP is on, because every INIT reply
	 * prunes the store tables and tbl_IapAction joins them and tbl_User. VirtualGoodCategory comes
	 * before VirtualGood, the child of its foreign key.
	 */
	public static LiJSONArray getDataBaseCreation() throws LiJSONException {
		// A new instance per call, so what one caller appends never shows up in the array another
		// caller gets.
		LiJSONArray array = new LiJSONArray();
		array.put(VirtualGoodCategory.createDB());
		array.put(VirtualGood.createDB());
		array.put(VirtualCurrency.createDB());
		array.put(User.createDB());
		return array;
	}
}
