package renbedor.ZenlaNo.communication;

import android.database.Cursor;
import android.location.Location;

import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.LiField;
import renbedor.ZenlaNo.LiLocation;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Represents Renbedor's conastats fields for request
 * use By LiObjRequest and LiObjRequestInner
 */

public class LiRequestConst extends ZenlaNoManager {
    /**
     * The tag comes from the runtime class, so logs from a subclass show the subclass name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * The kind of get query {@link LiQuery}
     */
    public enum QueryKind {
        /**
         * get query locally - sql query get right to cursor and send back
         */
        LOCAL(0),
        /**
         * Full get query to Renbedor server
         */
        FULL(1),
        /**
         * Light get query to Renbedor server
         */
        LIGHT(2),
        /**
         * Codes 0 to 3 are consecutive and GET_DELETE_LIST is set apart at 10, so a new kind needs
         * a code that does not clash with either.
         */
        PAGER(3),
        /**
         * Each constant carries an explicit integer code, returned by response().
         */
        GET_DELETE_LIST(10);

        /**
         * The integer code for this query kind, fixed at construction.
         */
        private final int Response;

        /**
         * The stored code is not the ordinal: GET_DELETE_LIST maps to 10, not 4. Anything that
         * persists or sends a kind should use response() and not ordinal().
         */
        QueryKind(int response) {
            Response = response;
        }

        public int response() {
            return Response;
        }
    }

    /**
     * Keys of the device registration data.
     */
    protected enum RegisterDevice {
        /**
         * Constant names for the registration keys. The server-side tag strings are the *_Response
         * constants below.
         */
        APP_TOKEN,
        APP_Device_User_ID,
        APP_Device_ID
    }

    /**
     * The kind of request action.
     */
    public enum RequestAction {
        /**
         * Constant which not have any action
         */
        NONE,

        /**
         * Return to online.
         */
        RETURN_TO_ONTLINE,

        /**
         * Array get query to Renbedor server
         */
        GET_ARRAY,
        /**
         * Get query to Renbedor server
         */

        GET_ACTION,
        /**
         * Initialize renbedor with the server
         */
        INIT_RENBEDOR,
        /**
         * Array get query in radius to Renbedor server
         */
        GET_ARRAY_IN_RADIUS,
        /**
         * add action - save data on Renbedor DB
         */
        ADD_ACTION,
        /**
         * delete action - delete the data from Renbedor server
         */
        DELETE_ACTION,
        /**
         * Update action - update the data in Renbedor server
         */
        UPDATE_ACTION,
        /**
         * Upload file to the Renbedor server
         */
        UPLOAD_FILE,
        /**
         * Register the device on Renbedor server
         */
        REGISTER_DEVICE,
        /**
         * Register the end-user on Renbedor server
         */
        REGISTER_USER,
        /**
         * Update user username in Renbedor server
         */
        UPDATE_USER_USERNAME,
        /**
         * Update user password in Renbedor server
         */
        UPDATE_USER_PASSWORD,
        /**
         * Logout end-user in Renbedor server
         */
        LOGOUT_USER,
        /**
         * Send request to Renbedor server to get new username and password for end-user
         */
        FORGOT_PASSWORD,
        /**
         * Update the device in Renbedor server
         */
        UPDATE_DEVICE,
        /**
         * Login end-user in Renbedor server
         */
        LOGIN_USER,
        /**
         * Update position of the device in Renbedor server
         */
        UPDATE_POSITION,
        /**
         * Login end-user with facebook account end-user in Renbedor server
         */
        LOGIN_WITH_FB,
        /**
         * Get facebook friends of the end-user
         */
        GET_FACEBOOK_FRIENDS,
        /**
         * Profile, in-app purchase, store and promotion actions.
         */
        GET_PROFILE_SETTING,
        GET_PROFILE_DATA,
        UPDATE_PROFILE_DATA,
        DO_IAP_ACTION,
        ADD_IAP_ACTION,
        UPDATE_IAP_ACTION,
        GET_STORE,
        GET_PROMOTION,
        // ----------- Third party ----------------
        GET_THIRD_PARTY_ACTION,
        // ---------- Virtual Goods ---------------
        GET_INVENTORY,
        /**
         * Constant order matters only if code relies on ordinal(). Appending new actions at the
         * end keeps existing ordinals stable.
         */
        UPDATE_INVENTORY,

        /**
         * Further actions; their request strings are built elsewhere.
         */
        UPDATE_VIRTUAL_GOOD_DATA,
        GET_DELETED_LIST,
        SEND_PUSH,
        GET_AMAZON_CREDENTIAL,
        SEND_ANALYTICS,
        GET_SERVER_TIME,
        /**
         * Last constant; new actions should be added after it so existing ordinals do not shift.
         */
        UPDATE_ACTION_BUNDLE_VERSION;
    }

    /**
     * Sort type ascending or descending.
     */
    public enum SortType {
        /**
         * Kept only for callers that still use the misspelled name. New code should use ASCENDING.
         */
        @Deprecated
        ASCESNDING,
        ASCENDING,
        DESCENDING
    }


