/*
 * Sends one action to the server as a signed HTTP POST, or serves it from the local SQLite store
 * when there is no connection or a LOCAL query is asked for, then writes the server's reply back
 * into that store, shared preferences and the current user. A caller sets Action, the class name
 * and the parameters, then calls startSync or startASync. Both run StartRequest to build the form
 * values (and, for writes, record the action locally); makeConnection then signs and posts them,
 * and postResponse parses the reply and dispatches on Action to the matching parse method. The
 * static HttpClient and IdsMap are shared by all instances, while each instance keeps its own
 * requestID, parameters and responses. The inner AsyncTask runs the same path off the UI thread
 * and hands the outcome to the callback type that fits the action, and file uploads go to an S3
 * bucket using temporary credentials fetched by a nested GET_AMAZON_CREDENTIAL request.
 */
package renbedor.ZenlaNo.communication;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiCryptography;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.LiJson;
import renbedor.ZenlaNo.LiLocation;
import renbedor.ZenlaNo.LiLocationCallback;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.Push.LiCallbackPush;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager.EventActions;
import renbedor.ZenlaNo.promotion.sessions.ProfileData;
import renbedor.ZenlaNo.promotion.sessions.ProfileDataData.LiFieldProfileData;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBInsert;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.Social.LiInitializerCallbacks;
import renbedor.kit.facebook.LiFacebookResponse;
import renbedor.kit.facebook.LiObjFacebookFriends;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.renbedor.ThirdParty.LiObjThirdPartyActionData;
import com.renbedor.User.User;
import com.renbedor.User.UserData.LiFieldUser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Fields used here but not declared here, such as Action, kClassName, parametersArrayList,
 * RecordID, requestID, query, cursor, serverResponse and localResponse, come from LiRequestConst.
 * In this class init is called only by the constructor, so per-request state is filled once per
 * instance, and the nested requests in getCredentialAWS and deleteItemsAccordingToClassName each
 * use a new instance.
 */
public class LiObjRequestInner extends LiRequestConst {

    /**
     * Maps a requestID to the ids the server listed for kClassName in a get reply; a worker thread
     * in parseGetsResponse puts the entry and DeleteUnlistedIds removes it. It is a static plain
     * HashMap, so all instances and those threads share one map.
     */
    public static Map<String, ArrayList<String>> IdsMap = new HashMap<String, ArrayList<String>>();
    /**
     * Filled by parseFBResponse for GET_FACEBOOK_FRIENDS with one entry per friend element that
     * parses, and handed to the Facebook friends callback in onPostExecute.
     */
    public List<LiObjFacebookFriends> friendsList;
    /**
     * One client for all instances, created on the first construction by initHttpParams;
     * startConnection sends every POST through it.
     */
    protected static  HttpClient httpClient = null;
    /**
     * Set once the shared client exists, so later constructors skip rebuilding it.
     */
    public static boolean buildHttpParams = false;
    private static String TAG = LiObjRequestInner.class.getSimpleName();
    private  boolean isFBAction = false;
    /**
     * Object name chosen by generateUploadFileAmazonName; doUpload uses it as the S3 key under the
     * upper-cased application id, so the key matches the URL kept in fileAwsUrlPath.
     */
    private String fileName;
    /**
     * Passed as the pager flag to the local store for PAGER reads in doGetLocaly; it starts true
     * and nothing in this class changes it.
     */
    private Boolean Pager = true;
    /**
     * Row id of the pending file action created by addFileToAction in the async upload path;
     * HandleUploadFile deletes that row when the file is missing, and doInBackground deletes it
     * after a successful upload.
     */
    private long actionID;
    /**
     * When true, doGetLocaly asks the local store for a count-only read; only setOnlyCount sets
     * it.
     */
    private boolean isCountOnly = false;
    /**
     * Callback for the Facebook actions, kept apart from kCallBack; onPostExecute casts it to the
     * friends-response type for GET_FACEBOOK_FRIENDS and to the login-response type for
     * LOGIN_WITH_FB.
     */
    protected Object kFBcallBack;
    /**
     * Scratch builder for the quoted id list of one PAGER page, recreated by parseGetsResponse on
     * each PAGER reply.
     */
    private StringBuilder pagerWhereQueryBuilder;
    /**
     * SQL fragment such as AND ItemID IN( 'a','b') built from the ids of the current page;
     * doGetLocaly passes it to the local read so a PAGER query returns the rows of that page.
     */
    private String pagerWhereQuery;
    /**
     * Facebook flag of the user being logged out, captured in StartRequest before postResponse
     * swaps the current user, and passed to every hasNewUser listener by callUserChangeCallback.
     */
    private Boolean doesHavefb = false;

    /**
     * The stored object is cast in onPostExecute to the callback interface that fits Action, so an
     * object of another type fails with ClassCastException when the task completes.
     */
    public void setCallback(final Object callback) {
        kCallBack = callback;
    }

    /**
     * Resets the per-request state: an empty parameter object with the string "{}", empty form
     * values and id list, a blank response and the FULL query kind. requestID joins the current
     * time in milliseconds with a random long, so a time of 1000 and a random value of -5 give
     * "1000-5"; resetActionRequestID and IdsMap use it as this request's key. It ends by calling
     * isOnline(), whose return value is not kept here.
     */
    public void init() {
        parametersArrayList = new LiJSONObject();
        setStringParametersArray("{}");
        setRequestValues(new ArrayList<NameValuePair>());
        requestID = new StringBuilder(String.valueOf(new Date().getTime()))
                .append(String.valueOf(new Random().nextLong())).toString();
        ids = new ArrayList<String>();
        serverResponse = new LiRequestConst.LiObjResponse();
        queryKind = QueryKind.FULL;
        isOnline();
    }

    /**
     * Builds the shared client once: a thread-safe pooled connection manager allowing 100
     * connections in total, a 60000 ms wait for a free pooled connection, HTTP/1.1, and plain and
     * TLS socket factories on ports 80 and 443. A pooled thread-safe manager is needed because
     * requests run at the same time from AsyncTask workers and from the other threads this class
     * starts.
     */
    public void initHttpParams() {
        if (buildHttpParams) {
            return;
        }

        HttpParams params = new BasicHttpParams();

        ConnManagerParams.setMaxTotalConnections(params, 100);

        ConnManagerParams.setTimeout(params, 60000L);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        httpClient = new DefaultHttpClient(cm, params);
        buildHttpParams = true;

    }

    /**
     * Each new request gets fresh per-request state from init, and the first one constructed also
     * builds the shared HTTP client.
     */
    public LiObjRequestInner() {

        init();
        initHttpParams();

    }

