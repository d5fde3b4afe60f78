/*
 * Checked exception that carries a RenbedorResponse error category, an optional custom message, an
 * optional underlying exception and an optional request action. Callers build it either from an
 * enum constant or from a numeric code, which RenbedorResponse.fromInt resolves through a static
 * lookup table filled once when the enum class initializes. getMessage returns the caller's
 * message when one was given, and otherwise turns the category into fixed English text held in
 * this class's String fields. setAction can be chained onto any constructor to record which
 * request the error belongs to.
 */
package renbedor.ZenlaNo;

import renbedor.ZenlaNo.communication.LiRequestConst;

import java.util.HashMap;
import java.util.Map;

public final class LiErrorHandler extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves errorMessage null, so getMessage falls back to the fixed text for errorType; a
	 * category with no switch case then yields null.
	 */
	public LiErrorHandler(final RenbedorResponse errorType) {
		this.errorType = errorType;
	}

	/**
	 * A message given here is returned by getMessage in place of the category's built-in text.
	 */
	public LiErrorHandler(final RenbedorResponse errorType,final String errorMessage) {
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	/**
	 * The wrapped exception is kept only in the public exception field for callers to inspect;
	 * getMessage does not consult it.
	 */
	public LiErrorHandler(final RenbedorResponse errorType,final String errorMessage,final Exception ex) {
		this.errorType = errorType;
		this.errorMessage = errorMessage;
		this.exception = ex;
	}

	/**
	 * Server codes that are not listed in RenbedorResponse become NON, for which getMessage
	 * returns only the supplied message.
	 */
	public LiErrorHandler(final int responseType, final String responseMessage) {
		this.errorType = RenbedorResponse.fromInt(responseType);
		this.errorMessage = responseMessage;
	}

	/**
	 * Translates the code the same way as the two-argument form but leaves errorMessage null, so
	 * an unknown code becomes NON and getMessage then returns null.
	 */
	public LiErrorHandler(final int responseType) {
		this.errorType = RenbedorResponse.fromInt(responseType);
	}

	public Exception exception;
	public RenbedorResponse errorType;
	@Deprecated
	public String ErrorMessage = "";
	/**
	 * Null means no override; any non-null value is returned unchanged by getMessage ahead of the
	 * category text.
	 */
	public String errorMessage = null;
	/**
	 * Request during which the error arose; it stays null unless setAction is called.
	 */
	public LiRequestConst.RequestAction action;

	/**
	 * Display texts chosen by getMessage's switch. Some categories share a text: server code 205
	 * and the local INSUFFICIENT_INVENTORY_FROM_HD both produce IAB_USER_INVENTORY_INSUFFICIENT.
	 */
	private final String RESPONSE_ERROR = "Error";
	private final String RESPONSE_ACCESS_DENIED = "Access Denied";
	private final String RESPONSE_ACCESS_NO_DATA = "ID does not exists";
	private final String CANT_GET_VALID_TOKEN = "Cant Get a Valid Token";
	private final String APPLICATION_KEY_ERROR = "Application Key is not valid *** please check Application Key ***";
	private final String RESPONSE_SERVER_UNAVAILABLE = "Server UnavailAble \nCheck you're Internet Connction";
	private final String ERROR_PARSING_REQUEST_VALUES = "Error in Parsing Request Values \nVerify input validity";
	private final String ERROR_PARSING_RESPONSE_VALUES = "Error in Parsing server response Values";
	private final String COMMUNICATION_ERROR = "Communication Error \nVerify active internet connection";
	private final String INPUT_ERROR = "Error in Input values ";
	private final String RESPONSE_USER_NOT_EXIST = "User Not Exist";
	private final String RESPONSE_USER_EXIST = "User Name Exists";
	private final String RESPONSE_USER_NAME_NOT_VALID = "UserName Not Valid";
	private final String RESPONSE_USER_PASSWORD_NOT_VALID = "App User Password Not Valid";
	private final String RESPONSE_USER_NAME_NOT_MATCH = "App UserName Does Not Match";
	private final String RESPONSE_USER_PASSWORD_NOT_MATCH = "App User Password Does Not Match";
	private final String RESPONSE_USER_LOGOUT_FAILED = "AppUser Logout Failed";
	private final String NULL_ITEM = "Attemp to work on Null item";
	private final String NO_HASH_ALGO = "Can't locate HashMac algoritham to secure HTTP requests";

	private final String RESPONSE_HASH_DOESNT_MATCH = "Hash Does Not Match";
	private final String RESPONSE_MD5_DOESNT_MATCH = "MD5 Does Not Match";
	private final String RESPONSE_DEVICE_NOT_EXIST = "Application Device Not Exist";
	private final String RESPONSE_USER_NOT_REGISTER = "AppUser not registered";
	private final String CANT_GET_LOCATION = "Cant Get New Location";
	private final String MISSING_LOCATION_PERMISSION = "please add ACCESS_FINE_LOCATION  or ACCESS_COARSE_LOCATION permission";
	private final String RESPONSE_PLATFORM_NOT_VALID = "Platform Not Valid";
	private final String RESPONSE_FRAMEWORK_NOT_VALID = "Framework Not Valid";
	private final String RESPONSE_SDK_VERSION_NOT_VALID = "SDK Not Valid";
	private final String OUT_OF_MEMORY = "Out Of Memory, Try calling System.GC; if occured during UploadFile try compressing file Size";
	private final String RESPONSE_USER_IS_ALREADY_REGISTER = "AppUser Is Already Registered";

	private final String IAB_APP_TRANSACTION_RECEIPT_EXISTS = "App Transaction Receipt Exists";
	private final String IAB_APP_TRANSACTION_RECEIPT_NOT_VALID = "App Transaction Receipt Not Valid";
	private final String IAB_APP_VIRTUAL_CURRENCY_NOT_VALID = "Virtual currency Item Not Valid";
	private final String IAB_APP_VIRTUAL_GOOD_NOT_VALID = "Virtual Good item Not Valid";
	private final String IAB_APP_TRANSACTION_PARAMETERS_NOT_VALID = "App Transaction Parameter Not Valid";
	private final String IAB_USER_MAIN_CURRENCY_INSUFFICIENT = "User main currency Credit Balance Is Not Enough";
	private final String IAB_USER_SECONDARY_CURRENCY_INSUFFICIENT = "User secondary currency Credit Balance Is Not Enough";
	private final String IAB_USER_INVENTORY_INSUFFICIENT = "App Inventory Is Not Enough";
	private final String IAB_APP_TRANSACTION_RESPONSE_AUTHENTICATION_FAILED = "Server Response authentication failed";

	private static final String IAB_CANT_CONSUM_RELATED_PRODUCT = "Can't Consume Related Product";
	private static final String IAB_NOT_EXISTING_RELATED_PRODUCT = "Related product doesn't exist";

	/**
	 * A non-null errorMessage ends the method before the switch. Otherwise the matching case picks
	 * a text. Categories without a case, such as RESPONSE_SUCCESSFUL, NON, TIMEOUT or COLLISION,
	 * reach default and the method returns null. Switching on a null errorType throws
	 * NullPointerException.
	 */
	@Override
	public String getMessage() {

		String response = null;
		if (errorMessage != null) {
			return errorMessage;
		}
		// In the case labels these names are RenbedorResponse constants, while on the right of
		// each assignment the same spellings resolve to this class's String fields, so case
		// RESPONSE_ERROR yields the text "Error".
		switch (errorType) {

		case RESPONSE_ERROR:
			response = RESPONSE_ERROR;
			break;
		case RESPONSE_ACCESS_DENIED:
			response = RESPONSE_ACCESS_DENIED;
			break;
		case RESPONSE_ACCESS_NO_DATA:
			response = RESPONSE_ACCESS_NO_DATA;
			break;
		case RESPONSE_APP_USER_NOT_EXIST:
			response = RESPONSE_USER_NOT_EXIST;
			break;
		case RESPONSE_APP_USER_NAME_EXIST:
			response = RESPONSE_USER_EXIST;
			break;
		case RESPONSE_APP_USER_NAME_NOT_VALID:
			response = RESPONSE_USER_NAME_NOT_VALID;
			break;
		case RESPONSE_APP_USER_PASSWORD_NOT_VALID:
			response = RESPONSE_USER_PASSWORD_NOT_VALID;
			break;
		case RESPONSE_APP_USER_NAME_DOES_NOT_MATCH:
			response = RESPONSE_USER_NAME_NOT_MATCH;
			break;
		case RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH:
			response = RESPONSE_USER_PASSWORD_NOT_MATCH;
			break;
		case RESPONSE_APP_USER_LOGOUT_FAILED:
			response = RESPONSE_USER_LOGOUT_FAILED;
			break;
		case RESPONSE_APP_USER_NOT_REGISTERED:
			response = RESPONSE_USER_NOT_REGISTER;
			break;
		case RESPONSE_APP_USER_IS_ALREADY_REGISTERED:
			response = RESPONSE_USER_IS_ALREADY_REGISTER;
			break;
		case RESPONSE_HASH_DOES_NOT_MATCH:
			response = RESPONSE_HASH_DOESNT_MATCH;
			break;
		case RESPONSE_MD5_DOES_NOT_MATCH:
			response = RESPONSE_MD5_DOESNT_MATCH;
			break;
		case RESPONSE_APP_DEVICE_NOT_EXIST:
			response = RESPONSE_DEVICE_NOT_EXIST;
			break;
		case RESPONSE_PLATFORM_NOT_VALID:
			response = RESPONSE_PLATFORM_NOT_VALID;
			break;
		case RESPONSE_Framework_NOT_VALID:
			response = RESPONSE_FRAMEWORK_NOT_VALID;
			break;
		case RESPONSE_SDK_NOT_VALID:
			response = RESPONSE_SDK_VERSION_NOT_VALID;
			break;
		case RESPONSE_APP_TRANSACTION_RECEIPT_NOT_VALID:
			response = IAB_APP_TRANSACTION_RECEIPT_NOT_VALID;
			break;
		case RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS:
			response = IAB_APP_TRANSACTION_RECEIPT_EXISTS;
			break;
		// Store-item and product codes map to the virtual currency and virtual good texts
		// respectively.
		case RESPONSE_APP_STORE_ITEM_NOT_VALID:
			response = IAB_APP_VIRTUAL_CURRENCY_NOT_VALID;
			break;
		case RESPONSE_APP_PRODUCT_NOT_VALID:
			response = IAB_APP_VIRTUAL_GOOD_NOT_VALID;
			break;
		case RESPONSE_APP_TRANSACTION_PARAMETERS_NOT_VALID:
			response = IAB_APP_TRANSACTION_PARAMETERS_NOT_VALID;
			break;
		case RESPONSE_APP_INVENTORY_IS_NOT_ENOUGH:
			response = IAB_USER_INVENTORY_INSUFFICIENT;
			break;
		case CANT_GET_VALID_TOKEN:
			response = CANT_GET_VALID_TOKEN;
			break;
		case APPLICATION_KEY_ERROR:
			response = APPLICATION_KEY_ERROR;
			break;
		case SERVER_UNAVILABLE:
			response = RESPONSE_SERVER_UNAVAILABLE;
			break;
		case ERROR_IN_PARSING_DEVICE_DATA:
			response = ERROR_PARSING_REQUEST_VALUES;
			break;
		case ERROR_IN_PARSING_SERVER_RESPONSE_DATA:
			response = ERROR_PARSING_RESPONSE_VALUES;
			break;
		case COMMUNICATION_ERROR:
			response = COMMUNICATION_ERROR;
			break;
		case INPUT_VALUES_ERROR:
			response = INPUT_ERROR;
			break;
		case NULL_ITEM:
			response = NULL_ITEM;
			break;
		case NO_HASH_MAC_ALGOTITHAM:
			response = NO_HASH_ALGO;
			break;
		case CANT_GET_NEW_LOCATION:
			response = CANT_GET_LOCATION;
			break;
		case MISSING_LOCATION_PERMISSION:
			response = MISSING_LOCATION_PERMISSION;
			break;
		case OUT_OF_MEMORY:
			response = OUT_OF_MEMORY;
			break;
		// An invalid server response is reported with the authentication-failure text, not with a
		// parsing message.
		case INVALID_RESPONSE_FROM_SERVER:
			response = IAB_APP_TRANSACTION_RESPONSE_AUTHENTICATION_FAILED;
			break;
		case INSUFFICIENT_MAIN_CURRENCY:
			response = IAB_USER_MAIN_CURRENCY_INSUFFICIENT;
			break;
		case INSUFFICIENT_SECOND_CURRENCY:
			response = IAB_USER_SECONDARY_CURRENCY_INSUFFICIENT;
			break;
		case INSUFFICIENT_INVENTORY_FROM_HD:
			response = IAB_USER_INVENTORY_INSUFFICIENT;
			break;
		case CANT_CONSUME_RELATED_PRODUCT:
			response = IAB_CANT_CONSUM_RELATED_PRODUCT;
			break;
		case RELATED_PRODUCT_DOES_NOT_EXIST:
			response = IAB_NOT_EXISTING_RELATED_PRODUCT;
			break;
		default:
			break;
		}
		return response;
	}

	public RenbedorResponse getErrorType() {
		return errorType;
	}

	/**
	 * Returns this so the call can be chained onto construction, e.g. throw new
	 * LiErrorHandler(code, msg).setAction(action).
	 */
	public LiErrorHandler setAction(final LiRequestConst.RequestAction action) {
		this.action = action;
		return this;
	}

	/**
	 * Each constant carries the integer code that fromInt and toInt translate to and from. Codes
	 * are grouped by range under the section comments, with NON at 2000 serving as the fallback
	 * for unknown codes.
	 */
	public enum RenbedorResponse {

		// Communication error
		RESPONSE_ERROR(0),
		RESPONSE_SUCCESSFUL(1),
		RESPONSE_ACCESS_DENIED(2),
		RESPONSE_ACCESS_NO_DATA(3),
		RESPONSE_APP_USER_NOT_EXIST(4),
		RESPONSE_APP_USER_NAME_EXIST(5),

		// UserName And UserPassword error
		RESPONSE_APP_USER_NAME_NOT_VALID(6),
		RESPONSE_APP_USER_PASSWORD_NOT_VALID(7),
		RESPONSE_APP_USER_NAME_DOES_NOT_MATCH(8),
		RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH(9),
		RESPONSE_APP_USER_LOGOUT_FAILED(10),
		RESPONSE_APP_USER_NOT_REGISTERED(11),
		RESPONSE_APP_USER_IS_ALREADY_REGISTERED(12),

		// MAC ALGOTITHAM
		RESPONSE_HASH_DOES_NOT_MATCH(20),
		RESPONSE_MD5_DOES_NOT_MATCH(21),

		// Device Error
		RESPONSE_APP_DEVICE_NOT_EXIST(30),

		// Facebook Error
		RESPONSE_FACEBOOK_TOKEN_EXPIRED(38),

		// Framework Version Error
		RESPONSE_PLATFORM_NOT_VALID(41),
		RESPONSE_Framework_NOT_VALID(42),
		RESPONSE_SDK_NOT_VALID(43),

		// IAB Error
		RESPONSE_APP_TRANSACTION_RECEIPT_NOT_VALID(200),
		RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS(201),
		RESPONSE_APP_STORE_ITEM_NOT_VALID(202),
		RESPONSE_APP_PRODUCT_NOT_VALID(203),
		RESPONSE_APP_TRANSACTION_PARAMETERS_NOT_VALID(204),
		RESPONSE_APP_INVENTORY_IS_NOT_ENOUGH(205),

		// Local Error
		NON(2000),
		User_ALREADY_REGISTERED(2001),
		CANT_GET_VALID_TOKEN(2002),
		APPLICATION_KEY_ERROR(2003),
		SERVER_UNAVILABLE(2004),
		ERROR_IN_PARSING_DEVICE_DATA(2005),
		ERROR_IN_PARSING_SERVER_RESPONSE_DATA(2006),
		COMMUNICATION_ERROR(2007),
		RENBEDOR_CONFIG_NOT_FOUND(2008),
		ERROR_PARSING_RENBEDOR_CONFIG_FILE(2009),
		INPUT_VALUES_ERROR(2010),
		NULL_ITEM(2011),
		NO_HASH_MAC_ALGOTITHAM(2012),
		CANT_GET_NEW_LOCATION(2013),
		MISSING_LOCATION_PERMISSION(2014),
		OUT_OF_MEMORY(2015),
		ACTION_DOES_NOT_EXIST(2016),
		COLLISION(2017),
		NO_AVAILABLE_WRITE_DB_CONNECTION(2018),
		SEMAPHORE_INTERRUPTED(2019),
		INVALID_RESPONSE_VALUES(2020),

		ACTION_DONE_LOCALY(2017),
		TIMEOUT(2100),

		INVALID_RESPONSE_FROM_SERVER(2201),

		// IAB
		INIT_FROM_HD(2300),
		INSUFFICIENT_MAIN_CURRENCY(2302),
		INSUFFICIENT_SECOND_CURRENCY(2302),
		INSUFFICIENT_INVENTORY_FROM_HD(2303),
		CANT_CONSUME_RELATED_PRODUCT(2304),
		RELATED_PRODUCT_DOES_NOT_EXIST(2305),
		SERVER_PURCHASE_VERIFICATION_FAILED(2306),
		PURCHASED_CANCELED(2307),
		AMOUNT_MUST_BE_POSITIVE(2308),
		QUANTITY_MUST_BE_POSITIVE(2309),

		// Location
		LOCATION_FAILS(2400),
		// Live Session
		SESSION_NOT_INITIALIZE(2500),

		// FaceBook
		FACEBOOK_FAILED(2600),

		// Configuration
		CONFIGURATION_ERROR(2700);

		/**
		 * Declared before the static block so both maps exist when its loop runs. When two
		 * constants share a code, the later declaration overwrites the earlier one here:
		 * fromInt(2017) returns ACTION_DONE_LOCALY rather than COLLISION, and fromInt(2302)
		 * returns INSUFFICIENT_SECOND_CURRENCY.
		 */
		private static final Map<Integer, RenbedorResponse> intToTypeMap = new HashMap<Integer, RenbedorResponse>();
		/**
		 * Reverse map in which every constant gets its own entry, so toInt returns the same value
		 * as response() for any non-null argument.
		 */
		private static final Map<RenbedorResponse, Integer> renbedorResponseToInt = new HashMap<RenbedorResponse, Integer>();
		static {
			// Runs once during class initialization, after all constants are constructed, so
			// values() already lists every constant in declaration order.
			for (RenbedorResponse type : RenbedorResponse.values()) {
				intToTypeMap.put(type.Response, type);
				renbedorResponseToInt.put(type, type.Response);
			}
		}

		private final int Response;

		private RenbedorResponse(final int n) {
			this.Response = n;
		}

		public int response() {
			return Response;
		}

		// Unknown codes map to NON
		public static RenbedorResponse fromInt(final int i) {
			final RenbedorResponse type = intToTypeMap.get(i);
			if (type == null) {
				return NON;
			}
			return type;
		}
		
		/**
		 * The map lookup is unboxed to int, so a null argument finds no entry and throws
		 * NullPointerException.
		 */
		public static int toInt(final RenbedorResponse i) {
			return renbedorResponseToInt.get(i);
		}

	}
}