    /**
     * The id of the facebook profile.
     */
    public static String UserFacebookID = "UserFacebookID";

    /**
     * The user password facebook profile or user name.
     */
    protected static String UserPassword = "UserFacebookID";

    /**
     * The distance from current location.
     */
    public static String DistanceFromCurrent = "DistanceFromCurrent";
    /**
     * The callback used for conflicts.
     */

    private static LiCallback.LiCallbackConflict ConflictCallback;

    /**
     * Represents null constant.
     */
    protected final static String NULL = "null";

    /**
     * Minimum int value.
     */
    public final static int INT_MIN = Integer.MIN_VALUE;
    /**
     * Minimum value of an int, as a float.
     */
    public final static float FLT_MIN = -2.1474836E9F;
    /**
     * Location to return to online with.
     */
    Location locationToUpdate;
    /**
     * query kind of full or local or liget.
     */
    protected QueryKind queryKind = QueryKind.FULL;
    /**
     * Current location field constant string.
     */
    protected static String POS = "POS";
    /**
     * Represents the get action string that will send to server as query of get.
     */
    protected final static String GET_ACTION = "Get";
    /**
     * Represents the add action string that will send to server as query of add.
     */
    protected final static String ADD_ACTION = "Add";
    /**
     * Represents the delete action string that will send to server as query of delete.
     */
    protected final static String DELETE_ACTION = "Delete";
    /**
     * Represents the update action string that will send to server as query of update.
     */
    protected final static String UPDATE_ACTION = "Update";

    /**
     * Represents the login action string that will send to server as login request
     */
    protected final static String LOGIN_ACTION = "Login";

    /**
     * Represents the get array action string that will send to server as query of get array.
     */
    protected final static String GET_ARRAY_ACTION = "Get";
    /**
     * Represents the register device action string that will send to server as request of register device.
     */
    protected final static String REGISTER_DEVICE = "Register";
    /**
     * Represents the file upload action string that will send to server as request of upload file.
     */
    protected final static String UPLOAD_FILE = "UploadFile";
    /**
     * Represents the file download action string that will send to server as request of download file method.
     */
    protected final static String DOWNLOAD_FILE = "Download File";
    /**
     * Represents the register user action string that will send to server as request of registger user.
     */
    protected final static String REGISTER_APP_USER = "Register";

    /**
     * Action string sent to the server when changing the end-user's username.
     */
    protected final static String UPDATE_APP_USER_USERNAME = "UpdateUserName";
    /**
     * Represents the update password action string that will send to server as request of update user password.
     */
    protected final static String UPDATE_APP_USER_PASSWORD = "UpdatePassword";

    /**
     * Represents the logout user action string that will send to server as request of logout user.
     */
    protected final static String LOGOUT_APP_USER = "Logout";

    /**
     * Represents the get all in radius action string that will send to server as request of
     * get array in radius.
     */
    protected final static String GET_ALL_IN_RADIUS = "Get";
    /**
     * Represents the update position action string that will send to server as request of
     * update position of the device in Renbedor.
     */
    protected final static String UPDATE_POSITION = "UpdatePosition";
    /**
     * Represents the register via facebook action string that will send to server as request of
     * register facebook account in Renbedor.
     */
    protected final static String REGISTER_WITH_FB = "RegisterWithFacebook";
    /**
     * Represents the login via facebook action string that will send to server as request of
     * login with facebook account.
     */
    protected final static String LOGIN_WITH_FB = "LoginWithFacebook";
    /**
     * Represents the get facebook friends action string that will send to server as request of
     * get facebook friends.
     */
    protected final static String GET_FACEBOOK_FRIENDS = "GetFacebookFriends";

    /**
     * Action strings for in-app purchase initialisation and object transactions, also exposed
     * through the static getters below.
     */
    protected final static String INIT_IAP = "InitIAP";
    /**
     * Name of the class that transaction requests run against.
     */
    protected final static String EXTANDED_CLASS = "LiObjTransaction";
    protected final static String DO_LI_OBJ_TRANSACTION = "DoLiObjTransaction";

    /**
     * Static accessor so code outside the package can read the action string.
     */
    protected static String getInitIap() {
        return INIT_IAP;
    }


    /**
     * Static accessor for the transaction action string.
     */
    protected static String getDoLiObjTransaction() {
        return DO_LI_OBJ_TRANSACTION;
    }

    /**
     * The object produced by an add action, so it can be handed back in the response.
     */
    protected Object addedObject;


    /**
     * Represents weather to enable offline use or not
     */
    protected boolean enableOffline = true;

    /**
     * Enable offline use
     *
     * @param enableOffline - boolean that represents weather to enable offline use or not
     */
    protected void setEnableOffline(boolean enableOffline) {
        // When false, the request is not meant to fall back to the local database.
        this.enableOffline = enableOffline;
    }


    /**
     * When true, the local copy is also updated once the server update has finished.
     */
    protected boolean updateLocalyAfterServerUpdate = false;
    /**
     * The Post Param record id's tag.
     */
    protected final static String POST_RECORDID = "_id";
    /**
     * The Post Param parameters array tag.
     */
    private final static String POST_PARAMETERS_ARRAY = "ParametersArray";
    /**
     * Post parameter tag carrying the in-app purchase action data.
     */
    protected final static String POST_IAP_ACTION_DATA = "IapActionData";

