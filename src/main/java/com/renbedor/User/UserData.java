package com.renbedor.User;

import renbedor.ZenlaNo.LiField;

import java.util.HashMap;
import java.util.Map;

/**
 * Field storage for a user, with an enum naming each field. Each constant is also the column of
 * tbl_User and the key of the "User" JSON objects.
 */
public class UserData {

	public static final String kClassName = "User";

	/**
	 * Each constant's name is the column and the JSON key, so a constant must never be renamed or
	 * given its own toString. UserFacebookID, UserLastLogin, UserRegisterDate and UserLocation are
	 * written by the server and kept as columns only; UserLocation is a LOCATION column.
	 */
	public enum LiFieldUser implements LiField {
		/**
		 * User_None is neither written to tbl_User nor put in the dictionary by User.
		 */
		User_None, UserID, UserName, UserMainCurrencyBalance, UserSecondaryCurrencyBalance, UserIsRegistered,
		UserIsRegisteredFacebook, UserFacebookID, UserLastLogin, UserRegisterDate, UserLocation
	}

	/**
	 * Pending getByID callbacks keyed by the request id.
	 */
	protected static Map<String, Object> userCallbacks = new HashMap<String, Object>();

	public String UserID;
	public String UserName;
	public int UserMainCurrencyBalance;
	public int UserSecondaryCurrencyBalance;
	public boolean UserIsRegistered;
	public boolean UserIsRegisteredFacebook;
}