    /**
     * Runs the request on the calling thread. StartRequest always runs first, so write actions are
     * recorded locally and form values built before the connection check. When isOnline() reports
     * no connection or the query kind is LOCAL, the three read actions are served from the local
     * store as a success over cursor, and every other action gets a COMMUNICATION_ERROR response
     * that is returned rather than thrown. Otherwise makeConnection posts and parses the reply
     * into serverResponse. Any LiErrorHandler is stored on serverResponse and then rethrown.
     */
    public LiObjResponse startSync() throws LiErrorHandler {
        try {
            StartRequest();

            if (!isOnline() || queryKind == QueryKind.LOCAL) {
                //No internet Connection,operation made Localy
                switch (Action) {
                    case GET_ARRAY:
                    case GET_ACTION:
                    case GET_ARRAY_IN_RADIUS:
                        doGetLocaly(kClassName, false);
                        // A new response object replaces serverResponse, so nothing set earlier on
                        // the old one carries over.
                        serverResponse =  new LiObjResponse(RenbedorResponse.RESPONSE_SUCCESSFUL,"Successful",cursor);
                        break;
                    default:
                        // resetActionRequestID hands this requestID to the local store's
                        // resetRequestID for the action table, or the IAP table for DO_IAP_ACTION,
                        // and logs how many rows it reset.
                        resetActionRequestID();
                        serverResponse.action = Action;
                        serverResponse.className = kClassName;
                        serverResponse.LiRespType = RenbedorResponse.COMMUNICATION_ERROR;
                        serverResponse.LiRespMsg = "No internet Connection, Operation Made On local Storage";
                        serverResponse.exception = new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR);
                        serverResponse.LiRespData = null;
                        break;
                }
            } else {
                makeConnection();
            }

        } catch (LiErrorHandler error) {
            serverResponse.exception = error;
            throw error;
        }
        return serverResponse;
    }

    /**
     * Offline counterpart used by the async path. The three read actions run doGetLocaly and
     * return a success over the new cursor; ADD_IAP_ACTION and UPDATE_IAP_ACTION run StartRequest
     * again, whose branch writes the IAP action to the local store; any other action returns
     * serverResponse with only its action set.
     */
    public LiObjResponse doRequestLocaly() throws LiErrorHandler {
        if (serverResponse == null) {
            serverResponse = new LiObjResponse();
        }

        serverResponse.action = Action;
        switch (Action) {
            case GET_ARRAY:
            case GET_ACTION:

                //No internet Connection,operation made Localy
                doGetLocaly(kClassName, false);
                serverResponse =  new LiObjResponse(RenbedorResponse.RESPONSE_SUCCESSFUL,"Successful",cursor);
                break;
            case GET_ARRAY_IN_RADIUS:
                //No internet Connection,operation made Localy
                doGetLocaly(kClassName, false);
                serverResponse =  new LiObjResponse(RenbedorResponse.RESPONSE_SUCCESSFUL,"Successful",cursor);
                break;
            case ADD_IAP_ACTION:
            case UPDATE_IAP_ACTION:
                serverResponse = StartRequest();
            default:
                break;
        }
        return serverResponse;
    }

    /**
     * Reads kClassName rows from the local store into cursor using the query's filter text, order
     * and geo filter; with no query these stay null and the filter text is empty. A PAGER query
     * also passes the page, records per page, the Pager flag and pagerWhereQuery, so query must be
     * set for that kind. The cursor is moved to its first row and its row count logged, so callers
     * get it already positioned.
     */
    private void doGetLocaly(String kClassName, boolean isOnline) {
        LiFilters filter = null;
        LiOrderBy orderBy = null;
        LiGeoFilter geoFilter = null;
        String filterStr = "";
        if (query != null) {
            filter = query.Lifilters;
            orderBy = query.getOrderBy();
            geoFilter = query.getGeoFilter();
            if (filter != null) {
                filterStr = filter.toString();
            }
        }

        // compareTo on the enum is 0 only for PAGER itself; a null queryKind takes the plain
        // branch.
        if (queryKind != null && queryKind.compareTo(QueryKind.PAGER) == 0) {

            cursor = getDatasource().getArrayByClassAndParamsArray(kClassName, filterStr, orderBy, geoFilter, Pager,
                    query.getPage(), query.getRecsPerPage(), isCountOnly,
                    pagerWhereQuery);
        } else {
            cursor = getDatasource().getArrayByClassAndParamsArray(kClassName, filterStr, orderBy, geoFilter,isCountOnly);
        }

        cursor.moveToFirst();
        LiLogger.logInfo(TAG, new StringBuilder("Cursor row Count ").append(String.valueOf(cursor.getCount())).toString());
    }

    /**
     * The queued format needs both offline support in the global configuration and this request's
     * enableOffline flag; then LiRequestBuilder builds the values, otherwise the write is
     * described inline with action id -1.
     */
    public List<NameValuePair> BuildWriteRequest() throws LiErrorHandler, LiJSONException {
        if (LiConfigInner.isSupportOffline() && enableOffline) {
            return LiRequestBuilder.BuildWriteRequest(this);
        } else {
            return buildWriteRequestDisableOffline();
        }
    }

    /**
     * Builds form values for a write that is not queued locally: one JSON object with action id
     * -1, the class name, a local date object of 0 under getDatetag(), the online flag, the
     * parameters and the kind (add, delete, anything else counted as update), wrapped in a
     * one-element array under the parameters tag, plus the batch flag. The array text is also
     * stored as the string parameters, because makeConnection hashes that string into the
     * ContentMD5 and Authorization headers.
     */
    private List<NameValuePair> buildWriteRequestDisableOffline() throws LiJSONException {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        LiJSONObject json = new LiJSONObject();
        json.put(ZenlaNoDBBuilder.COL_ACTION_ID, -1);
        json.put(ZenlaNoDBBuilder.COL_CLASS_NAME, kClassName);
        json.put(ZenlaNoDBBuilder.COL_LOCAL_DATE, new LiJSONObject().put(getDatetag(), 0));
        json.put(ZenlaNoDBBuilder.COL_IS_ONLINE, isOnline);

        if (Action == RequestAction.ADD_ACTION) {
            json.put(ZenlaNoDBBuilder.COL_PARAMS_ARRAY, getParametersArray());
            json.put(ZenlaNoDBBuilder.COL_KIND, ZenlaNoDBmanager.ACTION_ADD);
        } else if (Action == RequestAction.DELETE_ACTION) {
            // A delete puts the record id under COL_ID into the request's own parameters before
            // they are copied in, so the id stays in parametersArrayList afterwards.
            parametersArrayList.put(ZenlaNoDBBuilder.COL_ID, RecordID);
            json.put(ZenlaNoDBBuilder.COL_PARAMS_ARRAY, getParametersArray());
            json.put(ZenlaNoDBBuilder.COL_KIND, ZenlaNoDBmanager.ACTION_DELETE);
        } else {
            json.put(ZenlaNoDBBuilder.COL_PARAMS_ARRAY, getParametersArray());
            json.put(ZenlaNoDBBuilder.COL_KIND, ZenlaNoDBmanager.ACTION_UPDATE);
        }

        list.add(new BasicNameValuePair(BATCH, Boolean.toString(batch)));
        LiJSONArray paramsArray = new LiJSONArray().put(json);

        list.add(new BasicNameValuePair(getPostParametersArrayTag(), paramsArray.toString()));
        setStringParametersArray(paramsArray.toString());
        return list;
    }

    /**
     * Prepares the request for its action before any network call. Read actions get GET form
     * values; user, device and store actions get a JSON body, either under DbGetParameters and
     * DbFKList or as plain parameters; add, delete, update and position actions leave the switch
     * for the shared write path below it. User actions that need the server throw
     * COMMUNICATION_ERROR at once when isOnline is false. Each branch returns localResponse, which
     * most leave as it was, and JSON errors are folded into localResponse rather than thrown.
     */
    @SuppressWarnings("incomplete-switch")
    private LiObjResponse StartRequest() throws LiErrorHandler {

        if (isInitialized && getDatasourceWriter() != null) {
            getDatasource();
        }

        try {
            switch (Action) {
                case GET_ARRAY:
                case GET_ACTION:
                case GET_ARRAY_IN_RADIUS:
                case GET_PROFILE_SETTING:
                case GET_PROFILE_DATA:
                case GET_DELETED_LIST:
                    // GET form values are built only when the request will go out; a LOCAL or
                    // offline read returns with empty form values and is served later by
                    // doGetLocaly.
                    if (queryKind != QueryKind.LOCAL && isOnline) {
                        setRequestValues(LiRequestBuilder.buildGetRequest(this));
                    }

                    return localResponse;
                case ADD_ACTION:
                case DELETE_ACTION:
                case UPDATE_POSITION:

                    break;
                // Update fields are checked by LiRequestBuilder first; a failure leaves the switch
                // by exception, so the shared write path below is skipped.
                case UPDATE_ACTION:
                    LiRequestBuilder.validateUpdateActionFields(this);

                    break;
                // The upload itself happens later in HttpReqAsync.doInBackground through
                // HandleUploadFile; here the current serverResponse is only mirrored into
                // localResponse.
                case UPLOAD_FILE:
                    localResponse = serverResponse;
                    return localResponse;
                // These two always use the inline write format, whatever the offline settings, and
                // their values are built even when offline.
                case UPDATE_PROFILE_DATA:
                case UPDATE_ACTION_BUNDLE_VERSION:
                    setRequestValues(buildWriteRequestDisableOffline());
                    return localResponse;
                // Sends {DbGetParameters: {last get dates added by LiRequestBuilder plus every
                // request parameter}, DbFKList: foreign keys}; the same text is stored as the
                // string parameters so the signature covers it.
                case INIT_RENBEDOR:
                    LiJSONObject DbGet = new LiJSONObject();
                    LiJSONObject parameres = new LiJSONObject();
                    parameres = LiRequestBuilder.addLastGetDateRequestTime(parameres, this);
                    parameres.putAll(parametersArrayList);
                    DbGet.put(DbGetParameters, parameres);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));
                    setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    return localResponse;
                // The device parameters go under Device, and a freshly built User representation,
                // minus the fields removeUserFieldsFromRequest drops and with the app bundle
                // version added, goes under User.
                case REGISTER_DEVICE:
                    DbGet = new LiJSONObject();
                    parameres = new LiJSONObject();
                    parameres.put("Device", parametersArrayList);
                    LiJSONObject userJson = new User().dictionaryRepresentation(false);
                    userJson = removeUserFieldsFromRequest(userJson);
                    userJson.put("UserAppVersion", ZenlaNoManager.kGameBundleVersionName);

                    parameres.put("User", userJson);
                    DbGet.put(DbGetParameters, parameres);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));
                    setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));

                    return localResponse;
                // Registration needs a connection. Passwords are hashed first, then every
                // parameter whose value equals that of a freshly built User is dropped, so only
                // changed fields are sent: if a new User has X = 5, a parameter X = 5 is removed
                // while X = 7 stays.
                case REGISTER_USER:
                    if (!isOnline) {
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    }
                    hashPassword();

                    LiJSONObject tempUser = new User().dictionaryRepresentation(false);
                    tempUser = removeUserFieldsFromRequest(tempUser);
                    // Keys come from the fresh user after its server-owned fields are removed, and
                    // the same fields are removed from the parameters on the next line, so neither
                    // side keeps them.
                    @SuppressWarnings("unchecked") Iterator<String> keys = tempUser.keys();
                    removeUserFieldsFromRequest();
                    // drop the values that are unchanged from a fresh user
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Arrays and nested objects are compared by their serialized text; other
                        // values with equals, so 5 and "5" count as different and the parameter is
                        // kept.
                        if (tempUser.get(key) instanceof LiJSONArray) {
                            if (parametersArrayList.has(key) && tempUser.getJSONArray(key).toString().equals(parametersArrayList.getJSONArray(key).toString())) {
                                parametersArrayList.remove(key);
                            }
                        } else if (tempUser.get(key) instanceof LiJSONObject) {
                            if (parametersArrayList.has(key) && tempUser.getJSONObject(key).toString().equals(parametersArrayList.getJSONObject(key).toString())) {
                                parametersArrayList.remove(key);
                            }
                        } else if (parametersArrayList.has(key) && tempUser.get(key).equals(parametersArrayList.get(key))) {
                            parametersArrayList.remove(key);
                        }
                    }
                    // The user id is put after the diff, so it is always sent.
                    parametersArrayList.put("_id", currentUser.UserID);
                    DbGet = new LiJSONObject();
                    DbGet.put(DbGetParameters, parametersArrayList);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));

                    setStringParametersArray(DbGet.toString());

                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    return localResponse;
                // The current UserName goes along with the user id; postResponse later reads the
                // new name from POST_USER_NAME_NEW in these same parameters. hashPassword runs
                // once here, as in every branch that uses it.
                case UPDATE_USER_USERNAME:

                    if (!isOnline) {
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    }
                    removeUserFieldsFromRequest();
                    parametersArrayList.put("UserName", ZenlaNoManager.currentUser.UserName);
                    parametersArrayList.put("_id", currentUser.UserID);
                    hashPassword();
                    setStringParametersArray(parametersArrayList.toString());

                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));

                    return localResponse;
                // Hashes the new and current password values, when present, before sending, and
                // adds the current name and id before the server-owned fields are stripped.
                case UPDATE_USER_PASSWORD:
                    if (!isOnline) {
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    }
                    hashPassword();
                    parametersArrayList.put("UserName", ZenlaNoManager.currentUser.UserName);
                    parametersArrayList.put("_id", currentUser.UserID);
                    removeUserFieldsFromRequest();

                    setStringParametersArray(parametersArrayList.toString());
                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    return localResponse;
                // doesHavefb is read from the user being logged out before the request runs,
                // because postResponse replaces the current user. The body carries that user's id,
                // the device information and a fresh User representation with the app version.
                case LOGOUT_USER:
                    if (!isOnline) {
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    }
                    doesHavefb = User.getCurrentUser().UserIsRegisteredFacebook;
                    DbGet = new LiJSONObject();

                    parameres = new LiJSONObject();
                    parameres.put("_id", currentUser.UserID);
                    parameres.put("Device", AddDeviceInformationToRequest());

                    LiJSONObject user = new User().dictionaryRepresentation(false);
                    user = removeUserFieldsFromRequest(user);
                    user.put("UserAppVersion", ZenlaNoManager.kGameBundleVersionName);
                    parameres.put("User", user);

                    DbGet.put(DbGetParameters, parameres);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));

                    setStringParametersArray(DbGet.toString());

                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));

                    return localResponse;
                case FORGOT_PASSWORD:
                    if (!isOnline) {
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    }
                    setStringParametersArray(parametersArrayList.toString());

                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    return localResponse;
                case UPDATE_DEVICE:
                    setStringParametersArray(parametersArrayList.toString());

                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    return localResponse;

                // Login is refused with User_ALREADY_REGISTERED when the current user is
                // registered by password or by Facebook. For an unregistered user the parameters
                // are hashed, given the current id, stripped, given the app version and sent under
                // User, with the device information under Device.
                case LOGIN_USER:
                    if (!isOnline) {
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    }

                    if (!(ZenlaNoManager.currentUser.UserIsRegistered || ZenlaNoManager.currentUser.UserIsRegisteredFacebook)) {
                        hashPassword();
                        parametersArrayList.put("_id", currentUser.UserID);
                        removeUserFieldsFromRequest();
                        DbGet = new LiJSONObject();

                        parameres = new LiJSONObject();
                        parameres.put("Device", AddDeviceInformationToRequest());
                        parametersArrayList.put("UserAppVersion", ZenlaNoManager.kGameBundleVersionName);
                        parameres.put("User", parametersArrayList);

                        DbGet.put(DbGetParameters, parameres);
                        DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));

                        setStringParametersArray(DbGet.toString());
                        getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                                getStringParametersArray()));

                    } else {
                        throw new LiErrorHandler(RenbedorResponse.User_ALREADY_REGISTERED,
                                "Can't Login, User Is Already Registered. Logout First.");
                    }
                    return localResponse;

                // Facebook login sends the parameters under User without hashing or stripping,
                // adds the current user id and device information, and has no already-registered
                // check.
                case LOGIN_WITH_FB:
                    if (!isOnline) {
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    }
                    DbGet = new LiJSONObject();
                    parameres = new LiJSONObject();
                    parameres.put("Device", AddDeviceInformationToRequest());
                    parametersArrayList.put("_id", currentUser.UserID);
                    parameres.put("User", parametersArrayList);

                    DbGet.put(DbGetParameters, parameres);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));

                    setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    return localResponse;
                // Only the current user id is sent; the friends come back in the reply and
                // parseFBResponse turns them into friendsList.
                case GET_FACEBOOK_FRIENDS:
                    if (!isOnline) {
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    }
                    isFBAction = true;
                    parametersArrayList.put("_id", currentUser.UserID);
                    setStringParametersArray(parametersArrayList.toString());
                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    return localResponse;

                // Posts the string parameters already held by the request, unchanged, together
                // with getSignedData() under POST_IAP_ACTION_DATA; since ContentMD5 is computed
                // from the same string parameters, the caller must have set them before this runs.
                case DO_IAP_ACTION:
                    getRequestValues().add(new BasicNameValuePair(LiRequestConst.getPostParametersArrayTag(), getStringParametersArray()));
                    getRequestValues().add(new BasicNameValuePair(POST_IAP_ACTION_DATA, getSignedData()));
                    return localResponse;

                // These writes go to the local store first, whatever the connection; form values
                // are added only when online, in the queued or inline format chosen by
                // BuildWriteRequest.
                case ADD_IAP_ACTION:
                case UPDATE_IAP_ACTION:
                case UPDATE_INVENTORY:
                case UPDATE_VIRTUAL_GOOD_DATA:

                    LiRequestBuilder.doWriteRequestOnLocal(this, true);
                    if (isOnline) {
                        setRequestValues(BuildWriteRequest());
                    }
                    return localResponse;

                // localResponse becomes a fresh success even offline; postResponse later returns
                // it as serverResponse for these actions once the reply is stored.
                case GET_STORE:
                case GET_PROMOTION:
                case GET_INVENTORY:
                    if (isOnline) {
                        setRequestValues(LiRequestBuilder.BuildGetInitStoreRequest(this));
                    }
                    localResponse = new LiObjResponse();
                    localResponse.LiRespType = RenbedorResponse.RESPONSE_SUCCESSFUL;
                    return localResponse;
                // Sends only the current user's id under DbGetParameters.
                case GET_THIRD_PARTY_ACTION:
                    if (!isOnline) {
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nTrialPay operation require Internet Connection");
                    }
                    DbGet = new LiJSONObject();
                    parameres = new LiJSONObject();
                    parameres.put(LiObjThirdPartyActionData.LiFieldTPAction.TPActionUser, User.getCurrentUser().UserID);
                    DbGet.put(DbGetParameters, parameres);
                    setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    return localResponse;

                // The parameters object is posted as it is, and the same text is stored for the
                // signature.
                case SEND_PUSH:
                case GET_SERVER_TIME:
                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            parametersArrayList.toString()));
                    setStringParametersArray(parametersArrayList.toString());
                    return localResponse;

                // Posts the string parameters unchanged; for the nested request made by
                // getCredentialAWS they are still the "{}" set by init.
                case GET_AMAZON_CREDENTIAL:
                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    return localResponse;

                // The string parameters are posted unchanged.
                case SEND_ANALYTICS:
                    setStringParametersArray(getStringParametersArray().toString());
                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    return localResponse;

                default:
                    return localResponse;
            }

            // only add, delete, update and position actions reach this point
            if (LiConfigInner.isSupportOffline() && enableOffline) {
                // With offline support the write is recorded locally first. A new object's
                // RecordID is "0" until then and is replaced by the local id in
                // localResponse.newObjID, so "0" becomes that new id while an existing id such as
                // "abc" is kept.
                LiRequestBuilder.doWriteRequestOnLocal(this, true);
                RecordID = !"0".equals(RecordID) ? RecordID : localResponse.newObjID;
            } else {
                // Without offline support nothing is written locally yet; this flag makes
                // doInBackground update or delete the local row after makeConnection.
                updateLocalyAfterServerUpdate = true;
            }
            // An offline write leaves the form values empty.
            if (isOnline) {
                setRequestValues(BuildWriteRequest());
            }
        } catch (LiJSONException e) {
            if (this.localResponse == null) {
                this.localResponse = new LiObjResponse(RenbedorResponse.toInt(
                        RenbedorResponse.RESPONSE_ERROR),
                        new StringBuilder("Failed to acquire Database writer ").append(e.getMessage()).toString(),
                        new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Failed to acquire Database writer ", e));
            } else {
                this.localResponse.exception = new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR,
                        "Failed to acquire Database writer ", e);
            }
        }
        return localResponse;
    }

    /**
     * Removes the user id, both currency balances and both registration flags from the given
     * object, changing it in place and returning the same object.
     */
    protected LiJSONObject removeUserFieldsFromRequest(LiJSONObject jObj) {
        jObj.remove(LiFieldUser.UserID);
        jObj.remove(LiFieldUser.UserMainCurrencyBalance);
        jObj.remove(LiFieldUser.UserSecondaryCurrencyBalance);
        jObj.remove(LiFieldUser.UserIsRegistered);
        jObj.remove(LiFieldUser.UserIsRegisteredFacebook);

        return jObj;
    }

    /**
     * Same removal applied to this request's own parameters.
     */
    private void removeUserFieldsFromRequest() {
        parametersArrayList = removeUserFieldsFromRequest(parametersArrayList);
    }

    /**
     * Replaces the new-password and current-password parameters, when present, with
     * LiCryptography.MD5 of their values under the same keys. Each StartRequest branch calls it
     * once; a second call would hash the already hashed value.
     */
    private void hashPassword() throws LiErrorHandler {
        try {
            String temp;

            if (parametersArrayList.has(POST_USER_PASS_NEW)) {
                temp = (String) parametersArrayList.remove(POST_USER_PASS_NEW);

                temp = LiCryptography.MD5(temp);

                parametersArrayList.put(POST_USER_PASS_NEW, temp);
            }
            if (parametersArrayList.has(POST_USER_PASS)) {
                temp = (String) parametersArrayList.remove(POST_USER_PASS);

                temp = LiCryptography.MD5(temp);

                parametersArrayList.put(POST_USER_PASS, temp);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "failed crypting password");
        } catch (LiJSONException e) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "failed crypting password");
        }

    }

    /**
     * Signs and sends the prepared request. The body hash is LiCryptography.MD5 of the string
     * parameters, and Authorization is LiCryptography.HashSHA1 of that hash followed by the
     * timestamp, device UID and application id, so the string parameters must be final before this
     * runs. Crypto and encoding failures become INVALID_RESPONSE_VALUES errors. The form values
     * are then encoded as UTF-8 and handed to startConnection.
     */
    public void makeConnection() throws LiErrorHandler {
        HttpPost post = null;
        // The same formatted time goes into the signature and into the RequestDate header.
        String TimeStamp = LiUtility.convertDateToString(new java.util.Date());
        try {

            String MD5result = LiCryptography.MD5(getStringParametersArray());
            String autorization = LiCryptography.HashSHA1(new StringBuilder(String.valueOf(MD5result))
                    .append(TimeStamp).append(Renbedor.getDeviceUID()).append(Renbedor.getApplicationID())
                    .toString());
            post = addHeaderToRequest(LiUrlBuilder.buildURL(this), TimeStamp, MD5result, autorization);
        } catch (InvalidKeyException e1) {
            throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "invalid Key Exception",
                    e1);
        } catch (NoSuchAlgorithmException e1) {
            throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "No Such Algorithm Exception", e1);
        } catch (UnsupportedEncodingException e1) {
            throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Unsupported Encoding Exception", e1);
        }
        try {
            LiLogger.logDebug(new StringBuilder(String.valueOf(TAG)).append(" Request params").toString(),
                    getRequestValues().toString());
            post.setEntity(new UrlEncodedFormEntity(getRequestValues(), "UTF-8"));
            startConnection(post);
        } catch (UnsupportedEncodingException e) {
            throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Unsupported Encoding Exception", e);
        }
    }

    /**
     * Adds the identity and signing headers, then five values read from the ProfileData singleton:
     * two enum ordinals, the gender, the country and the age. getCurrentUser() and
     * ProfileData.getInstance() are read without checks, so both must be available.
     */
    protected HttpPost addHeaderToRequest(String uri, String TimeStamp, String MD5result, String autorization) {
        HttpPost post = new HttpPost(uri);
        post.addHeader("UserID", getCurrentUser().UserID);
        post.addHeader("AppDeviceID", Renbedor.getDeviceUID());
        post.addHeader("RequestDate", TimeStamp);
        post.addHeader("Authorization", autorization);
        post.addHeader("ContentMD5", MD5result);
        post.addHeader("AppID", Renbedor.getApplicationID());
        post.addHeader("Platform", String.valueOf(ANDROID_PLATFORM)); // platform code expected by the server
        post.addHeader("BVersion", String.valueOf(ZenlaNoManager.kGameBundleVersionName));
        post.addHeader("SP", String.valueOf(ProfileData.getInstance().ProfileDataSpendProfile.ordinal()));
        post.addHeader("UP", String.valueOf(ProfileData.getInstance().ProfileDataUseProfile.ordinal()));
        post.addHeader("GE", String.valueOf(ProfileData.getInstance().ProfileDataGender));
        post.addHeader("CO", ProfileData.getInstance().ProfileDataCountry);
        post.addHeader("AG", String.valueOf(ProfileData.getInstance().ProfileDataAge));
        return post;
    }

    /**
     * Posts through the shared client when isOnline is true. BasicResponseHandler returns the body
     * only for status codes below 300 and otherwise throws HttpResponseException, a
     * ClientProtocolException, which maps to COMMUNICATION_ERROR; other I/O failures map to
     * SERVER_UNAVILABLE and unparsable JSON to INPUT_VALUES_ERROR, each through handleError. When
     * offline nothing is sent, the queued rows are reset and, with no result, postResponse is
     * skipped.
     */
    protected void startConnection(HttpPost post) throws LiErrorHandler {

        HttpContext httpContext = new BasicHttpContext();
        String result = null;

        try {
            LiLogger.logDebug(TAG, new StringBuilder("Start ").append(Action.name()).append(" Request").toString());
            if (isOnline) {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = LiJson.removeXMLfromResult(httpClient.execute(post, responseHandler, httpContext));
            } else {
                resetActionRequestID();
            }

            if (result != null) {
                postResponse(result, post, isOnline);
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is caught before IOException because it is a subclass of it.
            throw handleError(RenbedorResponse.COMMUNICATION_ERROR,
                    "Protocol Exception", e);
        } catch (IOException e) {
            throw handleError(RenbedorResponse.SERVER_UNAVILABLE,
                    "Server Unavailable", e);
        } catch (LiJSONException e) {
            throw handleError(RenbedorResponse.INPUT_VALUES_ERROR,
                    "Unable to parse Json Response", e);
        }
    }

    /**
     * Builds the error for a failed exchange: write actions reset their queued rows,
     * isOnline(false) is called, and an offline-enabled request gets ACTION_DONE_LOCALY instead of
     * the given type, which onPostExecute treats as completion for writes and uploads.
     */
    private LiErrorHandler handleError(RenbedorResponse defaultResponse, String message, Exception e) {
        if (WriteAction) {
            resetActionRequestID();
        }
        isOnline(false);

        if (enableOffline) {
            return new LiErrorHandler(RenbedorResponse.ACTION_DONE_LOCALY, message, e);
        }

        return new LiErrorHandler(defaultResponse, message, e);
    }

    /**
     * IAP purchases sit in the "IapAction" table and everything else in the action table; the
     * number of rows reset is logged as a warning.
     */
    private void resetActionRequestID() {
        int count;
        if (Action == RequestAction.DO_IAP_ACTION) {
            count = getDatasourceWriter().resetRequestID(requestID, "IapAction");
        } else {
            count = getDatasourceWriter().resetRequestID(requestID, ZenlaNoDBBuilder.TABLE_ACTION);
        }
        LiLogger.logWarning(TAG, new StringBuilder("AMOUNT OF RESETED ACTION ID: ")
                .append(String.valueOf(count)).toString());
    }

    /**
     * Handles the raw reply, which must be a JSON array whose first element is the envelope,
     * otherwise RESPONSE_ERROR is thrown. parseResponse turns the envelope into serverResponse; a
     * non-success envelope is downgraded to ACTION_DONE_LOCALY for add, delete, update and upload
     * and thrown for any other action. The switch then stores the payload according to Action.
     */
    private void postResponse(String result, HttpPost post, boolean isOnline) throws LiErrorHandler, LiJSONException {

        LiJSONObject jObject = null;

        if (result != null) {
            LiLogger.logDebug(
                    new StringBuilder(String.valueOf(TAG)).append(" postResponse result of Action:")
                            .append(Action.name()).toString(),
                    new StringBuilder(" className: ").append(kClassName).append(" ")
                            .append(Action == RequestAction.GET_AMAZON_CREDENTIAL ? "[credentials not logged]" : result)
                            .toString());
            try {
                LiJSONArray jsonArray = new LiJSONArray(result);
                jObject = jsonArray.getJSONObject(0);
            } catch (LiJSONException e) {
                throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, new StringBuilder(
                        "Failed Parsing Servers Response. Resonse =  ").append(result).toString());
            }
        }
        // When called offline, serverResponse keeps its earlier value and is checked as it is.
        if (isOnline) {
            serverResponse = parseResponse(jObject);
        }

        if (serverResponse.LiRespType.compareTo(RenbedorResponse.RESPONSE_SUCCESSFUL) != 0) {
            if (Action == RequestAction.DELETE_ACTION || Action == RequestAction.UPDATE_ACTION
                    || Action == RequestAction.ADD_ACTION || Action == RequestAction.UPLOAD_FILE) {
                serverResponse.LiRespType = RenbedorResponse.ACTION_DONE_LOCALY;
                serverResponse.LiRespMsg = RenbedorResponse.ACTION_DONE_LOCALY.toString();
            } else {
                throw serverResponse.exception;
            }
        }

        switch (Action) {
            // Handled with the same parser as write replies, whatever isOnline says.
            case RETURN_TO_ONTLINE:
                parseActionResponse(jObject);
                break;
            case GET_ARRAY:
            case GET_ACTION:
                if (isOnline) {
                    parseGetsResponse(jObject);
                } else {
                    doGetLocaly(kClassName, isOnline);
                }
                break;
            // The envelope data holds User and ProfileData; the user id arrives as
            // {"_id":{"$oid":...}} and becomes newObjID, which parseUserResponse uses to load the
            // current user, so it is set before that call.
            case INIT_RENBEDOR:

                if (isOnline) {
                    if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                        LiJSONObject jUser = serverResponse.LiRespData.getJSONObject("User");
                        LiJSONObject jProfile = serverResponse.LiRespData
                                .getJSONObject("ProfileData");
                        serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
                        getSharedPrefrences().putStringValueToSharedPref(
                                getSpRenbedorUserName(),
                                jUser.getString(LiFieldUser.UserName.toString()));

                        // parseRenbedorInitResponse skips the User and ProfileData keys, which
                        // parseUserResponse stores right after.
                        parseRenbedorInitResponse(jObject);
                        parseUserResponse(jUser, jProfile);
                        jUser = null;
                    }
                } else {
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                }
                break;
            case GET_ARRAY_IN_RADIUS:
                if (isOnline) {
                    parseGetsResponse(jObject);
                } else {
                    doGetLocaly(kClassName, isOnline);
                }
                break;
            case ADD_ACTION:
            case DELETE_ACTION:
            case UPDATE_ACTION:
            case UPDATE_PROFILE_DATA:
                // A single failed action is thrown; with several results the errors stay in
                // actionResponseList for the conflict callback.
                if (isOnline) {
                    parseActionResponse(jObject);
                    if (serverResponse.actionResponseList.size() == 1
                            && serverResponse.actionResponseList.get(0).ActionError != null) {
                        throw serverResponse.actionResponseList.get(0).ActionError;
                    }

                }
                break;
            // newObjID becomes the S3 URL built by generateUploadFileAmazonName, so the caller
            // receives the address of the uploaded file.
            case UPLOAD_FILE:
                parseActionResponse(jObject);
                serverResponse.newObjID = fileAwsUrlPath;
                break;
            case REGISTER_DEVICE:
                if (isOnline) {
                    if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                        LiJSONObject jUser = serverResponse.LiRespData.getJSONObject("User");
                        LiJSONObject jProfile = serverResponse.LiRespData
                                .getJSONObject("ProfileData");
                        serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
                        getSharedPrefrences().putStringValueToSharedPref(
                                getSpRenbedorUserName(),
                                jUser.getString(LiFieldUser.UserName.toString()));
                        parseUserResponse(jUser, jProfile);
                        jUser = null;
                    }
                } else {
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                }
                break;
            case REGISTER_USER:
                if (isOnline) {
                    if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                        LiJSONObject jUser = serverResponse.LiRespData.getJSONObject("User");
                        LiJSONObject jProfile = serverResponse.LiRespData
                                .getJSONObject("ProfileData");
                        serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
                        getSharedPrefrences().putStringValueToSharedPref(
                                getSpRenbedorUserName(),
                                jUser.getString(LiFieldUser.UserName));
                        parseUserResponse(jUser, jProfile);
                        callUserChangeCallback(Action);
                        LiEventManager.checkEvent(EventActions.USER_REGISTER);
                    }
                } else {
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                }
                break;
            // On success the new name from POST_USER_NAME_NEW is written to preferences, the
            // response data and the local User row, then currentUser is reloaded from that row so
            // memory matches the store.
            case UPDATE_USER_USERNAME:
                if (isOnline) {
                    if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                        getSharedPrefrences().putStringValueToSharedPref(
                                getSpRenbedorUserName(),
                                parametersArrayList.getString(POST_USER_NAME_NEW));
                        serverResponse.LiRespData.put(LiFieldUser.UserName.toString(),
                                parametersArrayList.getString(POST_USER_NAME_NEW));
                        serverResponse.newObjID = currentUser.UserID;

                        ContentValues values = new ContentValues();
                        values.put(LiFieldUser.UserName.toString(),
                                parametersArrayList.getString(POST_USER_NAME_NEW));
                        ZenlaNoDBmanager.getDatasourceWriter().update("User",
                                values,
                                "UserID = ?",
                                new String[]{currentUser.UserID});
                        loadCurrentUser(currentUser.UserID);

                    }
                } else {
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                }
                break;
            // Logout returns the user the device goes on with: its id replaces the stored user id,
            // the device token preference is removed and the user profile preferences are cleared
            // before parseUserResponse stores that user and reloads its profile.
            case LOGOUT_USER:
                if (isOnline) {
                    if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                        LiJSONObject jUser = serverResponse.LiRespData.getJSONObject("User");
                        LiJSONObject jProfile = serverResponse.LiRespData
                                .getJSONObject("ProfileData");
                        serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
                        List<String> remove = new ArrayList<String>();
                        remove.add(getDeviceToken());
                        getSharedPrefrences().removeFromSharedPref(remove);

                        getSharedPrefrences().putStringValueToSharedPref(
                                getSpRenbedorUserName(),
                                jUser.getString(LiFieldUser.UserName.toString()));
                        LiLogger.logInfo(new StringBuilder(String.valueOf(TAG)).append(" LOGOUT").toString(), serverResponse.newObjID);
                        getSharedPrefrences().putStringValueToSharedPref(getSpRenbedorUserId(),
                                serverResponse.newObjID);
                        getSharedPrefrences().clearValueToSharedPref(getUserProfilePrefs());

                        parseUserResponse(jUser, jProfile);
                        callUserChangeCallback(Action);
                        LiEventManager.checkEvent(EventActions.USER_LOG_OUT);
                    }
                } else {
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                }
                break;
            case LOGIN_USER:
            case LOGIN_WITH_FB:
                if (isOnline) {
                    if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                        LiJSONObject jUser = serverResponse.LiRespData.getJSONObject("User");
                        LiJSONObject jProfile = serverResponse.LiRespData
                                .getJSONObject("ProfileData");
                        serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
                        // The stored user profile is cleared and the returned user's name and id
                        // saved before parseUserResponse replaces currentUser.
                        getSharedPrefrences().clearValueToSharedPref(getUserProfilePrefs());
                        getSharedPrefrences().putStringValueToSharedPref(
                                getSpRenbedorUserName(),
                                jUser.getString(LiFieldUser.UserName.toString()));
                        LiLogger.logDebug(new StringBuilder(String.valueOf(TAG))
                                .append("LOGIN").toString(), serverResponse.newObjID);
                        getSharedPrefrences().putStringValueToSharedPref(getSpRenbedorUserId(),
                                serverResponse.newObjID);
                        // Facebook logins also keep the returned Facebook id under the
                        // "FACEBOOK_ID" preference.
                        if (Action == RequestAction.LOGIN_WITH_FB) {
                            getSharedPrefrences().putStringValueToSharedPref("FACEBOOK_ID",
                                    jUser.getString("UserFacebookID"));
                            serverResponse.action = Action;
                        }
                        // Read before parseUserResponse loads a new currentUser; comparing the two
                        // ids chooses the event below.
                        String oldUserId = ZenlaNoManager.currentUser.UserID;
                        parseUserResponse(jUser, jProfile);
                        callUserChangeCallback(Action);
                        if (!oldUserId.equals(ZenlaNoManager.currentUser.UserID)) {
                            // an existing account replaced the anonymous user
                            LiEventManager.checkEvent(EventActions.USER_LOG_IN);
                        } else {
                            // same user, now registered (e.g. a new Facebook account linked to it)
                            LiEventManager.checkEvent(EventActions.USER_REGISTER);
                        }
                    }
                } else {
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                }
                break;
            case GET_FACEBOOK_FRIENDS:
                if (isOnline) {
                    parseFBResponse();
                } else {
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                }
                break;
            case GET_PROFILE_SETTING:
            case GET_STORE:
            case GET_PROMOTION:
            case GET_INVENTORY:
                if (isOnline) {
                    parseGetsResponse(jObject);
                }
                // After the data is stored, serverResponse becomes localResponse; for store,
                // promotion and inventory StartRequest set that to a fresh success response.
                serverResponse = localResponse;
                break;
            case GET_PROFILE_DATA:
                if (isOnline) {
                    parseGetsProfileDataResponse(jObject);
                }
                break;
            case DO_IAP_ACTION:
                if (isOnline) {
                    parseIAPActionResponse(jObject);
                }
                break;
            case GET_DELETED_LIST:
                // Returns the response carrying {"count": n}, which
                // deleteItemsAccordingToClassName reads to decide whether to fetch another page.
                serverResponse = parseGetsDeletedResponse(jObject);
                break;
            case GET_AMAZON_CREDENTIAL:
                // The three values are assigned before this method returns, so doUpload can use
                // them right after the nested startSync in getCredentialAWS. Only the copy into
                // shared preferences runs on a separate thread, with the server time in
                // milliseconds stored as AWS_DATE, which getCredentialAWS later reads to age the
                // credentials.
                S3_ACCESS_KEY = serverResponse.LiRespData.getObject("AccessKeyId");
                S3_SECRET_KEY = serverResponse.LiRespData.getObject("SecretAccessKey");
                S3_SESSION_TOKEN = serverResponse.LiRespData.getObject("SessionToken");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LiJSONObject awsCredentials = new LiJSONObject();
                        try {
                            awsCredentials.put(AWS_ACCESS_KEY_ID, S3_ACCESS_KEY);
                            awsCredentials.put(AWS_SECRET_ACCESS_KEY, S3_SECRET_KEY);
                            awsCredentials.put(AWS_SESSION_TOKEN, S3_SESSION_TOKEN);
                            awsCredentials.put(AWS_DATE, String.valueOf(serverResponse.LiRespTime.getTimeInMillis()));
                        } catch (LiJSONException e) {
                            LiLogger.logWarning(new StringBuilder(String.valueOf(TAG))
                                    .append(" PostResponse").toString(), "Failed Parsing AWS credentaial request");
                        }

                        LiObjRequestInner.getSharedPrefrences().putMapValueToSharedPref(awsCredentials);
                    }
                })
                        .start();
                break;

            default:
                break;
        }
    }

    /**
     * Turns the envelope into a response object, returning instead of throwing on bad input: a
     * missing LiRespType, LiRespMsg or LiRespTime, or a missing LiRespData when the type is 1,
     * gives a response carrying an INVALID_RESPONSE_VALUES error. The time is read as milliseconds
     * under getDatetag() inside LiRespTime. Type 1 is the success path and keeps its data, with
     * newObjID taken from _id.$oid, so data {"_id":{"$oid":"abc"}} gives newObjID "abc". Any other
     * type becomes an error of RenbedorResponse.fromInt(type) with the server's message.
     */
    private LiObjResponse parseResponse(LiJSONObject response) {
        int renbedorResponseType = -1;
        String renbedorResponseMessage = "";

        try {
            renbedorResponseType = response.getInt("LiRespType");
        } catch (LiJSONException ex) {
            LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Invalid Response From Server");
            return new LiObjResponse(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Invalid LiRespType From Server", error);
        }

        try {
            renbedorResponseMessage = response.getString("LiRespMsg");
        } catch (LiJSONException e) {
            LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Invalid Response From Server");
            return new LiObjResponse(renbedorResponseType, "Invalid LiRespMsg From Server", error);
        }

        GregorianCalendar date;
        try {
            date = new GregorianCalendar();
            date.setTimeInMillis(response.getJSONObject("LiRespTime").getLong(getDatetag()));
        } catch (LiJSONException ex) {
            LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Invalid Response From Server");
            return new LiObjResponse(renbedorResponseType, "Invalid LiRespTime From Server", error);
        }

        if (renbedorResponseType == 1) {
            LiJSONObject jObj;
            try {
                jObj = response.getJSONObject("LiRespData");
            } catch (LiJSONException ex) {
                LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                        new StringBuilder("Cant Parse LiRespData from Json\n").append(response).toString());
                return new LiObjResponse(renbedorResponseType, "Invalid Response From Server", error);
            }

            LiObjResponse responseObj = new LiObjResponse(renbedorResponseType, renbedorResponseMessage, jObj, date);
            if (jObj.has("_id")) {
                try {
                    // An _id in another shape leaves newObjID unset; the success response is still
                    // returned.
                    responseObj.newObjID = jObj.getJSONObject("_id").getString("$oid");
                } catch (LiJSONException e) {
                }
            }

            return responseObj;
        } else {
            LiErrorHandler error = new LiErrorHandler(RenbedorResponse.fromInt(renbedorResponseType),
                    renbedorResponseMessage);
            return new LiObjResponse(renbedorResponseType, renbedorResponseMessage, null, date, error);
        }
    }

    /**
     * Builds friendsList from the FacebookFriends array when the reply succeeded. Each friend
     * keeps its name, id and picture; one with a User object has ProfileID and AT removed, is
     * upserted into the local User table by its $oid, and is wrapped as a User when the returned
     * cursor has a row. Elements that fail to parse are skipped. A missing array returns before
     * localResponse is set; otherwise localResponse ends as serverResponse.
     */
    private void parseFBResponse() throws LiErrorHandler {
        if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {

            User fbFriend = null;
            Cursor userCursor = null;
            LiJSONArray friendsArray = new LiJSONArray();
            friendsList = new ArrayList<LiObjFacebookFriends>();
            try {
                friendsArray = serverResponse.LiRespData.getJSONArray("FacebookFriends");
            } catch (LiJSONException e) {
                return;
            }
            int length = friendsArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    fbFriend = null;
                    LiJSONObject element = friendsArray.getJSONObject(i);
                    String FBname = element.getObject("FacebookName");
                    String FBID = element.getObject("FacebookID");
                    String FBURL = element.getObject("FacebookPicture");
                    LiObjFacebookFriends fb = new LiObjFacebookFriends(FBname, FBID, FBURL);

                    if (element.has("User")) {
                        LiJSONObject user = element.getJSONObject("User");
                        if (user.has("ProfileID")) {
                            user.remove("ProfileID");
                        }
                        if (user.has("AT")) {
                            user.remove("AT");
                        }

                        userCursor = getDatasourceWriter().updateIfExistAndReturnCursor("User",
                                user.getJSONObject(ZenlaNoDBBuilder.COL_ID).getString("$oid"), user);
                        // Starts false and becomes true only when the upsert cursor has a row.
                        fb.mHasRenbedorUser = false;
                        if (!userCursor.isAfterLast()) {
                            fbFriend = new User(userCursor);
                            fb.mHasRenbedorUser = true;
                        }

                    }
                    fb.user = fbFriend;
                    friendsList.add(fb);
                } catch (LiJSONException e) {
                }

            }
            if (userCursor != null) {
                if (!userCursor.isClosed()) {
                    userCursor.close();
                }
            }
        }
        localResponse = serverResponse;
    }

    /**
     * Stores a returned user: the User row is inserted or replaced, both balances are written to
     * preferences (a bad value is logged, not thrown), the profile is parsed on a separate thread,
     * and currentUser is reloaded from the store by serverResponse.newObjID, so callers set
     * newObjID first. Login and logout also load the profile from local storage and add 1 to its
     * use count, saving it to the user profile preferences, so a count of 3 becomes 4.
     */
    private void parseUserResponse(final LiJSONObject jUser, final LiJSONObject jProfile) throws LiErrorHandler {
        if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
            try {
                if (jUser != null) {
                    ZenlaNoDBInsert.InsertOrReplace("User", new LiJSONArray().put(jUser), Action);
                }
                if (jUser.has(LiFieldUser.UserMainCurrencyBalance)) {
                    try {
                        getSharedPrefrences().putIntValueToSharedPref(getSpUserMainCurrency(),
                                jUser.getInt(LiFieldUser.UserMainCurrencyBalance));
                    } catch (LiJSONException e) {
                        LiLogger.logError(
                                new StringBuilder(String.valueOf(TAG))
                                        .append(" parseUserResponse").toString(),
                                new StringBuilder("Error while updating User's balance ").append(jUser.toString())
                                        .toString());
                    }
                }
                if (jUser.has(LiFieldUser.UserSecondaryCurrencyBalance)) {
                    try {
                        getSharedPrefrences().putIntValueToSharedPref(getSpUserSecondryCurrency(),
                                jUser.getInt(LiFieldUser.UserSecondaryCurrencyBalance));
                    } catch (LiJSONException e) {
                        LiLogger.logError(
                                new StringBuilder(String.valueOf(TAG))
                                        .append(" parseUserResponse").toString(),
                                new StringBuilder("Error while updating User's balance ").append(jUser.toString())
                                        .toString());
                    }
                }

                // Profile parsing runs on its own thread and may still be running when this method
                // returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (jProfile != null) {
                                parseGetsProfileDataResponse(jProfile);
                            }
                        } catch (LiJSONException e) {
                            LiLogger.logError(new StringBuilder(String.valueOf(TAG))
                                    .append(" parseUserResponse").toString(), new StringBuilder("Error while updating ProfileData ").append(e.getMessage())
                                    .toString());
                        } catch (LiErrorHandler e) {
                            LiLogger.logError(new StringBuilder(String.valueOf(TAG))
                                    .append(" parseUserResponse").toString(), new StringBuilder("Error while updating ProfileData ").append(e.getMessage())
                                    .toString());
                        }
                    }
                })
                        .start();
            } catch (LiJSONException e) {
                LiLogger.logError(new StringBuilder(String.valueOf(TAG))
                        .append(" parseUserResponse").toString(), new StringBuilder("Error while updating ProfileData ").append(jProfile.toString())
                        .toString());
            }

            loadCurrentUser(serverResponse.newObjID);
            if (Action == RequestAction.LOGIN_USER || Action == RequestAction.LOGIN_WITH_FB
                    || Action == RequestAction.LOGOUT_USER) {
                ProfileData.setInstance(loadUserProfileLocaly());
                ProfileData.getInstance().ProfileDataUseCount += 1.0f;
                getSharedPrefrences().putFloatValueToSharedPref(
                        LiFieldProfileData.ProfileDataUseCount.toString(),
                        ProfileData.getInstance().ProfileDataUseCount,
                        getUserProfilePrefs(), mContext);

            }
        }
        localResponse = serverResponse;
    }

    /**
     * Marks as inactive the local rows the server lists as deleted in "<kClassName>IdList". The
     * ids are quoted into IN lists and applied in batches, so 65 ids give updates of 30, 30 and 5.
     * The last get date is then recorded with the request parameters minus DbGetLastUpdate. The
     * response data becomes {"count": number listed}, the size of the server's list rather than
     * the number of rows changed.
     */
    public LiObjResponse parseGetsDeletedResponse(LiJSONObject response)
            throws LiErrorHandler, LiJSONException {
        if (serverResponse.exception == null) {
            LiJSONObject jObject = serverResponse.LiRespData;
            GregorianCalendar date = serverResponse.LiRespTime;

            if (Action == RequestAction.GET_DELETED_LIST) {
                int deletedCount = 0;
                int totalResponseCount = 0;
                // With no id list the count stays 0 and no last get date is recorded.
                if (jObject.has(new StringBuilder(String.valueOf(kClassName)).append("IdList").toString())) {
                    LiJSONArray deleteArray = jObject.getJsonArray(new StringBuilder(String.valueOf(kClassName))
                            .append("IdList").toString());
                    totalResponseCount = deleteArray.length();
                    int count = 0;
                    StringBuilder statement = new StringBuilder();
                    ContentValues values = new ContentValues();
                    values.put(new StringBuilder(String.valueOf(kClassName)).append(ZenlaNoDBBuilder.COL_IS_ACTIVE).toString(), false);
                    // mark the listed items inactive in batches of 30
                    for (int i = 0; i < deleteArray.length(); i++) {
                        LiJSONObject IdObject = deleteArray.getJSONObject(i);
                        IdObject = IdObject.getJSONObject(ZenlaNoDBBuilder.COL_ID);
                        statement.append(new StringBuilder("'").append(IdObject.getString("$oid")).append("',").toString());
                        // A batch closes at 30 ids or at the last id; the trailing comma is
                        // removed first, so for class Item ids a and b give ItemID IN('a','b').
                        if (++count == 30 || (i + 1) == deleteArray.length()) {
                            count = 0;
                            statement.deleteCharAt(statement.lastIndexOf(","));
                            String query = new StringBuilder(String.valueOf(kClassName)).append("ID IN(")
                                    .append(statement.toString())
                                    .append(")").toString();
                            deletedCount += getDatasourceWriter().update(kClassName, values, query, null);
                            statement = new StringBuilder();
                        }
                    }
                    LiJSONObject temp = new LiJSONObject(parametersArrayList);
                    temp.remove(DbGetLastUpdate);
                    updateGetTableWithLastUpdateDate(kClassName, temp, date);
                }
                if (serverResponse == null) {
                    serverResponse = new LiObjResponse();
                }
                LiLogger.log(new StringBuilder(String.valueOf(TAG)).append("parseGetsDeletedResponse").toString()
                        , new StringBuilder("deleted ").append(String.valueOf(deletedCount)).append(" items from ")
                                .append(kClassName).toString());
                LiJSONObject jObj = new LiJSONObject();
                jObj.put("count", totalResponseCount);
                serverResponse.LiRespData = jObj;
                serverResponse.LiRespType = RenbedorResponse.RESPONSE_SUCCESSFUL;
            }
        }
        return serverResponse;
    }

    /**
     * Stores a get reply in the local store. Other replies with a "<kClassName>IdList" have that
     * list copied into IdsMap under requestID on a worker thread. Every remaining array key is
     * inserted through ProcessGetResponse, with related field names mapped to their class, except
     * Balance, which updates the balances. For PAGER the page's ids become pagerWhereQuery; then
     * read actions reload cursor through doGetLocaly, the last get date is recorded unless
     * shouldUpdateDbGetDate declines, and the method waits for the id thread so IdsMap is filled
     * on return.
     */
    public void parseGetsResponse(LiJSONObject response) throws LiErrorHandler, LiJSONException {

        Thread t_ids = null;
        if (serverResponse.exception == null) {
            final LiJSONObject jObject = serverResponse.LiRespData;
            GregorianCalendar date = serverResponse.LiRespTime;

            // Store and init replies carry id lists for four store classes; each list goes to
            // deleteItemAccordingToGetsIdList, which deletes only for GET_STORE of these two
            // actions.
            if (Action == RequestAction.GET_STORE || Action == RequestAction.INIT_RENBEDOR) {
                deleteItemAccordingToGetsIdList("VirtualGoodCategory",
                        jObject.getJsonArray("VirtualGoodCategoryIdList"));
                deleteItemAccordingToGetsIdList("VirtualGood", jObject.getJsonArray("VirtualGoodIdList"));
                deleteItemAccordingToGetsIdList("VirtualCurrency", jObject.getJsonArray("VirtualCurrencyIdList"));
                deleteItemAccordingToGetsIdList("Promotion", jObject.getJsonArray("PromotionIdList"));
            } else if (jObject.has(new StringBuilder(String.valueOf(kClassName)).append("IdList").toString())) {

                t_ids = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            LiJSONArray jArray;
                            jArray = jObject.getJsonArray(new StringBuilder(String
                                    .valueOf(kClassName)).append("IdList").toString());
                            ArrayList<String> idList = new ArrayList<String>();
                            int size = jArray.length();
                            for (int i = 0; i < size; i++) {
                                idList.add(jArray.getJSONObject(i).getJSONObject(ZenlaNoDBBuilder.COL_ID).getString("$oid"));
                            }
                            // Keyed by this requestID, so DeleteUnlistedIds can later remove the
                            // list of the request that fetched it.
                            IdsMap.put(requestID, idList);
                        } catch (LiJSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
                t_ids.start();
            }

            try {
                Iterator<String> keys = jObject.keys();
                HashMap<String, String> fkMap = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Init replies carry the user and profile, which postResponse stores through
                    // parseUserResponse, so they are skipped here; id lists were handled above.
                    if (Action == RequestAction.INIT_RENBEDOR
                            && (key.equalsIgnoreCase("User") || key.equalsIgnoreCase("ProfileData"))) {
                        continue;
                    } else if (key.endsWith("IdList")) {
                        continue;
                    } else if (key.equalsIgnoreCase("PromoHistory")
                            && Action == RequestAction.GET_INVENTORY
                            || key.equalsIgnoreCase("PromoHistory")
                            && Action == RequestAction.INIT_RENBEDOR) {
                        // && binds tighter than ||, so this branch matches PromoHistory for
                        // GET_INVENTORY or INIT_RENBEDOR; the value is an object and is inserted
                        // as it is.
                        LiJSONObject promoHistory = jObject.getJSONObject("PromoHistory");
                        ZenlaNoDBInsert.InsertOrReplace(key, promoHistory, Action);
                        continue;
                    }
                    try {
                        LiJSONArray jArray = jObject.getJSONArray(key);
                        // Balance is a one-element array whose object holds both balances; it
                        // updates the IAP manager instead of a table.
                        if (key.equalsIgnoreCase("Balance") && Action == RequestAction.GET_INVENTORY
                                || key.equalsIgnoreCase("Balance") && Action == RequestAction.INIT_RENBEDOR) {
                            LiJSONObject balanceObject = jArray.getJSONObject(0);
                            int mainBalance = balanceObject.getInt(LiFieldUser.UserMainCurrencyBalance);
                            int secondaryBalance = balanceObject.getInt(LiFieldUser.UserSecondaryCurrencyBalance);
                            LiIAPmanagerInterface.updateUserBalance(mainBalance, secondaryBalance);
                            continue;
                        } else if (!key.equalsIgnoreCase(kClassName) && Action != RequestAction.GET_STORE
                                && Action != RequestAction.GET_PROMOTION && Action != RequestAction.INIT_RENBEDOR) {

                            // Keys other than the requested class name a related field; outside
                            // store, promotion and init replies the key is replaced by the class
                            // it refers to, looked up once per key and cached in fkMap.
                            if (fkMap.containsKey(key)) {
                                key = fkMap.get(key);
                            } else {
                                String temp = key;
                                key = getDatasource().getForiegnKeyClassByFieldName(key, kClassName);
                                fkMap.put(temp, key);
                            }
                        }
                        // Empty arrays are skipped, so an empty result writes nothing for that
                        // key.
                        if (jArray.length() != 0) {
                            ProcessGetResponse(jArray, key, date);
                        }
                    } catch (LiJSONException e) {
                        LiLogger.logError(
                                new StringBuilder(String.valueOf(TAG))
                                        .append("parseGetsResponse").toString(),
                                new StringBuilder("Failed inserting data for key ")
                                        .append(key).toString());
                    }

                }
                // pagerWhereQuery is rebuilt only for PAGER replies; other kinds keep the value
                // built earlier.
                if (queryKind != null && queryKind.equals(QueryKind.PAGER)) {

                    LiJSONArray jArray = jObject.getJSONArray(kClassName);
                    pagerWhereQueryBuilder = new StringBuilder();
                    pagerWhereQuery = "";

                    // With class Item and ids a and b the text grows to AND ItemID IN( 'a','b',
                    // then its last character is dropped and ) appended, giving AND ItemID IN(
                    // 'a','b').
                    if (queryKind == QueryKind.PAGER) {
                        // an empty page ends as "IN()", which selects no row
                        pagerWhereQuery = new StringBuilder("AND ").append(kClassName).append("ID IN( ").toString();
                        if (!(jArray.length() == 0)) {
                            for (int i = 0; i < jArray.length(); i++) {
                                LiJSONObject insetObj = jArray.getJSONObject(i);
                                pagerWhereQueryBuilder.append("'")
                                        .append(insetObj.getJSONObject(ZenlaNoDBBuilder.COL_ID).getString("$oid"))
                                        .append("',");
                            }
                        }
                        pagerWhereQuery = new StringBuilder(String.valueOf(pagerWhereQuery))
                                .append(pagerWhereQueryBuilder.toString()).toString();
                        pagerWhereQuery = pagerWhereQuery.substring(0, pagerWhereQuery.length() - 1);
                        pagerWhereQuery = new StringBuilder(String.valueOf(pagerWhereQuery)).append(")").toString();
                    }
                }
            } catch (LiJSONException e) {
                LiLogger.logError(new StringBuilder(String.valueOf(TAG))
                        .append("parseGetsResponse").toString(),
                        "Failed inserting data");
            }

            LiFilters filter = null;
            if (query != null) {
                filter = query.Lifilters;
            }
            LiLogger.logDebug(TAG, "Completed Updating Delta's, StartDoGetLocal");
            if (Action == RequestAction.GET_ARRAY || Action == RequestAction.GET_ACTION
                    || Action == RequestAction.GET_ARRAY_IN_RADIUS) {
                doGetLocaly(kClassName, isOnline);
            }
            // GET_PROMOTION replies do not update the stored last get date.
            if (shouldUpdateDbGetDate()) {
                LiJSONObject temp = new LiJSONObject(parametersArrayList);
                temp.remove(DbGetLastUpdate);
                updateGetTableWithLastUpdateDate(kClassName, temp, date);
            }
            // The join makes the IdsMap entry available before the method returns.
            if (t_ids != null) {
                if (t_ids.isAlive()) {
                    try {
                        t_ids.join();
                    } catch (InterruptedException e) {
                        LiLogger.logError("error", "joinig idsList therad");
                    }
                }
            }
        }
    }

    /**
     * Stores an init reply. The four store classes first go through
     * deleteItemAccordingToGetsIdList; then each key is routed by name: User and ProfileData are
     * left for parseUserResponse, PromoHistory is inserted as an object, Balance updates the IAP
     * balances, Inventory rows go into VirtualGood as GET_INVENTORY, store and promotion arrays
     * are inserted as GET_STORE or GET_PROMOTION, categories and ProfileSettings under the init
     * action, id lists are skipped, and any other key is read as one object and stored under its
     * related class. A failing key is logged and the loop continues; finally the INIT_RENBEDOR
     * last get date is recorded with empty parameters.
     */
    public void parseRenbedorInitResponse(LiJSONObject response) throws LiErrorHandler,
            LiJSONException {
        if (serverResponse.exception == null) {
            LiJSONObject jObject = serverResponse.LiRespData;
            GregorianCalendar date = serverResponse.LiRespTime;
            deleteItemAccordingToGetsIdList("VirtualGoodCategory",
                    jObject.getJsonArray("VirtualGoodCategoryIdList"));
            deleteItemAccordingToGetsIdList("VirtualGood",
                    jObject.getJsonArray("VirtualGoodIdList"));
            deleteItemAccordingToGetsIdList("VirtualCurrency",
                    jObject.getJsonArray("VirtualCurrencyIdList"));
            deleteItemAccordingToGetsIdList("Promotion",
                    jObject.getJsonArray("PromotionIdList"));
            @SuppressWarnings("unchecked")
            Iterator<String> keys = jObject.keys();
            String key = "";
            HashMap<String, String> fkMap = new HashMap<String, String>();
            while (keys.hasNext()) {
                try {
                    LiJSONArray jArray;
                    key = keys.next();
                    if (key.equalsIgnoreCase("User") || key.equalsIgnoreCase("ProfileData")) {
                        continue;
                    } else if (key.equalsIgnoreCase("PromoHistory")) {
                        LiJSONObject promoHistory = jObject.getJSONObject("PromoHistory");
                        ZenlaNoDBInsert.InsertOrReplace(key, promoHistory, Action);
                        continue;
                    } else if (key.equalsIgnoreCase("Balance")) {
                        jArray = jObject.getJSONArray(key);
                        LiJSONObject balanceObject = jArray.getJSONObject(0);
                        int mainBalance = balanceObject.getInt(LiFieldUser.UserMainCurrencyBalance);
                        int secondaryBalance = balanceObject.getInt(LiFieldUser.UserSecondaryCurrencyBalance);
                        LiIAPmanagerInterface.updateUserBalance(mainBalance, secondaryBalance);
                        continue;
                    } else if (key.equalsIgnoreCase("Inventory")) {
                        jArray = jObject.getJSONArray(key);
                        if (jArray.length() != 0) {

                            ZenlaNoDBInsert.InsertOrReplace("VirtualGood", jArray,
                                    RequestAction.GET_INVENTORY);
                        }
                        continue;
                    } else if (key.equalsIgnoreCase("VirtualGoodCategory")) {
                        jArray = jObject.getJSONArray(key);
                        if (jArray.length() != 0) {

                            ZenlaNoDBInsert.InsertOrReplace(key, jArray, Action);
                        }
                        continue;
                    } else if (key.equalsIgnoreCase("Promotion")
                            || key.equalsIgnoreCase("VirtualGood")
                            || key.equalsIgnoreCase("VirtualCurrency")) {
                        final LiJSONArray fJrray = jObject.getJSONArray(key);
                        final String fKey = key;
                        if (fJrray.length() != 0) {
                            Runnable _run = new Runnable() {
                                @Override
                                public void run() {
                                    if (fKey.equalsIgnoreCase("Promotion")) {
                                        try {
                                            ZenlaNoDBInsert.InsertOrReplace(fKey, fJrray,
                                                    RequestAction.GET_PROMOTION);
                                        } catch (LiJSONException e) {
                                            LiLogger.logError(
                                                    TAG,
                                                    new StringBuilder(
                                                            "Failed inserting promotions ")
                                                            .append(e.getMessage()).toString());
                                        }
                                    } else {
                                        try {
                                            ZenlaNoDBInsert.InsertOrReplace(fKey, fJrray,
                                                    RequestAction.GET_STORE);
                                        } catch (LiJSONException e) {
                                            LiLogger.logError(
                                                    TAG,
                                                    new StringBuilder(
                                                            "Failed inserting store items ")
                                                            .append(e.getMessage()).toString());
                                        }
                                    }
                                }
                            };
                            Thread _t = new Thread(_run);
                            // run() is called directly, so the insert runs on the current thread
                            // and finishes before the loop moves on.
                            _t.run();
                        }
                        continue;
                    } else if (key.equalsIgnoreCase("ProfileSettings")) {
                        jArray = jObject.getJSONArray(key);
                        if (jArray.length() != 0) {

                            ZenlaNoDBInsert.InsertOrReplace(key, jArray, Action);
                        }
                        continue;
                    }

                    else if (key.endsWith("IdList")) {
                        continue;
                    }

                    // Remaining keys must hold an object; an array throws LiJSONException, which
                    // is logged below.
                    LiJSONObject obj = jObject.getJSONObject(key);
                    jArray = new LiJSONArray();
                    jArray.put(obj);
                    String temp = key;
                    key = getDatasource().getForiegnKeyClassByFieldName(key, kClassName);
                    fkMap.put(temp, key);
                    if (key.equalsIgnoreCase("VirtualGood") && key.equalsIgnoreCase("VirtualGood")) {
                        continue;
                    }
                    ZenlaNoDBInsert.InsertOrReplace(key, jArray, Action);
                } catch (LiJSONException e) {
                    LiLogger.logError(
                            new StringBuilder(String.valueOf(TAG))
                                    .append("parseGetsResponse").toString(),
                            new StringBuilder("Failed inserting data for key").append(key).toString());
                }
            }

            updateGetTableWithLastUpdateDate(RequestAction.INIT_RENBEDOR.name(), new LiJSONObject(), date);

        }
    }

    /**
     * Only GET_PROMOTION skips recording the last get date; subclasses can override this.
     */
    protected boolean shouldUpdateDbGetDate() {
        switch (Action) {
            case GET_PROMOTION:
                return false;
        }
        return true;
    }

    /**
     * Finds local rows of the given class whose id is missing from the server's list and passes
     * them to deleteAccordingToIdList in groups of up to 30 bound parameters, so 65 stale ids give
     * groups of 30, 30 and 5, each with IN(?,?,...) holding one ? per id. Null ids and "0" are
     * never collected. The parameter hides the kClassName field, so the table is the one passed
     * in.
     */
    private void deleteItemAccordingToGetsIdList(String kClassName, LiJSONArray jArray)
            throws LiJSONException {
        String Statement = "";
        String base = new StringBuilder(String.valueOf(kClassName)).append("ID In(").toString();
        Cursor cursor = getDatasource().rawQuery(
                new StringBuilder("select ").append(kClassName).append("ID").append(" from ").append(ZenlaNoDBBuilder.TABLE)
                        .append(kClassName).toString(), null);
        cursor.moveToFirst();

        ArrayList<String> ids = new ArrayList<String>();
        int size = jArray.length();
        for (int i = 0; i < size; i++) {
            ids.add(jArray.getJSONObject(i).getJSONObject(ZenlaNoDBBuilder.COL_ID).getString("$oid"));
        }
        List<String> idsToDelete = new ArrayList<String>();

        // delete local rows missing from the server list, in batches of 30
        while (!cursor.isAfterLast()) {
            String ExistId = cursor.getString(0);
            if (!ids.contains(ExistId) && ExistId != null && !ExistId.equalsIgnoreCase("0")) {
                idsToDelete.add(ExistId);
                Statement = new StringBuilder(String.valueOf(Statement)).append("?,").toString();
                if (idsToDelete.size() == 30) {
                    String[] IdArray = new String[30];
                    idsToDelete.toArray(IdArray);
                    deleteAccordingToIdList(kClassName, new StringBuilder(String.valueOf(base)).append(Statement.substring(0, Statement.length() - 1)).append(")").toString(), IdArray);
                    idsToDelete = new ArrayList<String>();
                    Statement = "";
                }
            }
            cursor.moveToNext();
        }

        if (idsToDelete.size() > 0) {

            String[] IdArray = new String[idsToDelete.size()];
            idsToDelete.toArray(IdArray);
            deleteAccordingToIdList(kClassName, new StringBuilder(String.valueOf(base)).append(Statement.substring(0, Statement.length() - 1)).append(")").toString(), IdArray);
            idsToDelete = new ArrayList<String>();
            Statement = "";
        }
        cursor.close();
        cursor = null;

    }

    /**
     * Deletes only for GET_ARRAY, GET_ACTION and GET_STORE; for any other action, INIT_RENBEDOR
     * included, the call does nothing.
     */
    private void deleteAccordingToIdList(String kClassName, String InStatement, String[] ids) {
        if (Action == RequestAction.GET_ARRAY || Action == RequestAction.GET_ACTION || Action == RequestAction.GET_STORE) {
            getDatasourceWriter().deleteIfNotInIdList(kClassName, InStatement, ids);
        }
    }

    /**
     * Stores profile data in three ways by class name. For User the given object initialises
     * ProfileData and its whole representation is written to the user profile preferences. For
     * ProfileData the same happens, then the buy counter, last purchased good and last purchased
     * currency are copied from ProfileDataJson into the singleton and preferences when present.
     * Any other class only records its last get date, and only when serverResponse has no
     * exception.
     */
    public void parseGetsProfileDataResponse(LiJSONObject response) throws LiErrorHandler,
            LiJSONException {

        if (kClassName.equals("User")) {
            ProfileData.init(response);
            LiJSONObject values = ProfileData.getInstance().dictionaryRepresentation();
            getSharedPrefrences().putMapValueToSharedPref(values, getUserProfilePrefs());
            return;
        }
        if (serverResponse.exception == null) {
            LiJSONObject jObject = serverResponse.LiRespData;
            GregorianCalendar date = serverResponse.LiRespTime;
            if (kClassName == "ProfileData") {
                ProfileData.init(response);
                LiJSONObject values = ProfileData.getInstance().dictionaryRepresentation();
                getSharedPrefrences().putMapValueToSharedPref(values, getUserProfilePrefs());

                getSharedPrefrences().putIntValueToSharedPref(
                        LiFieldProfileData.ProfileDataVGBuyCounter.toString(),
                        ProfileData.getInstance().ProfileDataVGBuyCounter,
                        getUserProfilePrefs());

                if (ProfileData.getInstance().ProfileDataJson
                        .has(LiFieldProfileData.ProfileDataVGBuyCounter)) {

                    ProfileData.getInstance().ProfileDataVGBuyCounter = ProfileData.getInstance().ProfileDataJson
                            .getInt(LiFieldProfileData.ProfileDataVGBuyCounter);
                    getSharedPrefrences().putIntValueToSharedPref(
                            LiFieldProfileData.ProfileDataVGBuyCounter.toString(),
                            ProfileData.getInstance().ProfileDataVGBuyCounter,
                            getUserProfilePrefs());

                }
                if (ProfileData.getInstance().ProfileDataJson

                        .has(LiFieldProfileData.ProfileDataLastPurchasedVG)) {

                    ProfileData.getInstance().ProfileDataLastPurchasedVG = ProfileData.getInstance().ProfileDataJson
                            .getString(LiFieldProfileData.ProfileDataLastPurchasedVG);
                    getSharedPrefrences().putStringValueToSharedPref(
                            LiFieldProfileData.ProfileDataLastPurchasedVG.toString(),
                            ProfileData.getInstance().ProfileDataLastPurchasedVG,
                            getUserProfilePrefs());
                }
                if (ProfileData.getInstance().ProfileDataJson
                        .has(LiFieldProfileData.ProfileDataLastPurchasedVC)) {

                    ProfileData.getInstance().ProfileDataLastPurchasedVC = ProfileData.getInstance().ProfileDataJson
                            .getString(LiFieldProfileData.ProfileDataLastPurchasedVC);
                    getSharedPrefrences().putStringValueToSharedPref(
                            LiFieldProfileData.ProfileDataLastPurchasedVC.toString(),
                            ProfileData.getInstance().ProfileDataLastPurchasedVC,
                            getUserProfilePrefs());
                }
            } else {

                LiJSONObject temp = new LiJSONObject(parametersArrayList);
                temp.remove(DbGetLastUpdate);

                updateGetTableWithLastUpdateDate(kClassName, temp, date);
            }
        }
    }

    /**
     * Writes the last get date for a class with its parameter text on a separate thread, so the
     * caller does not wait; Action is read when the thread runs.
     */
    public void updateGetTableWithLastUpdateDate(final String className,
                                                 final LiJSONObject list, final GregorianCalendar runnableDate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getDatasourceWriter().UpdateGetsTable(className, list.toString(), runnableDate, Action);
            }
        }).start();
    }

    /**
     * Chooses the insert mode per class: during GET_INVENTORY, or for the Inventory key, rows go
     * into VirtualGood as GET_INVENTORY; otherwise VirtualCurrency and VirtualGood are stored as
     * GET_STORE, Promotion as GET_PROMOTION, and other classes under the request's own action.
     */
    private void ProcessGetResponse(LiJSONArray jArray, String className, GregorianCalendar LastUpdate)
            throws LiErrorHandler, LiJSONException {
        if (Action.compareTo(RequestAction.GET_INVENTORY) != 0
                && className.equalsIgnoreCase("Inventory") == false) {
            if (className.equalsIgnoreCase("VirtualCurrency")
                    || className.equalsIgnoreCase("VirtualGood")) {
                ZenlaNoDBInsert.InsertOrReplace(className, jArray, RequestAction.GET_STORE);
            } else if (className.equalsIgnoreCase("Promotion")) {
                ZenlaNoDBInsert.InsertOrReplace(className, jArray, RequestAction.GET_PROMOTION);
            } else {
                ZenlaNoDBInsert.InsertOrReplace(className, jArray, Action);
            }
        } else {
            ZenlaNoDBInsert.InsertOrReplace("VirtualGood", jArray, RequestAction.GET_INVENTORY);
        }
    }

    /**
     * Runs each entry of ActionResp through processActionResponse and collects the results in
     * actionResponseList. isLast is true only for the final entry, so only that one may replace
     * serverResponse. A missing array adds one INVALID_RESPONSE_VALUES entry and processes
     * nothing, since len stays 0.
     */
    public void parseActionResponse(LiJSONObject response) {
        LiJSONArray jArray = null;
        ActionResponse actionResp = null;
        int len = 0;
        if (serverResponse.exception == null) {
            try {
                jArray = serverResponse.LiRespData.getJsonArray("ActionResp");
                len = jArray.length();
            } catch (LiJSONException e3) {
                actionResp = new ActionResponse();
                actionResp.ActionError = new LiErrorHandler(
                        RenbedorResponse.INVALID_RESPONSE_VALUES, new StringBuilder(
                        "Can't parse Json Array LiActionResp\n").append(
                        serverResponse.LiRespData).toString());
                serverResponse.actionResponseList.add(actionResp);
            }

            GregorianCalendar date = serverResponse.LiRespTime;

            for (int i = 0; i < len; i++) {
                LiJSONObject jObj = new LiJSONObject();
                try {
                    jObj = jArray.getJSONObject(i);

                } catch (LiJSONException e) {
                    // A bad element leaves jObj as the empty object, so processActionResponse then
                    // reports it as missing ActionRespID as well.
                    actionResp = new ActionResponse();
                    actionResp.ActionError = new LiErrorHandler(
                            RenbedorResponse.INVALID_RESPONSE_VALUES,
                            new StringBuilder(
                                    "Can't parse Json Object in JsonArray at position")
                                    .append(String.valueOf(i)).append("\n")
                                    .append(jArray).toString());
                    serverResponse.actionResponseList.add(actionResp);

                }

                actionResp = processActionResponse(jObj, date, i == (len - 1));

                // Entries whose ActionKind is -1 are left out of the list.
                if (actionResp != null && actionResp.ActionKind != -1) {
                    serverResponse.actionResponseList.add(actionResp);
                }
            }
        }
    }

    /**
     * Handles one action result with fields ActionRespID, ActionRespData and ActionRespType; a
     * missing field returns an INVALID_RESPONSE_VALUES entry. With offline support, type 1 removes
     * the queued action through deleteActionAndUpdateItem, passing the server time and the
     * returned id; type 12 marks a collision and returns the conflicting data; any other type
     * removes the action and records an error. Without offline support, type 1 only copies the new
     * id into RecordID, serverResponse and the <class>ID parameter.
     */
    @SuppressWarnings("incomplete-switch")
    private ActionResponse processActionResponse(LiJSONObject jObject, GregorianCalendar date,
                                                 boolean isLast) {
        ActionResponse actionResp = new ActionResponse();
        LiJSONObject jInnerObject = null;
        long Actionid = 0;
        int responseType = -1;
        try {
            Actionid = jObject.getInt("ActionRespID");

        } catch (LiJSONException e1) {
            actionResp.ActionError = new LiErrorHandler(
                    RenbedorResponse.INVALID_RESPONSE_VALUES,
                    new StringBuilder(
                            "Can't process received response, Error parsing ActionRespID\n")
                            .append(jObject.toString()).toString());
            return actionResp;
        }
        try {
            jInnerObject = jObject.getJSONObject("ActionRespData");
        } catch (LiJSONException e) {
            actionResp.ActionError = new LiErrorHandler(
                    RenbedorResponse.INVALID_RESPONSE_VALUES,
                    new StringBuilder(
                            "Can't process received response, Error parsing ActionRespData\n")
                            .append(jObject.toString()).toString());
            return actionResp;
        }
        try {
            responseType = jObject.getInt("ActionRespType");
        } catch (LiJSONException e1) {
            actionResp.ActionError = new LiErrorHandler(
                    RenbedorResponse.INVALID_RESPONSE_VALUES,
                    new StringBuilder(
                            "Can't process received response, Error parsing ActionRespType\n")
                            .append(jObject.toString()).toString());
            return actionResp;
        }

        LiLogger.logDebug(
                TAG,
                new StringBuilder("responseType ").append(String.valueOf(responseType))
                        .append(" jInnerObject ").append(jInnerObject.toString())
                        .append(" Actionid ").append(String.valueOf(Actionid)).toString());

        if (enableOffline && LiConfigInner.isSupportOffline()) {
            String id = null;
            if (responseType == 1) {
                // A success with an _id carries the server id of an added object; RecordID and
                // newObjID take it so the async callback reports it.
                if (jInnerObject.has("_id")) {
                    try {
                        id = jInnerObject.getJSONObject("_id").getString("$oid");
                    } catch (LiJSONException e) {
                        actionResp.ActionError = new LiErrorHandler(
                                RenbedorResponse.INVALID_RESPONSE_VALUES,
                                new StringBuilder("Can't process received response, Error parsing Object Id\n")
                                        .append(jInnerObject.toString()).toString());
                        return actionResp;
                    }
                    RecordID = id;
                    serverResponse.newObjID = id;
                    // When the local action row no longer exists, nothing is returned from inside
                    // this block and the method falls through to the final return with the bare
                    // entry.
                    Cursor cursor = getDatasource().getActionById(Actionid);
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        getDatasourceWriter().deleteActionAndUpdateItem(Actionid, date.getTimeInMillis(), id);
                        if (isLast) {
                            this.serverResponse = new LiObjResponse(this.kClassName, this.Action,
                                    "Successful ", RenbedorResponse.RESPONSE_SUCCESSFUL);
                            this.serverResponse.newObjID = id;
                            this.serverResponse.addedObject = addedObject;
                            LiLogger.logDebug(new StringBuilder(String.valueOf(TAG)).append(" Server Response ClassName").toString(),
                                    serverResponse.className);
                            LiLogger.logDebug(new StringBuilder(String.valueOf(TAG)).append(" Server Response Resp Msg").toString(),
                                    serverResponse.LiRespMsg);
                        }
                        actionResp.actionClass = this.kClassName;
                        actionResp.ActionKind = this.Action.ordinal();
                        actionResp.actionParams = jInnerObject;
                        actionResp.requestID = this.requestID;
                        if (jInnerObject.has("_id")) {
                            try {
                                actionResp.objId = jInnerObject.getJSONObject("_id").getString(
                                        "$oid");
                            } catch (LiJSONException e) {
                                LiLogger.logError(
                                        TAG,
                                        new StringBuilder("Couldn't extract ID, ")
                                                .append(jInnerObject.toString()).toString());
                            }
                        }
                        // RenbedorResponse.values() is indexed by the type, so type 1 maps to the
                        // constant with ordinal 1.
                        actionResp.ActionResponse = RenbedorResponse.values()[responseType];
                        cursor.close();
                        cursor = null;
                        return actionResp;
                    }

                    cursor.close();
                    cursor = null;
                } else {
                    // A success without _id still removes the queued action, with a null id.
                    getDatasourceWriter().deleteActionAndUpdateItem(Actionid, date.getTimeInMillis(), id);
                    if (isLast) {
                        this.serverResponse = new LiObjResponse(this.kClassName, this.Action,
                                "Successful ", RenbedorResponse.RESPONSE_SUCCESSFUL);
                        LiLogger.logDebug(new StringBuilder(String.valueOf(TAG)).append(" Server Response ClassName").toString(),
                                serverResponse.className);
                        LiLogger.logDebug(new StringBuilder(String.valueOf(TAG)).append(" Server Response Resp Msg").toString(),
                                serverResponse.LiRespMsg);
                    }
                    actionResp.ActionResponse = RenbedorResponse.values()[responseType];
                    actionResp.actionClass = this.kClassName;
                    actionResp.ActionKind = this.Action.ordinal();
                    actionResp.actionParams = jInnerObject;
                    actionResp.requestID = this.requestID;
                    return actionResp;
                }
            } else if (responseType == 12) {
                // For a collision the action is removed with the conflict flag set, and the
                // returned object is kept on the entry and, for the last entry, as the response
                // data.
                LiLogger.logInfo(TAG,
                        new StringBuilder("Conflicted Actionid").append(String.valueOf(Actionid))
                                .toString());

                LiJSONObject collisedAction = getDatasourceWriter().deleteActionAndUpdateItem(Actionid,
                        date.getTimeInMillis(), id, true);
                if (isLast) {
                    serverResponse = new LiObjResponse(kClassName, Action, "Collision Occured ",
                            RenbedorResponse.COLLISION);
                    serverResponse.LiRespData = collisedAction;
                }
                actionResp.ActionError = new LiErrorHandler(RenbedorResponse.COLLISION,
                        "Collision Occured");
                actionResp.actionParams = collisedAction;
                return actionResp;
            } else {
                // Other types also remove the queued action, and serverResponse becomes an error
                // response of fromInt(type).
                getDatasourceWriter().deleteActionAndUpdateItem(Actionid, date.getTimeInMillis(), id);
                serverResponse = new LiObjResponse(kClassName, Action, "Response Error ",
                        RenbedorResponse.fromInt(responseType));
                actionResp.ActionError = new LiErrorHandler(
                        RenbedorResponse.fromInt(responseType));
            }
        } else {
            // Without offline support the server result is applied only to this request's fields.
            if (responseType == 1) {
                if (jInnerObject.has("_id")) {
                    String id = "";
                    try {
                        id = jInnerObject.getJSONObject("_id").getString("$oid");
                    } catch (LiJSONException e) {
                        actionResp.ActionError = new LiErrorHandler(
                                RenbedorResponse.INVALID_RESPONSE_VALUES,
                                new StringBuilder(
                                        "Can't process received response, Error parsing Object Id\n")
                                        .append(jInnerObject.toString()).toString());
                        return actionResp;
                    }
                    try {
                        RecordID = id;
                        serverResponse.newObjID = id;
                        serverResponse.addedObject = addedObject;
                        // The new id is also stored in the parameters under <class>ID, so class
                        // Item gets ItemID; a failure there is only printed.
                        addParametersArrayValue(
                                new StringBuilder(String.valueOf(kClassName)).append(
                                        "ID").toString(), id);
                    } catch (LiErrorHandler e) {
                        e.printStackTrace();
                    }
                }
            } else if (responseType == 12) {
                actionResp.ActionError = new LiErrorHandler(RenbedorResponse.COLLISION,
                        "Collision Occured");
                return actionResp;
            } else {
                serverResponse = new LiObjResponse(kClassName, Action, "Response Error ",
                        RenbedorResponse.fromInt(responseType));
                actionResp.ActionError = new LiErrorHandler(
                        RenbedorResponse.fromInt(responseType));
            }
        }
        return actionResp;
    }

    /**
     * Same flow as parseActionResponse for DO_IAP_ACTION replies, with each entry going to
     * processIapActionResponse.
     */
    public void parseIAPActionResponse(LiJSONObject response) {
        LiJSONArray jArray = null;
        ActionResponse actionResp = null;
        int len = 0;
        if (serverResponse.exception == null) {
            try {
                jArray = serverResponse.LiRespData.getJsonArray("ActionResp");
                len = jArray.length();
            } catch (LiJSONException e3) {
                actionResp = new ActionResponse();
                actionResp.ActionError = new LiErrorHandler(
                        RenbedorResponse.INVALID_RESPONSE_VALUES, new StringBuilder(
                        "Can't parse Json Array LiActionResp\n").append(
                        serverResponse.LiRespData).toString());
                serverResponse.actionResponseList.add(actionResp);
            }

            GregorianCalendar date = serverResponse.LiRespTime;

            for (int i = 0; i < len; i++) {
                LiJSONObject jObj = new LiJSONObject();
                try {
                    jObj = jArray.getJSONObject(i);

                } catch (LiJSONException e) {
                    actionResp = new ActionResponse();
                    actionResp.ActionError = new LiErrorHandler(
                            RenbedorResponse.INVALID_RESPONSE_VALUES,
                            new StringBuilder(
                                    "Can't parse Json Object in JsonArray at position")
                                    .append(String.valueOf(i)).append("\n")
                                    .append(jArray).toString());
                    serverResponse.actionResponseList.add(actionResp);

                }

                actionResp = processIapActionResponse(jObj, date, i == (len - 1));

                if (actionResp != null && actionResp.ActionKind != -1) {
                    serverResponse.actionResponseList.add(actionResp);
                }
            }
        }
    }

    /**
     * Handles one IAP action result. Type 1 sets newObjID, class and action on serverResponse for
     * the last entry when the local action row exists, marks the entry with ActionKind 1 and calls
     * delete on the kClassName table with the action id. Type 12 removes the action with the
     * conflict flag and returns the conflicting data with ActionKind 12. Any other type calls the
     * same delete and replaces serverResponse with an error response.
     */
    @SuppressWarnings("incomplete-switch")
    private ActionResponse processIapActionResponse(LiJSONObject jObject, GregorianCalendar date,
                                                    boolean isLast) {
        int deleted = 0;
        ActionResponse actionResp = new ActionResponse();
        LiJSONObject jInnerObject = null;
        long Actionid = 0;
        int responseType = -1;
        try {
            Actionid = jObject.getInt("ActionRespID");
        } catch (LiJSONException e1) {
            actionResp.ActionError = new LiErrorHandler(
                    RenbedorResponse.INVALID_RESPONSE_VALUES,
                    new StringBuilder(
                            "Can't process received response, Error parsing ActionRespID\n")
                            .append(jObject.toString()).toString());
            return actionResp;
        }
        try {
            jInnerObject = jObject.getJSONObject("ActionRespData");
        } catch (LiJSONException e) {
            actionResp.ActionError = new LiErrorHandler(
                    RenbedorResponse.INVALID_RESPONSE_VALUES,
                    new StringBuilder(
                            "Can't process received response, Error parsing ActionRespData\n")
                            .append(jObject.toString()).toString());
            return actionResp;
        }
        try {
            responseType = jObject.getInt("ActionRespType");
        } catch (LiJSONException e1) {
            actionResp.ActionError = new LiErrorHandler(
                    RenbedorResponse.INVALID_RESPONSE_VALUES,
                    new StringBuilder(
                            "Can't process received response, Error parsing ActionRespType\n")
                            .append(jObject.toString()).toString());
            return actionResp;
        }
        String id = null;
        if (responseType == 1) {
            if (jInnerObject.has("_id")) {
                try {
                    id = jInnerObject.getJSONObject("_id").getString("$oid");
                } catch (LiJSONException e) {
                    actionResp.ActionError = new LiErrorHandler(
                            RenbedorResponse.INVALID_RESPONSE_VALUES,
                            new StringBuilder(
                                    "Can't process received response, Error parsing Object Id\n")
                                    .append(jInnerObject.toString()).toString());
                    return actionResp;
                }
                Cursor cursor = getDatasource().getActionById(Actionid);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    if (isLast) {
                        this.serverResponse.newObjID = id;
                        this.serverResponse.className = this.kClassName;
                        this.serverResponse.action = this.Action;
                    }

                }
                cursor.close();
                cursor = null;
            }

            actionResp.ActionKind = 1;
            actionResp.actionParams = jInnerObject;
            actionResp.ActionResponse = RenbedorResponse.values()[responseType];

            deleted = getDatasourceWriter().delete(kClassName, String.valueOf(Actionid));

            return actionResp;

        } else if (responseType == 12) {
            LiLogger.logInfo(TAG, new StringBuilder("Conflicted Actionid").append(String.valueOf(Actionid)).toString());
            LiJSONObject collisedAction = getDatasourceWriter().deleteActionAndUpdateItem(Actionid,
                    date.getTimeInMillis(), id, true);
            if (isLast) {
                serverResponse = new LiObjResponse(kClassName, Action, "Collision Occured ",
                        RenbedorResponse.COLLISION);
                serverResponse.LiRespData = collisedAction;
            }
            actionResp.ActionKind = 12;
            actionResp.ActionResponse = RenbedorResponse.COLLISION;
            actionResp.ActionError = new LiErrorHandler(RenbedorResponse.COLLISION,
                    "Collision Occured");
            actionResp.actionParams = collisedAction;
            return actionResp;
        } else {
            deleted = getDatasourceWriter().delete(kClassName, String.valueOf(Actionid));
            serverResponse = new LiObjResponse(kClassName, Action, "Response Error ",
                    RenbedorResponse.fromInt(responseType));
            actionResp.ActionError = new LiErrorHandler(
                    RenbedorResponse.fromInt(responseType));
        }

        return actionResp;
    }

    /**
     * Starts the request on a background AsyncTask and returns at once with localResponse as it
     * stands before the task runs; the real outcome reaches the callback set through setCallback
     * from onPostExecute.
     */
    public LiObjResponse startASync() {

        serverResponse.action = this.Action;
        LiLogger.logDebug(TAG, new StringBuilder("Start Operation ").append(Action.name()).toString());
        HttpReqAsync async = new HttpReqAsync();
        async.httpReqAsync(this);

        return localResponse;

    }

    /**
     * Builds the public URL for an upload and stores it in the parameters under fieldName. The
     * base is the S3 address in the code, or the configured server URL with appsmaterials appended
     * after one slash. The name is a random UUID plus the current time in milliseconds plus the
     * extension from the last dot, so photo.jpg with application id abc gives
     * <base>/ABC/<uuid><ms>.jpg. doUpload puts the file under the same ABC/<name> key, so the URL
     * and object match.
     */
    @SuppressWarnings("static-access")
    private boolean generateUploadFileAmazonName(String filePath) throws LiJSONException {
        String basic = "https://s3.amazonaws.com/appsmaterials";
        String serverUrl = LiConfigInner.getServerUrl();
        if (serverUrl != null && serverUrl.length() > 0) {
            basic = (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "appsmaterials";
        }
        String extension = "";
        if (filePath.contains(".")) {
            extension = filePath.substring(filePath.lastIndexOf("."));
        }

        String app = new StringBuilder("/").append(LiConfigInner.getApplicationId().toUpperCase())
                .append("/").toString();
        fileName = new StringBuilder(String.valueOf(UUID.randomUUID().toString()))
                .append(String.valueOf(new java.util.Date().getTime())).append(extension).toString();

        fileAwsUrlPath = new StringBuilder(String.valueOf(basic)).append(app).append(fileName).toString();
        parametersArrayList.put(fieldName.toString(), fileAwsUrlPath);
        return true;
    }

    /**
     * Uploads the request's file, then records the write. A missing file deletes the pending file
     * action and throws. Offline, the record is pointed at the local file path and
     * COMMUNICATION_ERROR is thrown. Online, doUpload sends the file; if S3 rejects the
     * credentials, the stored ones are removed and the upload retried once, which fetches new
     * credentials because AWS_DATE is gone; a second failure, or any other S3 error, also falls
     * back to the local path and throws. On success the write, now holding the S3 URL, is recorded
     * locally and its form values built.
     */
    public static void HandleUploadFile(LiObjRequestInner request) throws LiJSONException, LiErrorHandler {
        File f = new File(request.filePath);
        if (!f.exists()) {
            getDatasourceWriter().deleteAction(String.valueOf(request.actionID));
            throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "Unable to upload File, File doesn't exist ").setAction(request.Action);
        }

        // The URL is put into the parameters before the upload, so the write recorded afterwards
        // sends it.
        request.generateUploadFileAmazonName(request.filePath);
        try {

            // isOnline is read from a static method here, so it is the class-wide flag, not one
            // per request.
            if (!isOnline) {
                request.uploadFileOffline();

                throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "Unable to upload File ").setAction(request.Action);
            } else {
                request.doUpload();
            }
        } catch (AmazonClientException ex) {
            // credential problems: drop the stored credentials and retry once (the S3 message without the SDK's details)
            String message = ex instanceof AmazonServiceException ? ((AmazonServiceException) ex).getErrorMessage() : ex.getMessage();
            if (message.equalsIgnoreCase("The provided token is malformed or otherwise invalid.")
                    || message.equalsIgnoreCase("The provided token has expired.")
                    || message.equalsIgnoreCase("The request signature we calculated does not match the signature you provided. Check your key and signing method.")
                    || message.equalsIgnoreCase("The request signature we calculated does not match the signature you provided. Check your key and signing method.")
                    || message.equalsIgnoreCase("The AWS Access Key Id you provided does not exist in our records.")) {
                Log.i(new StringBuilder(String.valueOf(TAG)).append(" AWS").toString(), "Token expired, Refreshing Token and resending the file");
                RemoveAWScredentials();
                try {
                    request.doUpload();
                } catch (AmazonClientException ex1) {
                    request.uploadFileOffline();
                    throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, new StringBuilder("Unable to upload Image ").append(ex1).toString()).setAction(request.Action);
                }
            } else {
                request.uploadFileOffline();
                throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, new StringBuilder("Unable to upload Image ").append(ex).toString()).setAction(request.Action);
            }
        }
        try {
            LiRequestBuilder.doWriteRequestOnLocal(request, true);
            request.setRequestValues(request.BuildWriteRequest());
        } catch (LiJSONException e) {
            throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, new StringBuilder("Failed updating local database ").append(e).toString()).setAction(request.Action);
        }
    }

    private void uploadFileOffline() throws LiErrorHandler, LiJSONException {
        Cursor fieldsName = getDatasource().rawQuery(
                new StringBuilder("PRAGMA table_info(").append(ZenlaNoDBBuilder.TABLE).append(kClassName).append(")").toString(),
                null);
        getDatasourceWriter().updateIfExist(kClassName, RecordID, new LiJSONObject().put(fieldName, filePath),
                fieldsName);
        fieldsName.close();
        fieldsName = null;

    }

    /**
     * Uploads to the appsmaterials bucket with the session credentials filled in by
     * getCredentialAWS. With a configured server URL the client uses it as the endpoint in
     * path-style form; otherwise the SDK's default endpoint is used. putObject throws
     * AmazonClientException, or its AmazonServiceException subclass for a service error, which
     * HandleUploadFile catches.
     */
    private void doUpload() throws AmazonClientException {
        String bucket = "appsmaterials";
        getCredentialAWS();
        BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(S3_ACCESS_KEY, S3_SECRET_KEY,
                S3_SESSION_TOKEN);

        AmazonS3Client s3Client = new AmazonS3Client(basicSessionCredentials);
        String serverUrl = LiConfigInner.getServerUrl();
        if (serverUrl != null && serverUrl.length() > 0) {
            // path-style puts (<server>/<bucket>/<key>) to the configured server
            s3Client.setEndpoint(serverUrl);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        PutObjectRequest por = new PutObjectRequest(bucket, new StringBuilder(String.valueOf(LiConfigInner.getApplicationId().toUpperCase())).append("/")
                .append(fileName).toString(), new File(filePath));
        s3Client.putObject(por);

    }

    /**
     * Uses the stored credentials unless they are missing or old. The age is counted in hours, so
     * 7200000 ms gives 2. With no stored AWS_DATE the value "0" counts the age from the epoch, far
     * above the 1440-hour limit, so a nested GET_AMAZON_CREDENTIAL request runs synchronously and
     * its postResponse fills the three credential fields. A failed fetch is only printed, and
     * doUpload goes on with whatever those fields hold. Otherwise the fields are read back from
     * preferences.
     */
    private void getCredentialAWS() {
        String lastDate = getSharedPrefrences().getStringValueFromSharedPref(AWS_DATE);
        lastDate = lastDate == null ? "0" : lastDate;
        long d = new Date().getTime();
        // age of the stored credentials in hours
        int diff = (int) ((d - Long.valueOf(lastDate)) / (60 * 60 * 1000));
        if (lastDate == "0" || diff > 1440) {
            LiLogger.logInfo("getCredentialAWS()", "Getting Credentials");
            LiObjRequestInner request = new LiObjRequestInner();
            request.Action = RequestAction.GET_AMAZON_CREDENTIAL;
            request.setClassName("aws");
            try {
                request.startSync();
            } catch (LiErrorHandler e) {
                e.printStackTrace();
            }
        } else {
            LiLogger.logInfo("getCredentialAWS()", "Credential Still valid");
            S3_ACCESS_KEY = getSharedPrefrences().getStringValueFromSharedPref(AWS_ACCESS_KEY_ID);
            S3_SECRET_KEY = getSharedPrefrences().getStringValueFromSharedPref(AWS_SECRET_ACCESS_KEY);
            S3_SESSION_TOKEN = getSharedPrefrences().getStringValueFromSharedPref(AWS_SESSION_TOKEN);
        }
    }

    /**
     * Removing AWS_DATE along with the keys makes the next getCredentialAWS fetch fresh
     * credentials.
     */
    public static void RemoveAWScredentials() {
        List<String> remove = new ArrayList<String>();
        LiLogger.logDebug(new StringBuilder(String.valueOf(TAG)).append(" GetCredentialAWS()").toString(), "removing AWS Credentials");
        remove.add(AWS_ACCESS_KEY_ID);
        remove.add(AWS_DATE);
        remove.add(AWS_SECRET_ACCESS_KEY);
        remove.add(AWS_SESSION_TOKEN);
        getSharedPrefrences().removeFromSharedPref(remove);
    }

    /**
     * Runs a raw query on a local table, passes the cursor to onCompleteGet of kCallBack and then
     * closes it, so the callback must finish with the cursor before returning. For VirtualGood,
     * AND VirtualGoodIsDeal='false' is appended to the where text.
     */
    public void GetWithRawQuery(String tableName, String whereClause, String[] args) {
        if (tableName == "VirtualGood") {
            if (whereClause == null) {
                whereClause = "";
            }
            whereClause = new StringBuilder(String.valueOf(whereClause)).append("AND VirtualGoodIsDeal='false'").toString();
        }
        final Cursor cursor = getDatasource().rawQueryLocaly(tableName, whereClause, args);
        if (kCallBack != null) {
            ((RequestCallback) kCallBack).onCompleteGet(requestID, cursor);
        }
        cursor.close();
    }

    /**
     * The object set here is copied onto the response as addedObject by processActionResponse and,
     * for uploads, by onPostExecute.
     */
    public void setAddedObject(Object addedObj) {
        addedObject = addedObj;
    }

    public void setActionID(long actionID) {
        this.actionID = actionID;
    }

    /**
     * Makes the user with the given id the current user, first through a LOCAL query; if that
     * finds nothing or fails, the User row is read directly and loaded into the existing
     * currentUser object. Both balances are then overwritten from preferences, which
     * parseUserResponse keeps current, so a stored main balance of 250 wins over the value in the
     * row.
     */
    public static void loadCurrentUser(String userID) {

        LiQuery query = new LiQuery();
        query.setFilter(new LiFilters(LiFieldUser.UserID, LiFilters.Operation.EQUAL, userID));

        try {
            List<User> users = User.getArrayWithQuery(query, QueryKind.LOCAL);
            if (users.size() > 0) {
                ZenlaNoManager.currentUser = users.get(0);
            } else {
                throw new LiErrorHandler(RenbedorResponse.RESPONSE_ACCESS_NO_DATA);
            }
        } catch (LiErrorHandler e) {
            // fall back to reading the user row directly
            String[] args = {userID};
            Cursor cursor = getDatasource().rawQuery("User", "UserID=?", args);
            cursor.moveToFirst();
            ZenlaNoManager.currentUser.initWithCursor(cursor);
            cursor.close();
            cursor = null;
        }
        ZenlaNoManager.currentUser.UserMainCurrencyBalance = getSharedPrefrences().getIntValueFromSharedPref(
                getSpUserMainCurrency());
        ZenlaNoManager.currentUser.UserSecondaryCurrencyBalance = getSharedPrefrences()
                .getIntValueFromSharedPref(getSpUserSecondryCurrency());
    }

    public void setLocation(Location location) {
        locationToUpdate = location;

    }

    /**
     * On a separate thread, drops requestID from IdsMap and, when the list is not empty, calls the
     * local store's deleteUnlistedIds for the class with the given ids. The map entry is removed
     * even when there is nothing to delete.
     */
    public static void DeleteUnlistedIds(final String kClassName, final String requestID,
                                         final ArrayList<String> idsToDelete) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IdsMap.remove(requestID);
                String[] ids = new String[idsToDelete.size()];
                idsToDelete.toArray(ids);
                if (ids.length == 0) {
                    return;
                }
                String Statement = new StringBuilder(String.valueOf(kClassName)).append("ID IN (").toString();
                for (String str : idsToDelete) {
                    Statement = new StringBuilder(String.valueOf(Statement)).append("?, ").toString();
                }
                getDatasourceWriter().deleteUnlistedIds(kClassName, ids);
            }
        }).start();
    }

    /**
     * Runs the statement on the local store; the returned cursor belongs to the caller, who must
     * close it.
     */
    public static Cursor GetRawSQL(String sqlStatement, String[] args) {
        return getDatasource().rawQuery(sqlStatement, args);
    }

    /**
     * Later local reads of this request return only a count.
     */
    public void setOnlyCount() {
        isCountOnly = true;
    }

    public void setQueryToRequest(LiQuery query) {
        this.query = query;
    }

    /**
     * Starts the paged deleted-list fetch for a class from page 1 with no filter and returns the
     * total the server listed.
     */
    protected static synchronized int deleteItemsAccordingToClassName(String className)
            throws LiErrorHandler, LiJSONException {
        return deleteItemsAccordingToClassName(className, null, 1);
    }

    /**
     * Fetches one page of up to 1500 deleted ids with a synchronous GET_DELETED_LIST request;
     * parseGetsDeletedResponse marks them inactive and reports the count. A full page of 1500
     * fetches the next page and adds its count, so 3200 ids give 1500 + 1500 + 200 = 3200. A
     * failed response returns -1 and a success without count returns 0. Both overloads are
     * synchronized on the class, so one such chain runs at a time.
     */
    protected static synchronized int deleteItemsAccordingToClassName(String className, LiFilters filter, int page)
            throws LiErrorHandler, LiJSONException {
        LiObjRequestInner request = new LiObjRequestInner();
        request.Action = RequestAction.GET_DELETED_LIST;
        request.setClassName(className);
        LiQuery query = new LiQuery();
        if (filter != null) {
            query.Lifilters = filter;
        }
        query.setRecsPerPage(1500);
        query.setPage(page);
        request.setQueryToRequest(query);
        LiObjResponse response = request.startSync();
        if (response.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
            if (response.LiRespData.has("count")) {
                int count = response.LiRespData.getInt("count");
                // a full page means more pages may follow
                if (count == 1500) {
                    count += deleteItemsAccordingToClassName(className, filter, page + 1);
                }
                return count;
            }
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Notifies every hasNewUser listener after registration, login or logout, passing doesHavefb,
     * which only the LOGOUT_USER branch of this instance sets; for other actions it keeps its
     * initial false.
     */
    public void callUserChangeCallback(RequestAction action) {
        switch (action) {
            case REGISTER_USER:
            case LOGOUT_USER:
            case LOGIN_USER:
            case LOGIN_WITH_FB:
                if (mHasNewUserCallbackLists != null) {
                    for (Iterator<LiInitializerCallbacks.LiCallbackHasNewUser> iter = mHasNewUserCallbackLists.iterator(); iter.hasNext(); ) {
                        LiInitializerCallbacks.LiCallbackHasNewUser listener = iter.next();
                        listener.hasNewUser(action, doesHavefb);
                    }
                }
                break;
        }
    }

    /**
     * Runs INIT_RENBEDOR for class User synchronously after the user changed. On success it writes
     * the first-registration and device-registered flags as true and the returned user id into
     * preferences with one map call; failures propagate from startSync as LiErrorHandler.
     */
    public static void initRenbedorAfterUserChanged() throws LiErrorHandler {
        LiObjRequest request = new LiObjRequest();
        request.setAction(RequestAction.INIT_RENBEDOR);
        LiLogger.logDebug("Device ID Register Request", ZenlaNoManager.deviceUID);
        request.setClassName("User");

        LiObjResponse response = request.startSync();
        if (response.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
            LiJSONObject jsonMap = new LiJSONObject();
            try {
                jsonMap.put(getSpIsNotFirstRegistration(), true);
                jsonMap.put(getSpDeviceDidRegistered(), true);
                jsonMap.put(getSpRenbedorUserId(), response.newObjID);
            } catch (LiJSONException e) {

            }
            getSharedPrefrences().putMapValueToSharedPref(jsonMap);
        }
    }

    /**
     * Writes an object to a local table and, when a row is affected, records a matching action
     * row. The first branch, taken when id is one of the string constants "" or "0", inserts with
     * a generated id "temp_" + milliseconds + random long; an update replaces the row; a delete
     * sets <table><COL_IS_ACTIVE> to false on the row with that id. With a positive result the
     * <table>ID key is removed from the object and updateActionTable records the action's ordinal.
     * With a real id and any other action no branch runs, the result stays 0 and no action row is
     * written.
     */
    public static long insertObject(String tableName, LiJSONObject object, LiObjRequest.SAVE_ACTIONS action, String id) throws LiErrorHandler, LiJSONException {
        ContentValues contentValues = ZenlaNoDBmanager.convertJsonToContentValues(object, tableName, id);
        long insertId = 0;
        LiJSONObject jValues;
        if (id == "" || id == "0") {
            id = new StringBuilder("temp_").append(new java.util.Date().getTime())
                    .append(new Random().nextLong()).toString();
            contentValues.put(new StringBuilder(String.valueOf(tableName)).append("ID")
                    .toString(), id);
            insertId = ZenlaNoDBmanager.getInstance().insert(tableName, null,
                    contentValues);
        } else if (action == LiObjRequest.SAVE_ACTIONS.ACTION_UPDATE) {

            insertId = ZenlaNoDBmanager.getInstance().replace(tableName, null,
                    contentValues);
        } else if (action == LiObjRequest.SAVE_ACTIONS.ACTION_DELETE) {
            String[] strArgs = new String[]{id};
            jValues = new LiJSONObject();
            ContentValues values = new ContentValues();
            values.put(
                    new StringBuilder(String.valueOf(tableName)).append(
                            ZenlaNoDBBuilder.COL_IS_ACTIVE).toString(),
                    false);
            insertId = ZenlaNoDBmanager.getInstance().update(
                    tableName,
                    values,
                    new StringBuilder(String.valueOf(tableName)).append(
                            "ID = ?").toString(), strArgs);
            jValues.put(ZenlaNoDBBuilder.COL_ID, id);
        }
        if (insertId > 0) {
            object.remove(new StringBuilder(String.valueOf(tableName)).append("ID")
                    .toString());
            // Generated temp_ ids are kept out of COL_ID; only real ids are put there.
            if (!id.startsWith("temp_")) {
                object.put(ZenlaNoDBBuilder.COL_ID, id);
            }
            ZenlaNoDBmanager.getInstance().updateActionTable(tableName,
                    action.ordinal(), true, object, id, "0");
        }
        return insertId;
    }

    /**
     * Runs the request on a background thread: doInBackground prepares, uploads or sends it and
     * applies local updates, returning the request or the error, then onPostExecute, on the UI
     * thread, casts the callback to the type that fits Action and reports the outcome. Unqualified
     * fields and methods here belong to the enclosing request, which startASync also passes as
     * request, so both refer to the same object.
     */
    @SuppressWarnings("unused")
    private class HttpReqAsync extends AsyncTask<Object, Integer, LiAsyncTaskResult<LiObjRequestInner>> {

        LiObjRequestInner request;

        protected void onPreExecute() {

        }

        /**
         * Calls StartRequest and stores its result. For uploads it makes sure the record exists (a
         * RecordID of "0" or "" creates it and takes the new local id), registers the pending file
         * action and uploads. Offline or LOCAL requests run locally only when offline support is
         * on; otherwise the request is posted and, when no local write happened earlier, the local
         * row is updated or deleted. LiErrorHandler and LiJSONException become the error result
         * instead of escaping the task.
         */
        @Override
        protected LiAsyncTaskResult<LiObjRequestInner> doInBackground(Object... urls) {
            try {
                request.serverResponse = StartRequest();

                if (request.Action == RequestAction.UPLOAD_FILE) {
                    if ("0".equals(RecordID) || "".equals(RecordID)) {
                        LiRequestBuilder.addObjectToUploadFile(request);
                        RecordID = !"0".equals(RecordID) ? RecordID : localResponse.newObjID;
                    }
                    // The returned row id is kept in actionID so HandleUploadFile can delete it
                    // when the file is missing.
                    actionID = getDatasourceWriter().addFileToAction(kClassName, RecordID, fieldName,
                            filePath);
                    HandleUploadFile(request);
                    // the file is in the bucket: its pending file action is done
                    getDatasourceWriter().deleteAction(String.valueOf(actionID));
                }

                if ((queryKind != null && queryKind == QueryKind.LOCAL) || !isOnline()) {
                    // Without offline support an offline request does nothing here and still
                    // returns the request as its result, with no error.
                    if (request.enableOffline && LiConfigInner.isSupportOffline()) {
                        request.doRequestLocaly();
                        resetActionRequestID();
                    }

                } else {
                    request.makeConnection();
                    // Set by StartRequest's write path when offline support is off, so the local
                    // row changes only after the post.
                    if (request.updateLocalyAfterServerUpdate) {
                        Log.d(new StringBuilder(String.valueOf(TAG)).append(" Update item localy").toString(),
                                "start updating");
                        try {
                            if (request.Action == LiRequestConst.RequestAction.ADD_ACTION ||
                                    request.Action == LiRequestConst.RequestAction.UPDATE_ACTION) {
                                getDatasourceWriter().UpdateObjectByID(request.kClassName, request.RecordID,
                                        request.parametersArrayList, isOnline, request.Action, false, requestID);
                            } else if (request.Action == LiRequestConst.RequestAction.DELETE_ACTION) {
                                getDatasourceWriter().deleteObjectByID(request.kClassName, request.RecordID, isOnline, false, requestID);
                            }
                            Log.d(new StringBuilder(String.valueOf(TAG)).append(" Update item localy").toString(),
                                    "Updated successfully");
                        } catch (LiJSONException e) {
                            Log.w(new StringBuilder(String.valueOf(TAG)).append(" Update item localy").toString(),
                                    new StringBuilder("failed updating with error ").append(e.getMessage()).toString());
                        }

                    }
                }
                LiLogger.logInfo(new StringBuilder(String.valueOf(TAG)).append("Async Request").toString(),
                        new StringBuilder("Finished ").append(request.Action.name()).append(" Successfully").toString());
                return new LiAsyncTaskResult<LiObjRequestInner>(request);
            } catch (LiErrorHandler e) {
                LiLogger.logInfo(new StringBuilder(String.valueOf(TAG)).append("Async Request").toString(),
                        new StringBuilder("Finished ").append(request.Action.name()).append(" with exception ")
                                .append(e.getMessage()).toString());
                return new LiAsyncTaskResult<LiObjRequestInner>(e);
            } catch (LiJSONException e) {
                LiLogger.logInfo(new StringBuilder(String.valueOf(TAG)).append("Async Request").toString(),
                        new StringBuilder("Finished ").append(request.Action.name()).append(" with exception ")
                                .append(e.getMessage()).toString());
                return new LiAsyncTaskResult<LiObjRequestInner>(e);
            }
        }

        /**
         * Runs on the UI thread after doInBackground and reports through the callback type for
         * Action; for write and upload actions an ACTION_DONE_LOCALY error counts as completion.
         * After the switch a non-empty actionResponseList goes to the conflict callback. The
         * cursor is closed after the callbacks, so onCompleteGet must use it before returning.
         */
        @Override
        protected void onPostExecute(LiAsyncTaskResult<LiObjRequestInner> result) {
            LiLogger.logDebug(new StringBuilder(String.valueOf(TAG)).append("Async Request")
                            .toString(),
                    new StringBuilder("Notifing Object item Listener of ").append(request.Action.name())
                            .append(" Completion").toString());
            if (request.serverResponse == null) {
                request.serverResponse = new LiObjResponse();
            }
            request.serverResponse.action = request.Action;
            switch (request.Action) {
                case ADD_ACTION:
                case DELETE_ACTION:
                case UPDATE_ACTION:
                    // For adds RecordID holds the server id set by processActionResponse, or the
                    // local id chosen in StartRequest.
                    request.serverResponse.newObjID = RecordID;
                    if (request.kCallBack != null) {
                        if (result.error != null
                                && result.error.errorType != RenbedorResponse.ACTION_DONE_LOCALY) {
                            ((RequestCallback) request.kCallBack).LiException(
                                    requestID, result.error);
                        } else {
                            ((RequestCallback) request.kCallBack)
                                    .onCompleteAction(request.requestID,
                                            request.serverResponse);
                        }
                    }
                    break;
                case GET_ACTION:
                case GET_ARRAY:
                case GET_ARRAY_IN_RADIUS:
                    if (request.kCallBack != null) {
                        if (result.error != null) {
                            ((RequestCallback) request.kCallBack)
                                    .LiException(requestID, result.error);
                            return;
                        } else {
                            ((RequestCallback) request.kCallBack).onCompleteGet(
                                    request.requestID, request.cursor);
                        }
                    }
                    break;
                case UPLOAD_FILE:
                    // Upload completions carry the field, the added object and the S3 URL as
                    // newObjID.
                    request.serverResponse.field = LifieldName;
                    request.serverResponse.addedObject = addedObject;
                    request.serverResponse.newObjID = fileAwsUrlPath;
                    if (request.kCallBack != null) {
                        if (result.error != null
                                && result.error.errorType != RenbedorResponse.ACTION_DONE_LOCALY) {
                            ((RequestCallback) request.kCallBack)
                                    .LiException(requestID, result.error);
                        } else {
                            ((RequestCallback) request.kCallBack)
                                    .onCompleteAction(request.requestID,
                                            request.serverResponse);
                        }
                    }
                    break;
                case REGISTER_USER:
                case LOGOUT_USER:
                case LOGIN_USER:
                case UPDATE_USER_USERNAME:
                case UPDATE_USER_PASSWORD:
                case FORGOT_PASSWORD:
                    if (request.kCallBack != null) {
                        if (result.error != null) {
                            result.error.action = request.Action;
                            ((LiCallback.LiCallbackUser) request.kCallBack).onFailure(request.Action, result.error);
                            return;
                        } else {
                            ((LiCallback.LiCallbackUser) request.kCallBack).onSuccessfull(request.Action);
                        }
                    }
                    break;
                case GET_FACEBOOK_FRIENDS:
                    if (request.kFBcallBack != null) {
                        if (result.error != null) {
                            result.error.action = request.Action;
                            ((LiFacebookResponse.LiFacebookResponseGetFriends) request.kFBcallBack).onFBError(result.error);
                            return;
                        } else {
                            ((LiFacebookResponse.LiFacebookResponseGetFriends) request.kFBcallBack).onGetFriendsResponse(request.serverResponse, friendsList);
                        }
                    }
                    break;
                case UPDATE_DEVICE:
                    if (request.kCallBack != null) {

                        if (result.error != null) {
                            ((UpdateDeviceCallback) request.kCallBack).onFailureResponse
                                    (request.serverResponse);
                        } else {
                            ((UpdateDeviceCallback) request.kCallBack).onSuccessfullResponse
                                    (request.serverResponse);
                        }
                    }
                    break;
                case GET_PROFILE_SETTING:
                case GET_PROFILE_DATA:
                    if (request.kCallBack != null) {
                        if (result.error != null) {
                            result.error.action = request.Action;
                            ((LiInitializerCallbacks.GetProfileCallBack) request.kCallBack).onFailure(result.error);
                            return;
                        } else {
                            ((LiInitializerCallbacks.GetProfileCallBack) request.kCallBack).onComplete();
                        }
                    }
                    break;
                case GET_STORE:
                    if (request.kCallBack != null) {
                        if (result.error != null) {
                            result.error.action = request.Action;
                            ((RequestCallback.LiCallbackGetStoreCallback) request.kCallBack).onFailure(result.error);
                            return;
                        } else {
                            ((RequestCallback.LiCallbackGetStoreCallback) request.kCallBack).onCompleteGetStore();
                        }

                    }
                    break;
                // The third-party callback receives the response whether or not there was an
                // error, and the method returns before the conflict check.
                case GET_THIRD_PARTY_ACTION:
                    if (request.kCallBack != null) {
                        ((RequestCallback.GetTPAction) request.kCallBack).onCompleteGetTPAction(
                                request.requestID, request.serverResponse);
                        return;
                    }
                    break;
                case GET_INVENTORY:
                    if (request.kCallBack != null) {
                        if (result.error != null) {
                            result.error.action = request.Action;
                            ((RequestCallback.LiCallbackGetVirtualGoodInventory) request.kCallBack).onFailure(result.error);
                            return;
                        } else {
                            ((RequestCallback.LiCallbackGetVirtualGoodInventory) request.kCallBack).onCompleteGetInventory();
                        }

                    }
                    break;
                case GET_PROMOTION:
                    if (request.kCallBack != null) {
                        if (result.error != null) {
                            result.error.action = request.Action;
                            ((RequestCallback.LiCallbackGetPromotion) request.kCallBack).onFailure(result.error);
                            return;
                        } else {
                            ((RequestCallback.LiCallbackGetPromotion) request.kCallBack).onCompleteGetPromotion();
                        }

                    }
                    break;
                case SEND_PUSH:
                    if (request.kCallBack != null) {
                        if (result.error != null) {
                            ((LiCallbackPush) request.kCallBack).onFailure(result.error);
                            return;
                        } else {
                            ((LiCallbackPush) request.kCallBack).onComplete();
                        }

                    }
                    break;
                case UPDATE_POSITION:
                    if (kCallBack != null) {

                        // Success here is judged from the response type, not from result.error.
                        if (request.serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                            ((LiLocationCallback) kCallBack).getLastBestUpdatedLocation(
                                    new LiLocation(request.locationToUpdate), true);
                        } else {
                            ((LiLocationCallback) kCallBack).onFailure(request.serverResponse.exception);
                        }
                    }
                    // falls through: the Facebook login callback is notified as well
                case LOGIN_WITH_FB:
                    if (request.kFBcallBack != null) {
                        if (result.error != null) {
                            result.error.action = request.Action;
                            ((LiFacebookResponse.LiFacebookResponseLogin) request.kFBcallBack).onFBError(result.error);
                            return;
                        } else {
                            ((LiFacebookResponse.LiFacebookResponseLogin) request.kFBcallBack).onFBLoginResponse(currentUser);
                        }
                    }
                    break;

            }
            if (getConflictCallback() != null && request.serverResponse.actionResponseList != null
                    && request.serverResponse.actionResponseList.size() > 0) {
                getConflictCallback().onReceivedConflict(
                        request.serverResponse.actionResponseList);
            }
            // The cursor is closed and released only after every callback has run.
            if (request.cursor != null) {
                request.cursor.close();
                request.cursor = null;
            }
            request = null;
        }

        /**
         * Creates a new task each time, because an AsyncTask instance can execute only once; the
         * string given to execute is not read by doInBackground.
         */
        public void httpReqAsync(LiObjRequestInner request) {

            HttpReqAsync async = new HttpReqAsync();
            async.request = request;

            async.execute("");

        }
    }

}