    /**
     * The Post Param end-user name tag.
     */
    public final static String POST_USER_NAME = "UserName";
    /**
     * The Post Param end-user password tag.
     */
    public final static String POST_USER_PASS = "UserPassword";
    /**
     * The Post Param new end-user name tag.
     */
    public final static String POST_USER_NAME_NEW = "NewUserName";
    /**
     * The Post Param new end-user password tag.
     */
    public final static String POST_USER_PASS_NEW = "NewUserPassword";
    /**
     * AWS credential tags.
     */
    protected final static String AWS_DATE = "AWS_DATE";
    /**
     * Keys under which temporary AWS credentials are read and kept.
     */
    protected final static String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
    protected final static String AWS_SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";
    protected final static String AWS_SESSION_TOKEN = "AWS_SESSION_TOKEN";
    /**
     * The Post Param request time stamp tag.
     */
    protected final static String POST_REQUEST_TIME_STAMP = "RequestTimeStamp";
    /**
     * The Post Param device name tag.
     */
    private final static String DEVICE_NAME = "DeviceName";
    /**
     * The Post Param device model tag.
     */
    protected final static String DEVICE_MODEL = "DeviceModel";
    /**
     * Post parameter tag for whether the device accepts push messages.
     */
    private final static String DEVICE_SEND_PUSH = "DeviceSendPush";
    /**
     * The Post Param device MultiTasking tag.
     */
    protected final static String DEVICE_MULTI_TASKING = "DeviceMultitasking";
    /**
     * The Post Param system version tag.
     */
    private final static String DEVICE_SYSTEM_VERSION = "DeviceSystemVersion";
    /**
     * The Post Param position tag.
     */
    protected final static String DEVICE_POS_LATITUDE = "DeviceLastPosLatitude";
    /**
     * The Post Param position tag.
     */
    protected final static String DEVICE_POS_LOGTITUDE = "DeviceLastPosLongitude";

    /**
     * The Post Param device platform tag.
     */
    private final static String DEVICE_PLATFORM = "DevicePlatform";
    /**
     * The Post Param SDK tag.
     */
    private final static String DEVICE_SDK_VERSION = "DeviceSDKVersion";
    /**
     * The Post Param number framework version tag.
     */
    private final static String DEVICE_FRAMEWORK_VERSION = "DeviceFrameworkVersion";
    /**
     * The Post Param device language tag.
     */
    private final static String DEVICE_LANGUAGE = "DeviceLang";

    /**
     * The Post Param device is simulator tag.
     */
    protected final static String DEVICE_IS_SIMULATOR = "DeviceIsSimulator";
    /**
     * The Post Param device UDID tag.
     */
    private final static String DEVICE_UDID = "DeviceUDID";
    /**
     * Post parameter tag for the device push token.
     */
    private final static String DEVICE_TOKEN = "DeviceToken";
    /**
     * The request time stamp tag.
     */
    protected final static String APP_REQUEST_TIMESTAMP = "RequestTimeStamp";
    /**
     * The request token tag.
     */
    protected final static String APP_REQUEST_TOKEN = "RequestToken";
    /**
     * The app token response tag.
     */
    protected final static String APP_TOKEN_Response = "AppToken";
    /**
     * The app device user id response tag.
     */
    protected final static String APP_Device_User_ID_Response = "AppDeviceUserID";
    /**
     * The app device user name response tag.
     */
    protected final static String APP_Device_User_Name_Response = "AppDeviceUserName";
    /**
     * The app device id response tag.
     */
    protected final static String APP_Device_ID_Response = "AppDeviceID";
    /**
     * The app user id tag.
     */
    protected final static String APP_USER_ID = "AppUserID";
    /**
     * Tag for the app user object in requests and responses.
     */
    protected final static String APP_USER = "AppUser";


    /**
     * Post parameter tag for file content sent as a base-64 string.
     */
    protected final static String BASE_64_STRING = "CREATE_THUMBNAIL";

    /**
     * Upload parameters: the file type, and whether the server should build a thumbnail.
     */
    protected final static String FILE_TYPE = "FileType";
    protected final static String CREATE_THUMBNAIL = "CreateThumbnail";
    /**
     * Keys of the top-level fields in a server response: type code, message and data.
     */
    protected final static String TAG_RESONSE_TYPE = "RenbedorResponseType";
    protected final static String TAG_RESONSE_MSG = "RenbedorResponseMessage";
    protected final static String TAG_RESONSE_DATA = "RenbedorResponseData";
    /**
     * Response tags for the app URL, the server position and lists of app users.
     */
    protected final static String TAG_APP_URL_STRING = "AppUrlString";
    protected final static String TAG_APP_SERVER_POS = "AppServerPos";
    protected final static String TAG_APP_USER_ARRAY = "AppUsersArray";
    /**
     * Tag for the sender's app user id.
     */
    protected final static String TAG_SENDER_APP_USER_ID = "SenderAppUserID";

    /**
     * The request tasks list..
     */
    protected static HashMap<String, LiObjRequestInner> asyncRequest = new HashMap<String, LiObjRequestInner>();
    /**
     * The kind of action ex: (add, delete, get and so on).
     */
    protected RequestAction Action = RequestAction.NONE;
    /**
     * The cursor After finishing get.
     */
    protected Cursor cursor;

    /**
     * The get request id.
     */
    protected int getRequestID = -1;
    /**
     * The response from the server.
     */
    protected LiObjResponse serverResponse;
    /**
     * The response from the local database.
     */
    protected LiObjResponse localResponse;



    /**
     * Selects which request the object will build and send. It defaults to NONE.
     */
    protected void setAction(RequestAction action) {

        Action = action;
    }

    /**
     * The parameters kept in string form; they start as "{}", an empty JSON object.
     */
    protected String getStringParametersArray() {
        return paramatersArrayString;
    }

    /**
     * Replaces the string form only; parametersArrayList is not changed.
     */
    protected void setStringParametersArray(String params) {
        this.paramatersArrayString = params;
    }

    /**
     * Chooses local, full, light, pager or deleted-list querying; it defaults to FULL.
     */
    protected void setGet(QueryKind type) {
        this.queryKind = type;
    }

    /**
     * Returns the cursor left by a finished get; this is null until a get has filled it.
     */
    protected Cursor getCursor() {
        return cursor;
    }

    /**
     * Boolean value that will send to server if that sevice is batch or not.
     */
    protected boolean batch = false;

    /**
     * The class's name in the server that will execute the action.
     */
    protected String kClassName = "";

    /**
     * The server class the action runs against; it defaults to an empty string.
     */
    protected void setClassName(String className) {
        this.kClassName = className;
    }

    /**
     * The value of the object ID for the relevant action ({@link LiRequestConst.RequestAction}).
     */
    protected String RecordID = "0";

    /**
     * The request ID - set by the generator.
     */
    public String requestID;

    /**
     * The value of the file full path in the device
     */
    protected String filePath;
    /**
     * The value of the file field class name - used for uploading files
     */
    protected String fieldName;
    /**
     * The value of the file field int representation based on the class enum (implements {@link LiField})
     */
    protected LiField LifieldName;
    /**
     * The value of the file url in aws after uploading a file
     */
    protected String fileAwsUrlPath;


    /**
     * incremented fields against kClassName in offline mode after online update class with this values
     */
    protected LiJSONObject incrementedFields;

    /**
     * Set the record id that will execute the action ({@link LiRequestConst.RequestAction}).
     * which send to renbedor server
     */
    protected void setRecordID(String id) {
        // The record id defaults to "0" until set.
        this.RecordID = id;
    }

    /**
     * The query for the request.
     */
    protected LiQuery query = null;

    /**
     * Increase or decrease field value.
     *
     * @param key   - key - {@link LiField}
     * @param value - decrease or increment value in float
     */
    protected void increaseOrDecrease(String key, float value) {
        try {
            // Stores the value as {"$inc": value} under the field key, so each later call for the
            // same key replaces the earlier amount rather than adding to it. The map must have
            // been set through setIncrementedFields before this is called. A JSON failure is only
            // printed, and the field is left unchanged.
            incrementedFields.put(key, new LiJSONObject().put("$inc", value));
        } catch (LiJSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * set request id set by generator
     */
    protected void setRequestID(String reqID) {
        // Request id given by the generator, used to match callbacks to this request.
        requestID = reqID;

    }

    /**
     * set the request file path
     */
    protected void setFilePath(String filePath) {
        // Full device path of the file to upload.
        this.filePath = filePath;
    }

    /**
     * set the field name for upload image.
     */
    protected void setFileFieldName(String fieldName) {
        // Sets only the string name; LifieldName keeps its previous value.
        this.fieldName = fieldName;
    }

    /**
     * set the field name for upload image just like set request id set by {@link LiField}
     */
    protected void setFileFieldName(LiField fieldName) {
        this.LifieldName = fieldName;
        // Keeps the enum field and its string name together. Both the upload path using fieldName
        // and code using LifieldName then see the same field.
        this.fieldName = fieldName.toString();
    }

    /**
     * Replaces the whole increment map. Values queued earlier through increaseOrDecrease on the
     * old map are dropped.
     */
    protected void setIncrementedFields(
            LiJSONObject incremented) {
        this.incrementedFields = incremented;
    }

    /**
     * The parameters array that we add values the we will saved to the object or us as parameter for the service
     */
    protected LiJSONObject parametersArrayList;
    /**
     * The parameters array that we add values the we will saved to the object or us as parameter for the service as string
     */
    private String paramatersArrayString = "{}";

    /**
     * get the value of {@link #parametersArrayList}
     *
     * @return {@link LiJSONObject}
     */
    protected LiJSONObject getParametersArray() {
        // Returns the live object, not a copy, so changes by the caller affect what is sent.
        return this.parametersArrayList;
    }

    /**
     * Each LiField overload forwards using the field's toString() as the JSON key.
     */
    protected void addParametersArrayValue(LiField key, int value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * An existing value under the same key is replaced.
     */
    protected void addParametersArrayValue(String key, int value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            // Every JSON failure in these overloads is rethrown as a RESPONSE_ERROR LiErrorHandler
            // with the parser message appended. Callers see one error type whatever value type was
            // added.
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    protected void setParametersArrayValue(LiJSONObject object) throws LiErrorHandler {
        // Merges the given object into the current parameters, so keys already present are
        // overwritten by the incoming ones.
        parametersArrayList.putAll(object);
    }

    /**
     * Location overload; it stores a two-element array.
     */
    protected void addParametersArrayValue(LiField key, LiLocation value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * The value must be non-null because both coordinates are read from it.
     */
    protected void addParametersArrayValue(String key, LiLocation value) throws LiErrorHandler {
        try {
            LiJSONArray jarray = new LiJSONArray();
            // Longitude goes first and latitude second, so a location is sent as [longitude,
            // latitude]. Code that reads these arrays back must use the same order.
            jarray.put(value.getLongitude());
            jarray.put(value.getLatitude());
            parametersArrayList.put(key, jarray);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    /**
     * Generic overload; the value is passed to the JSON object unchanged.
     */
    protected void addParametersArrayValue(LiField key, Object value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * Put failures are turned into LiErrorHandler as in the other overloads.
     */
    protected void addParametersArrayValue(String key, Object value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    /**
     * Double overload.
     */
    protected void addParametersArrayValue(LiField key, double value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * Non-finite values such as NaN make the JSON put fail, which surfaces as RESPONSE_ERROR.
     */
    protected void addParametersArrayValue(String key, double value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    /**
     * Boolean overload; it takes the boxed type.
     */
    protected void addParametersArrayValue(LiField key, Boolean value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * The boxed value is passed to the JSON object unchanged.
     */
    protected void addParametersArrayValue(String key, Boolean value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    /**
     * The query for getting data with full object in cursor.
     */
    protected String getParamsArraySQL;

    /**
     * String overload.
     */
    protected void addParametersArrayValue(LiField key, String value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * The value is stored as text with no conversion.
     */
    protected void addParametersArrayValue(String key, String value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }

    }

    /**
     * Float overload.
     */
    protected void addParametersArrayValue(LiField key, float value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * The float is widened by the JSON put, so non-finite values fail here as well.
     */
    protected void addParametersArrayValue(String key, float value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    /**
     * Public helper that builds the date object used for both Date and GregorianCalendar values.
     */
    public static LiJSONObject getDateObject(GregorianCalendar date) throws LiJSONException {
        LiJSONObject obj = new LiJSONObject();
        // Wraps the time in an object keyed by the date tag, in milliseconds since the epoch. For
        // example, 1970-01-01T00:00:01Z becomes {"$date": 1000}.
        obj.put(LiObjRequest.getDatetag(), date.getTimeInMillis());
        return obj;
    }

    /**
     * Date overload; it forwards with the field name as the key.
     */
    protected void addParametersArrayValue(LiField key, Date value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    protected void addParametersArrayValue(String key, Date value) throws LiErrorHandler {
        try {
            // A Date is converted to a calendar first so that Date and GregorianCalendar values
            // are sent in the same {"$date": millis} shape.
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(value);
            parametersArrayList.put(key, getDateObject(gc));
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    /**
     * Calendar overload; it forwards with the field name as the key.
     */
    protected void addParametersArrayValue(LiField key, GregorianCalendar value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * The calendar's own instant is used; its time zone does not change the millis sent.
     */
    protected void addParametersArrayValue(String key, GregorianCalendar value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, getDateObject(value));
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    /**
     * Android permission names the SDK checks for.
     */
    protected static String PERMISSION_INTERNET = "android.permission.INTERNET";
    protected static String PERMISSION_NETWORKSTATE = "android.permission.ACCESS_NETWORK_STATE";
    protected static String PERMISSION_ACCOUNTS = "android.permission.GET_ACCOUNTS";
    protected static String PERMISSION_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * Signed purchase data; it defaults to an empty string.
     */
    private String SignedData = "";

    /**
     * Returns the signed data string.
     */
    protected String getSignedData() {
        return SignedData;
    }

    /**
     * Replaces the signed data string.
     */
    protected void setSignedData(String value) {
        SignedData = value;
    }

    /**
     * Returns the live list, not a copy.
     */
    protected List<NameValuePair> getRequestValues() {
        return requestValues;
    }

    /**
     * Replaces the list reference itself, so later changes made through the old list are not sent.
     */
    protected void setRequestValues(List<NameValuePair> requestValues) {
        this.requestValues = requestValues;
    }

    /**
     * Result of one request, from either the server or the local database. Which fields are filled
     * depends on the constructor used.
     */
    public static class LiObjResponse {
        /**
         * Leaves every field at its default; the type stays NON.
         */
        public LiObjResponse() {
        }


        /**
         * Used for locally produced results that carry the class and action but no data.
         */
        protected LiObjResponse(String className, RequestAction action, String LiRespMsg, RenbedorResponse LiRespType) {
            this.className = className;
            this.action = action;
            this.LiRespType = LiRespType;
            this.LiRespMsg = LiRespMsg;
        }


        /**
         * Server result with data and the server time.
         */
        protected LiObjResponse(int liRespType, String liRespMsg, LiJSONObject liRespData, GregorianCalendar liRespTime) {
            // The numeric server code is mapped through RenbedorResponse.fromInt, so the int
            // constructors depend on that mapping for unknown codes.
            LiRespType = RenbedorResponse.fromInt(liRespType);
            LiRespMsg = liRespMsg;
            LiRespData = liRespData;
            LiRespTime = liRespTime;
        }

        /**
         * Server result with data and an error.
         */
        protected LiObjResponse(int liRespType, String liRespMsg, LiJSONObject liRespData, LiErrorHandler e) {
            LiRespType = RenbedorResponse.fromInt(liRespType);
            LiRespMsg = liRespMsg;
            LiRespData = liRespData;
            exception = e;
        }

        /**
         * Result with an error and no data.
         */
        protected LiObjResponse(int liRespType, String liRespMsg, LiErrorHandler e) {
            LiRespType = RenbedorResponse.fromInt(liRespType);
            LiRespMsg = liRespMsg;
            exception = e;
        }

        /**
         * Local get result carrying a cursor.
         */
        protected LiObjResponse(RenbedorResponse liRespType, String liRespMsg, Cursor curor) {
            LiRespType = liRespType;
            LiRespMsg = liRespMsg;
            cursor = curor;
        }

        /**
         * Error result that already has a typed response code.
         */
        protected LiObjResponse(RenbedorResponse liRespType, String liRespMsg, LiErrorHandler e) {
            LiRespType = liRespType;
            LiRespMsg = liRespMsg;
            exception = e;
        }

        /**
         * Server result with data only.
         */
        protected LiObjResponse(int liRespType, String liRespMsg, LiJSONObject liRespData) {
            LiRespType = RenbedorResponse.fromInt(liRespType);
            LiRespMsg = liRespMsg;
            LiRespData = liRespData;
        }

        /**
         * The fullest form; it fills the type, message, data, time and error.
         */
        protected LiObjResponse(int liRespType, String liRespMsg, LiJSONObject liRespData, GregorianCalendar liRespTime, LiErrorHandler error) {
            LiRespType = RenbedorResponse.fromInt(liRespType);
            LiRespMsg = liRespMsg;
            LiRespData = liRespData;
            LiRespTime = liRespTime;
            exception = error;
        }

        /**
         * NON is the starting value, so a response built with the no-argument constructor reports
         * no result type until one is assigned.
         */
        public RenbedorResponse LiRespType = RenbedorResponse.NON;
        public String LiRespMsg;
        public LiJSONObject LiRespData;
        public GregorianCalendar LiRespTime;
        public String newObjID;
        public LiErrorHandler exception;

        public RequestAction action;
        public String className;
        public Cursor cursor;
        public Object addedObject;
        public LiField field;
        /**
         * Starts as an empty list rather than null, so callers can iterate it without a null
         * check.
         */
        public List<ActionResponse> actionResponseList = new ArrayList<ActionResponse>();

    }
    /**
     * Per-action outcome inside a batch response. ActionKind stays -1 until it is set.
     */
    public class ActionResponse {
        public RenbedorResponse ActionResponse;
        public int ActionKind = -1;
        public LiErrorHandler ActionError;
        public LiJSONObject actionParams;
        public String objId;
        public String actionClass;
        public String requestID;
    }
    /**
     * Callback for device updates, with separate success and failure paths.
     */
    public interface UpdateDeviceCallback {
        void onSuccessfullResponse(LiObjResponse response);
        void onFailureResponse(LiObjResponse response);
    }

    /**
     * Main completion callback, keyed by request id. Nested interfaces cover the third-party,
     * inventory, store and promotion calls.
     */
    public interface RequestCallback {
        void onCompleteAction(String requestId, LiObjResponse response);
        void LiException(String requestId, LiErrorHandler error);
        void onCompleteGet(String requestId, Cursor cursor);
        interface GetTPAction {
            public void onCompleteGetTPAction(String requestId, LiObjResponse response);
        }
        interface LiCallbackGetVirtualGoodInventory {
            public void onCompleteGetInventory();
            public void onFailure(LiErrorHandler error);
        }
        interface LiCallbackGetStoreCallback {
            public void onCompleteGetStore();
            public void onFailure(LiErrorHandler error);
        }
        interface LiCallbackGetPromotion {
            public void onCompleteGetPromotion();
            public void onFailure(LiErrorHandler error);
        }
    }

    /**
     * The name/value pairs sent with the request.
     */
    private List<NameValuePair> requestValues = new ArrayList<NameValuePair>();

    /**
     * The get class name key.
     */
    protected static String DbGetClassName = "DbGetClassName";
    /**
     * The get parameters key.
     */
    public static String DbGetParameters = "DbGetParameters";
    /**
     * The foreign key list key.
     */
    protected static String DbFKList = "DbFKList";
    /**
     * The get kind key.
     */
    protected static String DbGetKind = "DbGetKind";
    /**
     * The last update date key.
     */
    protected static String DbGetLastUpdate = "DbGetLastUpdate";
    /**
     * The current call back for activity.
     */
    protected Object kCallBack;
    /**
     * Record ids that the request works on.
     */
    protected List<String> ids;
    /**
     * Whether the request is a write action.
     */
    protected boolean WriteAction = false;

    /**
     * Returns the same "$date" tag as DateTag, so both produce the same JSON date key.
     */
    public static String getDatetag() {
        return "$date";
    }

    /**
     * Key used to mark a request as a batch.
     */
    protected final static String BATCH = "batch";
    /**
     * The getters below return preference keys as plain literals.
     */
    public static String getSpSessionUdid() {
        return "SP_SESSION_UDID";
    }

    public static String getSpSessionDay() {
        return "SP_SESSION_DAY";
    }

    public static String getSpDidUnregisterFromPush() {
        return "SP_DID_UNREGISTER_FROM_PUSH";
    }
    /**
     * Returns the same text as SP_FIRST_SESSION_FOR_DAY.
     */
    public static String getSpFirstSessionForDay () {
        return "SP_FIRST_SESSION_FOR_DAY";
    }



    /**
     * Preference key for whether the device is a tablet.
     */
    public static String getSpIsTablet() {
        return "isTablet";
    }

    /**
     * Preference key for the localized language.
     */
    public static String getSpLocalizedLang() {
        return "localizedLang";
    }


    /**
     * The device getters return the same strings as the private DEVICE_* tags, so code outside the
     * class can read them.
     */
    public static String getDeviceName()
    {
        return "DeviceName";
    }
    /**
     * Returns the device UDID tag.
     */
    public static String getDeviceUdid()
    {
        return "DeviceUDID";
    }

    /**
     * Returns the device push setting tag.
     */
    public static String getDeviceSendPush() {
        return "DeviceSendPush";
    }


    /**
     * Returns the device system version tag.
     */
    public static String getDeviceSystemVersion()
    {
        return "DeviceSystemVersion";
    }
    /**
     * Returns the device platform tag.
     */
    public static String getDevicePlatform()
    {
        return "DevicePlatform";
    }

    /**
     * Returns the device model tag.
     */
    public static String getDeviceModel()
    {
        return "DeviceModel";
    }
    /**
     * Returns the device SDK version tag.
     */
    public static String getDeviceSdkVersion()
    {
        return "DeviceSDKVersion";
    }
    /**
     * Returns the device framework version tag.
     */
    public static String getDeviceFrameworkVersion()
    {
        return "DeviceFrameworkVersion";
    }
    /**
     * Returns the device language tag.
     */
    public static String getDeviceLanguage() {
        return "DeviceLang";
    }
    /**
     * Returns the device push token tag.
     */
    public static String getDeviceToken()
    {
        return "DeviceToken";
    }


    /**
     * Messages returned for actions completed only in the local database.
     */
    protected final static String MSG_ADD_OFFLINE = "Item was successfully ADDED to mobile DB";
    protected final static String MSG_UPDATE_OFFLINE = "Item was successfully UPDATED in mobile DB";
    protected final static String MSG_DELETE_OFFLINE = "Item was successfully DELETED from mobile DB";
    protected final static String MSG_UPDATE_INVENTORY = "Inventory updated";


    /**
     * JSON keys of a parsed server response.
     */
    public final static String LiRespType = "LiRespType";
    public final static String LiRespMsg = "LiRespMsg";
    public final static String LiRespData = "LiRespData";
    public final static String LiActionResp = "ActionResp";
    public final static String LiRespTime = "LiRespTime";
    public final static String DateTag = "$date";
    public final static String IDTag = "$oid";

    /**
     * Increment operator key; it matches the literal used in increaseOrDecrease.
     */
    public final static String INCTag = "$inc";
    /**
     * Keys of each per-action result inside a batch response.
     */
    public final static String ActionRespID = "ActionRespID";
    public final static String ActionRespType = "ActionRespType";
    public final static String ActionRespMsg = "ActionRespMsg";
    public final static String ActionRespData = "ActionRespData";

    /**
     * Record id key; it has the same text as POST_RECORDID.
     */
    public final static String RenbedorID = "_id";
    public final static String kUserAppVersion = "UserAppVersion";
    /**
     * Public access to the private parameters-array tag.
     */
    public static String getPostParametersArrayTag() {
        return POST_PARAMETERS_ARRAY;
    }

    /**
     * The conflict callback is static and shared by every request. Setting it replaces any earlier
     * one, and it is null until set.
     */
    public static LiCallback.LiCallbackConflict getConflictCallback() {
        return ConflictCallback;
    }

    /**
     * Replaces the shared conflict callback for all requests.
     */
    public static void setConflictCallback(LiCallback.LiCallbackConflict conflictCallback) {
        ConflictCallback = conflictCallback;
    }


    /**
     * Accessors for the private preference keys.
     */
    public static String getSpUniqueDeviceId() {
        return SP_UNIQUE_DEVICE_ID;
    }

    public static String getSpRegisterDate() {
        return SP_REGISTER_DATE;
    }

    public static String getSpUserMainCurrency() {
        return SP_USER_MAIN_CURRENCY;
    }

    public static String getSpUserSecondryCurrency() {
        return SP_USER_SECONDRY_CURRENCY;
    }

    public static String getSpRenbedorUserId() {
        return SP_RENBEDOR_USER_ID;
    }
    /**
     * Returns RENBEDOR_USER_NAME, "UserName", which is the same text as POST_USER_NAME.
     */
    public static String getSpRenbedorUserName() {
        return RENBEDOR_USER_NAME;
    }

    // application prefs

    private final static String SP_UNIQUE_DEVICE_ID = "DEVICE_ID";
    /**
     * Preference keys stored in the preference files named below.
     */
    private final static String SP_REGISTER_DATE = "registerDate";
    private final static String SP_IS_TABLET = "isTablet";
    private final static String SP_LOCALIZED_LANG = "localizedLang";
    private final static String SP_RENBEDOR_USER_ID = "RENBEDOR_USER_ID";

    /**
     * Facebook id and token preference keys.
     */
    protected final static String SP_FACEBOOK_ID = "FACEBOOK_ID";
    protected final static String SP_FACEBOOK_TOKEN = "FACEBOOK_TOKEN";
    private final static String SP_DEVICE_DID_REGISTERED = "DEVICE_DID_REGISTERED";
    private final static String SP_IS_NOT_FIRST_REGISTATION = "NOT_FIRST_REGISTATION";

    /**
     * Preference keys for the game app version and the inner schema version.
     */
    private final static String SP_GAME_APP_VERSION = "SP_GAME_APP_VERSION";
    private final static String SP_INNER_SCHEMA = "INNER_SCHEMA";

    /**
     * Session tracking preference keys.
     */
    private final static String SP_FIRST_SESSION_FOR_DAY = "SP_FIRST_SESSION_FOR_DAY";
    private final static String SP_SESSION_DAY = "SP_SESSION_DAY";
    private final static String SP_DID_UNREGISTER_FROM_PUSH = "SP_DID_UNREGISTER_FROM_PUSH";
    protected final static String SP_SESSION_START = "SP_SESSION_START";
    private final static String SP_SESSION_END = "SP_SESSION_END";
    private final static String SP_SESSION_UDID = "SP_SESSION_UDID";
    private final static String SP_SESSION_PAUSE_SUM = "SP_PAUSE_SUM";

    /**
     * Preference keys for pause time and the user's currencies.
     */
    private final static String SP_GAME_PAUSE_SUM = "SP_PAUSE_SUM";
    private final static String SP_USER_MAIN_CURRENCY = "SP_USER_MAIN_CURRENCY";
    private final static String SP_USER_SECONDRY_CURRENCY = "SP_USER_SECONDRY_CURRENCY";
    private final static String SP_RENBEDOR_USER_NAME = "UserName";
    /**
     * Preference keys for user, auth and push data.
     */
    protected final static String RENBEDOR_USER_NAME = "UserName";
    protected final static String RENBEDOR_AUTH = "RENBEDOR_AUTH";
    protected final static String PUSH_REGISTRATION_ID = "PUSH_REGISTRATION_ID";
    protected final static String PUSH_NOTIFICATION_CLASS = "PUSH_NOTIFICATION_CLASS";

    /**
     * Name of the main preference file.
     */
    public static String getPrefsName() {
        return PREFS_NAME;
    }

    /**
     * Name of the user profile preference file.
     */
    public static  String getUserProfilePrefs() {
        return USER_PROFILE_PREFS;
    }

    /**
     * The two preference file names.
     */
    private static final String PREFS_NAME = "RenbedorPrefFile";
    private static final String USER_PROFILE_PREFS = "UserProfilePrefFile";


    /**
     * Preference key for the inner schema version.
     */
    public static String getSpInnerSchemaVersion() {
        return SP_INNER_SCHEMA;
    }

    /**
     * Returns a preference key, not a boolean flag.
     */
    public static String getSpIsNotFirstRegistration() {
        return SP_IS_NOT_FIRST_REGISTATION;
    }

    /**
     * Preference key for whether the device has registered.
     */
    public static String getSpDeviceDidRegistered() {
        return SP_DEVICE_DID_REGISTERED;
    }

    /**
     * Preference key for the game app version.
     */
    public static String getSpGameAppVersion() {
        return SP_GAME_APP_VERSION;
    }

    /**
     * Preference key for the session end.
     */
    public static String getSpSessionEnd() {
        return SP_SESSION_END;
    }
    /**
     * Preference key for the session start.
     */
    public static String getSpSessionStart() { return SP_SESSION_START; }
    /**
     * Preference key for the session pause sum.
     */
    public static String getSpSessionPauseSum() {
        return SP_SESSION_PAUSE_SUM;
    }

    /**
     * Returns the same "SP_PAUSE_SUM" key as getSpSessionPauseSum.
     */
    public static String getSpGamePauseSum() {
        return SP_GAME_PAUSE_SUM;
    }
}
