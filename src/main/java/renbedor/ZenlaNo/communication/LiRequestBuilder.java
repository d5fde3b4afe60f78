/*
 * Builds the parameter lists that requests post to the server and applies write actions to the
 * local database. For write requests, pending action rows for the request are read from the action
 * table, checked, and turned into one JSON array, while rows that fail the check are deleted. For
 * get requests, a JSON object is assembled from the class name, a filter, sort and paging keys, a
 * foreign-key map and, when asked, the last-update date stored in the gets table. Every method
 * reads and changes fields of the LiObjRequestInner passed in, such as ids, parametersArrayList,
 * getRequestID, the string form of the parameters, and the local and server responses.
 */
package renbedor.ZenlaNo.communication;

import android.database.Cursor;
import android.util.Log;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.User.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds only static helpers. Unqualified names such as getDatasource, getDatetag,
 * getPostParametersArrayTag, isOnline, BATCH and the MSG_ constants come through LiRequestConst or
 * its supertypes, since nothing is statically imported.
 */
class LiRequestBuilder extends LiRequestConst {
    private static String TAG = LiRequestBuilder.class.getSimpleName();

    /**
     * Reads the unsent actions for request.requestID and request.kClassName and turns each row
     * into an object holding action ID, params, class name, date object, online flag and kind.
     * Rows that pass validateCursor have their IDs appended to request.ids. Rows that fail are
     * deleted from the action table in one call after the loop. A JSON error from the outer puts
     * is rethrown as a LiErrorHandler.
     */
    public static LiJSONArray getParametersArrayFromDB(LiObjRequestInner request) throws LiErrorHandler {
        Cursor cursor;
        // The lookup flag is true only for the User and Inventory classes. compareTo returning 0
        // means the strings are equal, and a null kClassName throws here.
        if (request.kClassName.compareTo("User") == 0 || request.kClassName.compareTo("Inventory") == 0) {
            cursor = LiObjRequest.getDatasourceWriter().getUnSentAction(request.requestID, true, request.kClassName);
        } else {
            cursor = LiObjRequest.getDatasourceWriter().getUnSentAction(request.requestID, false, request.kClassName);
        }
        LiJSONArray result = new LiJSONArray();
        cursor.getCount();
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and an
        // empty array is returned.
        cursor.moveToFirst();
        int actionID = 0;
        List<String> deleteID = new ArrayList<>();
        /*
         * Each unsent action row is validated; valid rows are added to the result,
         * invalid ones are collected and deleted afterwards.
         */
        try {
            while (!cursor.isAfterLast()) {
                LiJSONObject json = new LiJSONObject();
                int columnID = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_ACTION_ID);
                actionID = cursor.getInt(columnID);

                columnID = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_KIND);
                int actionKind = cursor.getInt(columnID);

                columnID = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_PARAMS_ARRAY);

                // Starts as an empty object, so a row whose params text cannot be parsed still
                // goes out with {} if it passes validation.
                LiJSONObject jsonObject = new LiJSONObject();
                try {
                    // When parsing throws, verifyJson is skipped and the delete record ID below is
                    // not added either.
                    jsonObject = new LiJSONObject(cursor.getString(columnID));
                    jsonObject = verifyJson(jsonObject, request.kClassName);
                    // Delete rows also carry the request's record ID in the outer object.
                    if (actionKind == ZenlaNoDBmanager.ACTION_DELETE) {
                        json.put(ZenlaNoDBBuilder.COL_ID, request.RecordID);
                    }
                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, "Invalid values in " + ZenlaNoDBBuilder.COL_PARAMS_ARRAY);
                }
                columnID = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_CLASS_NAME);
                String className = cursor.getString(columnID);
                columnID = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_LOCAL_DATE);
                GregorianCalendar date = new GregorianCalendar();
                try {
                    // A fresh calendar holds the current time, so if reading the stored millis
                    // throws, the row is sent with the time it was read.
                    date = new GregorianCalendar();
                    date.setTimeInMillis(cursor.getLong(columnID));
                } catch (Exception e) {
                    LiLogger.logError(TAG, "Invalid values in " + ZenlaNoDBBuilder.COL_LOCAL_DATE);
                }
                columnID = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_IS_ONLINE);
                // The flag is stored as an integer, and any nonzero value counts as online.
                boolean isOnline = cursor.getInt(columnID) != 0;

                // The datasource checks the row at the cursor's current position, so this must run
                // before moveToNext.
                boolean verifyAction = LiObjRequest.getDatasource().validateCursor(cursor);

                if (verifyAction) {
                    // The ID is recorded before the User filter below, so request.ids also lists
                    // User rows of other kinds that are not put in the result.
                    request.ids.add(String.valueOf(actionID));
                    json.put(ZenlaNoDBBuilder.COL_ACTION_ID, actionID);
                    json.put(ZenlaNoDBBuilder.COL_PARAMS_ARRAY, jsonObject);
                    json.put(ZenlaNoDBBuilder.COL_CLASS_NAME, className);
                    json.put(ZenlaNoDBBuilder.COL_LOCAL_DATE, getDateObject(date));
                    json.put(ZenlaNoDBBuilder.COL_IS_ONLINE, isOnline);
                    json.put(ZenlaNoDBBuilder.COL_KIND, actionKind);
                    // For User requests only update actions are added to the result; other classes
                    // add every validated row.
                    if (json.length() != 0 && (!"User".equals(request.kClassName) || (actionKind == ZenlaNoDBmanager.ACTION_UPDATE && "User".equals(request.kClassName))))
                        result.put(json);
                } else {
                    LiLogger.logDebug(TAG, "Action Failed Verification: ");
                    deleteID.add(String.valueOf(actionID));
                }

                actionID = 0;
                cursor.moveToNext();
            }

            // All failed rows are removed together. toArray fills the presized array, which
            // deleteFromAction then receives.
            if (!deleteID.isEmpty()) {
                LiLogger.logInfo(TAG, "DELETES UNVALIDATED REQUEST");
                String[] strArg = new String[deleteID.size()];
                LiObjRequest.getDatasourceWriter().deleteFromAction(deleteID.toArray(strArg));
            }
            cursor.close();
            return result;

        } catch (LiJSONException e) {
            // Only a JSON error from the outer puts reaches here. Parse errors in a row's params
            // are caught and logged inside the loop.
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Invalid values ");
        }
    }

    /**
     * Marks the request as a write and returns two pairs: the batch flag, then the parameters
     * array under the post tag. A non-batch request rebuilds that array from the pending DB
     * actions. A batch request posts whatever string the request already holds.
     */
    protected static List<NameValuePair> BuildWriteRequest(LiObjRequestInner request) throws LiErrorHandler {

        request.WriteAction = true;

        List<NameValuePair> list = new ArrayList<>();

        // Non-batch requests take their parameters from the pending actions in the DB
        if (!request.batch) {
            LiJSONArray ParametersArray = getParametersArrayFromDB(request);
            request.setStringParametersArray(ParametersArray.toString());
        }
        list.add(new BasicNameValuePair(BATCH, Boolean.toString(request.batch)));

        list.add(new BasicNameValuePair(getPostParametersArrayTag(), request.getStringParametersArray()));

        return list;
    }

    /**
     * Adds the request's object to the local DB (not online, offline disabled)
     * and uses the local result as the response.
     *
     * @param request
     * @throws LiErrorHandler
     * @throws LiJSONException
     */
    protected static void addObjectToUploadFile(LiObjRequestInner request) throws LiErrorHandler, LiJSONException {

        // The client-side "<ClassName>ID" key is dropped before the insert. For a class named
        // Item, the key ItemID is removed.
        if (request.parametersArrayList.has(request.kClassName + "ID")){
            request.parametersArrayList.remove(request.kClassName + "ID");
        }

        // Both the online and offline flags are passed as false. The returned pair's name is used
        // as the new object's ID.
        NameValuePair nvps = LiObjRequest.getDatasourceWriter().addObject(request.kClassName, request.parametersArrayList, false, false, request.requestID);
        // A value of "-1" marks a failed add, which fails the upload.
        if (!"-1".equals(nvps.getValue())) {
            LiJSONObject jObject = new LiJSONObject();
            jObject.put(ZenlaNoDBBuilder.COL_ID, nvps.getName());
            // The success payload is {COL_ID: newID} with the add-offline message. The ID is also
            // copied to newObjID for callers.
            request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL), MSG_ADD_OFFLINE, jObject);
            request.localResponse.newObjID = nvps.getName();
            request.localResponse.addedObject = request.addedObject;
        } else {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Add operation failed, Verify input values correctness, and try again");
        }

        //set the Localresponse to return the ID of the saved object.
        request.serverResponse = request.localResponse;
    }

    /**
     * Executes the request's write action on the local DB and sets the local response,
     * which is also used as the server response.
     *  @param request the write request
     *  @param enableOffline whether the action may be kept for offline sending
     */
    protected static void doWriteRequestOnLocal(LiObjRequestInner request, boolean enableOffline) throws LiErrorHandler, LiJSONException {

        // One payload object is shared by whichever case runs. Each case fills in COL_ID, and some
        // also fill in Values, as needed.
        LiJSONObject jObject = new LiJSONObject();

        // An action not listed here leaves localResponse as it was, and that earlier value is
        // still copied to serverResponse at the end.
        switch (request.Action) {
            case ADD_ACTION:
                if (request.parametersArrayList.has(request.kClassName + "ID")){
                    request.parametersArrayList.remove(request.kClassName + "ID");
                }

                // Unlike addObjectToUploadFile, this passes the inherited isOnline state and the
                // caller's enableOffline. Failure here becomes an error response instead of an
                // exception.
                NameValuePair nvps = LiObjRequest.getDatasourceWriter().addObject(request.kClassName, request.parametersArrayList, isOnline, enableOffline, request.requestID);
                if (!"-1".equals(nvps.getValue())) {
                    jObject.put(ZenlaNoDBBuilder.COL_ID, nvps.getName());
                    request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL), MSG_ADD_OFFLINE, jObject);
                    request.localResponse.newObjID = nvps.getName();
                    request.localResponse.addedObject = request.addedObject;
                } else {
                    request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR), "Add operation failed, Verify input values correctness, and try again", jObject);
                }
                break;

            case DELETE_ACTION:
                // The count is the number of rows deleted, so 0 means no row matched RecordID.
                // Both branches echo the ID back.
                long count = LiObjRequest.getDatasourceWriter().deleteObjectByID(request.kClassName, request.RecordID, isOnline, enableOffline, request.requestID);
                if (count > 0) {
                    jObject.put(ZenlaNoDBBuilder.COL_ID, request.RecordID);
                    request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL), MSG_DELETE_OFFLINE, jObject);
                } else {
                    jObject.put(ZenlaNoDBBuilder.COL_ID, request.RecordID);
                    request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR), "Delete operation failed, Verify item ID correctness", jObject);

                }

                break;

            case UPDATE_ACTION:
            case UPDATE_POSITION:
            case UPDATE_VIRTUAL_GOOD_DATA:
                // Three update actions share one writer call, and request.Action is passed so the
                // writer can tell them apart. A count of 0 produces an error response that carries
                // the values sent.
                count = LiObjRequest.getDatasourceWriter().UpdateObjectByID(request.kClassName, request.RecordID, request.parametersArrayList, isOnline, request.Action, enableOffline, request.requestID);

                if (count > 0) {
                    jObject.put(ZenlaNoDBBuilder.COL_ID, request.RecordID);
                    request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL), MSG_UPDATE_OFFLINE, jObject);
                } else {
                    jObject.put(ZenlaNoDBBuilder.COL_ID, request.RecordID);
                    jObject.put("Values", request.parametersArrayList);
                    request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR), "Update operation failed, Verify input values correctness", jObject);

                }

                break;
            case UPLOAD_FILE:
                count = LiObjRequest.getDatasourceWriter().UpdateObjectByID(request.kClassName, request.RecordID, request.parametersArrayList, isOnline, request.Action, enableOffline, request.requestID);

                if (count > 0) {
                    // IDs starting with "temp_" are the ones made locally in the UPDATE_INVENTORY
                    // case below, and they are left out of the success payload.
                    if(!request.RecordID.startsWith("temp_"))
                        jObject.put(ZenlaNoDBBuilder.COL_ID, request.RecordID);
                    request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL), MSG_UPDATE_OFFLINE, jObject);
                } else {
                    jObject.put(ZenlaNoDBBuilder.COL_ID, request.RecordID);
                    jObject.put("Values", request.parametersArrayList);
                    request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR), "Update operation failed, Verify input values correctness", jObject);

                }

                break;

            case ADD_IAP_ACTION:
                // The writer's return value is used as the new object's ID without a check, and
                // this case always reports success.
                long newID = LiObjRequest.getDatasourceWriter().updateIAPActionifExist(request.kClassName, request.RecordID, request.parametersArrayList);
                request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL), MSG_UPDATE_INVENTORY, jObject);
                request.localResponse.newObjID = String.valueOf(newID);
                request.localResponse.addedObject = request.addedObject;
                break;

            case UPDATE_IAP_ACTION:
                count = LiObjRequest.getDatasourceWriter().updateIAPActionifExist(request.kClassName, request.RecordID, request.parametersArrayList);
                if (count > 0) {
                    jObject.put(ZenlaNoDBBuilder.COL_ID, request.RecordID);
                    request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL), MSG_UPDATE_OFFLINE, jObject);
                }
                break;

            case UPDATE_INVENTORY:
                // A record ID of "0" is replaced by "temp_" followed by the current time in
                // milliseconds. That ID is returned as newObjID so the caller can refer to the
                // row.
                String id = "0".equals(request.RecordID) ? "temp_" + String.valueOf(new Date().getTime()) : request.RecordID;
                LiObjRequest.getDatasourceWriter().updateIAPifExist(request.kClassName, id, request.parametersArrayList);
                request.localResponse = new LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL), MSG_UPDATE_INVENTORY, jObject);
                request.localResponse.newObjID = id;
                request.localResponse.addedObject = request.addedObject;
                break;
        }

        //the local response is also used as the server response.
        request.serverResponse = request.localResponse;
    }

    /**
     * Loads the stored row for RecordID and removes from parametersArrayList every field whose
     * value already matches the stored column. Fields listed in incrementedFields are then moved
     * under "$inc". When no stored row exists, the method returns early with the parameters
     * unchanged and no "$inc" added.
     */
    static void validateUpdateActionFields(LiObjRequestInner request) throws LiJSONException {
        LiJSONArray keys = request.parametersArrayList.names();

        // The table and ID column names are built from the class name, and only RecordID is bound
        // as an argument. For class Item, this queries TABLE+"Item" where ItemID=?.
        Cursor currentRow = getDatasource().rawQuery("Select * From " + ZenlaNoDBBuilder.TABLE + request.kClassName + " where " + request.kClassName + "ID=?", new String[]{request.RecordID});

        currentRow.moveToFirst();

        int length = keys.length();
        Object value = null, value2 = null;
        boolean boolValue = false;

        if (currentRow.getCount() == 0) {
            return;
        }

        // Drop fields whose values equal the stored row
        for (int i = 0; i < length; i++) {

            String key = keys.getString(i);
            int colIndex;
            // Keys that match no column are kept as they are.
            if ((colIndex = currentRow.getColumnIndex(key)) != -1) {
                value2 = request.parametersArrayList.get(key);

                // Each branch reads the column with the getter that matches the new value's boxed
                // type, so equals compares like with like. An Integer 5 against a stored int 5
                // matches, and that field is dropped.
                if (value2 instanceof Integer) {
                    value = currentRow.getInt(colIndex);
                    if (value.equals(value2)) boolValue = true;
                } else if (value2 instanceof Float) {
                    value = currentRow.getFloat(colIndex);
                    if (value.equals(value2)) boolValue = true;
                } else if (value2 instanceof Long) {
                    value = currentRow.getLong(colIndex);
                    if (value.equals(value2)) boolValue = true;
                } else if (value2 instanceof String) {
                    value = currentRow.getString(colIndex);
                    // Strings are compared ignoring case, so "Red" against a stored "red" counts
                    // as unchanged and is dropped.
                    if (((String) value).equalsIgnoreCase(((String) value2))) boolValue = true;
                } else if (value2 instanceof Double) {
                    value = currentRow.getDouble(colIndex);
                    if (value.equals(value2)) boolValue = true;
                } else if (value2 instanceof Boolean) {
                    // Booleans are stored as integers. A stored 1 matches true, and any other
                    // stored value matches false.
                    boolean bool = currentRow.getInt(colIndex) == 1;
                    if (value2.equals(bool)) boolValue = true;
                } else if (value2 instanceof LiJSONObject) {
                    // A date object is compared by its millis under the date tag. An object
                    // without that tag is never dropped.
                    if (((LiJSONObject) value2).has(getDatetag())) {
                        if (((LiJSONObject) value2).getLong(getDatetag()) == currentRow.getLong(colIndex))
                            boolValue = true;
                    }
                } else if (value2 instanceof LiJSONArray) {
                    // Arrays are compared by their string form against the stored text, ignoring
                    // case.
                    if (value2.toString().equalsIgnoreCase(currentRow.getString(colIndex)))
                        boolValue = true;
                }

                if (boolValue) {
                    request.parametersArrayList.remove(key);
                    // The flag is reset so the next key starts unmatched.
                    boolValue = false;
                }
            }
        }

        if (currentRow != null && !currentRow.isClosed()) currentRow.close();
        currentRow = null;

        if (request.incrementedFields == null || request.incrementedFields.length() == 0) return;

        keys = request.incrementedFields.names();

        length = keys.length();
        LiJSONObject inc = new LiJSONObject();

        for (int i = 0; i < length; i++) {
            String key = keys.getString(i);

            // A field is taken out of the plain values so it is not both set and incremented. For
            // incrementedFields {"Score":5} and params {"Score":10,"Name":"x"}, the result is
            // {"Name":"x","$inc":{"Score":5}}.
            if (request.parametersArrayList.has(key)) request.parametersArrayList.remove(key);

            inc.put(key, request.incrementedFields.get(key));
        }

        request.parametersArrayList.put("$inc", inc);
    }

    static LiJSONObject getForeignKeysForGetRequest(LiObjRequestInner request) {
        // Maps each parent field name to its parent class for every foreign-key row whose child is
        // this class. Rows missing either column are skipped, and put errors are ignored.
        Cursor cursor = LiObjRequest.getDatasource().getForeignKeyByChild(request.kClassName);
        cursor.moveToFirst();
        LiJSONObject FK_JsonObject = new LiJSONObject();
        while (!cursor.isAfterLast()) {

            int paraentClassIndex = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_FK_PARENT_CLASS);
            int paraentFieldNameIndex = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_FK_PARENT_FIELD);

            if (paraentClassIndex > -1 && paraentFieldNameIndex > -1) {
                String paraentClass = cursor.getString(paraentClassIndex);
                String paraentField = cursor.getString(paraentFieldNameIndex);

                try {
                    FK_JsonObject.put(paraentField, paraentClass);
                } catch (LiJSONException e) {
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return FK_JsonObject;
    }

    /**
     * Builds the single post pair for a get request. Profile setting and profile data gets skip
     * sorting, the FK list and the kind, and look up their date by class name alone.
     */
    static List<NameValuePair> buildGetRequest(LiObjRequestInner request) throws LiJSONException {

        boolean specialGet = false;

        if (request.Action == RequestAction.GET_PROFILE_SETTING || request.Action == RequestAction.GET_PROFILE_DATA) specialGet = true;

        List<NameValuePair> list = new ArrayList<>();

        LiJSONObject jObject = new LiJSONObject();
        jObject.put(LiObjRequest.DbGetClassName, request.kClassName);
        // The defaults sort by "_id" with ST 0, which means ascending.
        String SF = "_id";
        int ST = 0;

        LiJSONObject FK_JsonObject = getForeignKeysForGetRequest(request);

        if (request.query != null) {
            LiFilters filter = request.query.Lifilters;
            LiOrderBy orderBy = request.query.getOrderBy();
            LiGeoFilter geoFilter = request.query.getGeoFilter();

            if (orderBy != null && !specialGet && orderBy != null && orderBy.list != null && !orderBy.list.isEmpty()) {
                NameValuePair DbOrderBy = orderBy.list.get(0);
                // Only the first order-by entry is used, and ordering by "<ClassName>ID" maps to
                // "_id". ST is 0 for null, empty or "ASC" in any case, and 1 otherwise, so "DESC"
                // gives 1.
                SF = DbOrderBy.getName().equalsIgnoreCase(request.kClassName + "ID") ? "_id" : DbOrderBy.getName();
                String strOrderBy = DbOrderBy.getValue();
                ST = strOrderBy == null || strOrderBy == "" || strOrderBy.equalsIgnoreCase("ASC") ? 0 : 1;
            }
            if (geoFilter != null) {
                LiBasicExpression expr = geoFilter.getGeoBasicFilter();
                // A geo filter is used alone when there is no other filter, and is otherwise ANDed
                // with the existing filter.
                if (filter == null) filter = expr;
                else filter = new LiFilters(expr, LiFilters.Condition.AND, filter);
            }

            LiJSONObject mongoQuery = new LiJSONObject();

            // Without a filter, the query holds only the sort and paging keys.
            if (filter != null) mongoQuery = filter.toMongoJsonObj(request.kClassName, FK_JsonObject);

            mongoQuery.put("SF", SF);
            mongoQuery.put("ST", ST);


            // Page number and records per page are sent for pager queries and for the deleted-list
            // get.
            if (request.queryKind == QueryKind.PAGER || request.Action == RequestAction.GET_DELETED_LIST) {
                mongoQuery.put("PG", request.query.getPage());
                mongoQuery.put("RC", request.query.getRecsPerPage());
            }

            jObject.put(LiObjRequest.DbGetParameters, mongoQuery);
        }

        if (request.Action != RequestAction.GET_PROFILE_SETTING && request.Action != RequestAction.GET_PROFILE_DATA) {
            jObject.put(LiObjRequest.DbFKList, FK_JsonObject);
            // A null queryKind is sent as FULL's ordinal.
            jObject.put(LiObjRequest.DbGetKind, request.queryKind == null ? QueryKind.FULL.ordinal() : request.queryKind.ordinal());
        }

        if (request.shouldUpdateDbGetDate()) {
            // This runs last because, for non-special gets, the gets-table lookup is keyed on the
            // JSON built so far. Adding keys after it would break the match.
            jObject = addDateToRequest(request, jObject, specialGet);
        }

        // The same JSON is stored as the request's parameters, as its SQL lookup string and as its
        // post string.
        request.parametersArrayList = jObject;
        request.getParamsArraySQL = jObject.toString();
        request.setStringParametersArray(jObject.toString());
        list.add(new BasicNameValuePair(LiObjRequest.getPostParametersArrayTag(), jObject.toString()));

        return list;
    }

    /**
     * Looks up the gets table by class name for special gets, and by the parameters JSON
     * otherwise. When the first row has both columns, it sets request.getRequestID and adds
     * DbGetLastUpdate {dateTag: lastUpdate}. For a deleted-list get with no row, it falls back to
     * the register date from shared preferences.
     */
    private static LiJSONObject addDateToRequest(LiObjRequestInner request, LiJSONObject jObject, boolean specialGet) throws LiJSONException {
        Cursor cursor;

        if (specialGet)
            cursor = LiObjRequest.getDatasource().getTableGetsByClassName(request.kClassName);
        else
            cursor = LiObjRequest.getDatasource().getTableGetsByParametersArray(jObject.toString(), request.kClassName, request.Action);

        cursor.moveToFirst();
        LiJSONObject LU_JsonObject = new LiJSONObject();
        if (cursor.getCount() > 0) {

            LiLogger.logDebug(TAG + " BuildGetRequest", "Retreiving the date prior execution");

            // The last-update column name is the gets-table prefix joined to COL_LAST_UPDATE.
            int LUIndex = cursor.getColumnIndex(ZenlaNoDBBuilder.TABLE_GETS + ZenlaNoDBBuilder.COL_LAST_UPDATE);
            int IDIndex = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_GETS_ID);

            if (LUIndex > -1 && IDIndex > -1) {
                request.getRequestID = cursor.getInt(IDIndex);

                long date = cursor.getLong(LUIndex);
                LU_JsonObject.put(LiObjRequest.getDatetag(), date);
            }
        }

        cursor.close();
        cursor = null;

        if (LU_JsonObject.length() != 0) {
            jObject.put(LiObjRequest.DbGetLastUpdate, LU_JsonObject);
            LiLogger.logDebug(TAG + " BuildGetRequest", "DbGetLastUpdate " + LU_JsonObject.toString());
        } else if (request.Action == RequestAction.GET_DELETED_LIST) {
            long timestamp = getSharedPrefrences().getLongValueFromSharedPref(getSpRegisterDate());
            if (timestamp == 0) {
                // With no stored register date, the start goes back 30 days: 30 × 24 × 3600 × 1000
                // = 2592000000 ms.
                timestamp = new Date().getTime() - 2592000000L;
            }
            LU_JsonObject.put(LiObjRequest.getDatetag(), timestamp);
            jObject.put(LiObjRequest.DbGetLastUpdate, LU_JsonObject);
        }
        return jObject;
    }

    /**
     * Works like addDateToRequest, but the lookup is keyed on request.parametersArrayList and
     * there is no deleted-list fallback. When nothing is found, jObject is returned unchanged.
     */
    static LiJSONObject addLastGetDateRequestTime(LiJSONObject jObject, LiObjRequestInner request) throws LiJSONException {
        Cursor cursor;

        // INIT_RENBEDOR is looked up with an empty parameter object under the fixed name
        // "INIT_RENBEDOR".
        if (request.Action != RequestAction.INIT_RENBEDOR)
            cursor = LiObjRequest.getDatasource().getTableGetsByParametersArray(request.parametersArrayList.toString(), request.kClassName, request.Action);
        else
            cursor = LiObjRequest.getDatasource().getTableGetsByParametersArray(new LiJSONObject().toString(), "INIT_RENBEDOR", request.Action);

        cursor.moveToFirst();
        LiJSONObject LU_JsonObject = new LiJSONObject();
        if (cursor.getCount() > 0) {

            LiLogger.logDebug(TAG + " BuildGetRequest", "Retreiving the date prior execution");

            int LUIndex = cursor.getColumnIndex(ZenlaNoDBBuilder.TABLE_GETS + ZenlaNoDBBuilder.COL_LAST_UPDATE);
            int IDIndex = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_GETS_ID);

            if (LUIndex > -1 && IDIndex > -1) {
                request.getRequestID = cursor.getInt(IDIndex);

                long date = cursor.getLong(LUIndex);
                LU_JsonObject.put(LiObjRequest.getDatetag(), date);
            }
        }

        cursor.close();
        cursor = null;

        if (LU_JsonObject.length() != 0) {
            jObject.put(LiObjRequest.DbGetLastUpdate, LU_JsonObject);
            LiLogger.logDebug(TAG + " BuildGetRequest", "DbGetLastUpdate " + LU_JsonObject.toString());
        }

        return jObject;
    }


    /**
     * Builds the post pair for init and store gets. GET_INVENTORY skips the last-update lookup.
     * queryKind must not be null here because its ordinal is read directly. The post string holds
     * the wrapper, while getParamsArraySQL holds only the inner parameters, which is the key
     * addLastGetDateRequestTime looks up.
     */
    static List<NameValuePair> BuildGetInitStoreRequest(LiObjRequestInner request) throws LiJSONException {
        List<NameValuePair> list = new ArrayList<>();

        LiJSONObject jObject = new LiJSONObject();

        if (!(request.Action.compareTo(RequestAction.GET_INVENTORY) == 0)) {
            jObject = addLastGetDateRequestTime(jObject, request);
        }

        jObject.put(LiObjRequest.DbGetKind, request.queryKind.ordinal());

        jObject.put(LiObjRequest.DbGetParameters, request.parametersArrayList);
        request.setStringParametersArray(jObject.toString());
        request.getParamsArraySQL = request.parametersArrayList.toString();

        list.add(new BasicNameValuePair(LiObjRequest.getPostParametersArrayTag(), request.getStringParametersArray()));
        return list;
    }

    /**
     * Remove not allowed properties from user ojbect
     *
     * @param jsonObject - user object
     * @return updated object
     */
    private static LiJSONObject verifyJson(LiJSONObject jsonObject, String className) {
        // Removes keys from the passed object itself and returns that same instance. Objects of
        // other classes come back untouched.
        if ("User".equals(className)) {
            if (jsonObject.has(UserData.LiFieldUser.UserName)) {
                jsonObject.remove(UserData.LiFieldUser.UserName);
            }
            if (jsonObject.has(UserData.LiFieldUser.UserMainCurrencyBalance)) {
                Log.d(TAG, "Removed balance from request");
                jsonObject.remove(UserData.LiFieldUser.UserMainCurrencyBalance);
            }
            if (jsonObject.has(UserData.LiFieldUser.UserSecondaryCurrencyBalance)) {
                Log.d(TAG, "Removed balance from request");
                jsonObject.remove(UserData.LiFieldUser.UserSecondaryCurrencyBalance);
            }
            if (jsonObject.has(UserData.LiFieldUser.UserIsRegistered)) {
                jsonObject.remove(UserData.LiFieldUser.UserIsRegistered);
            }
            if (jsonObject.has(UserData.LiFieldUser.UserLastLogin)) {
                jsonObject.remove(UserData.LiFieldUser.UserLastLogin);
            }
            if (jsonObject.has(UserData.LiFieldUser.UserRegisterDate)) {
                jsonObject.remove(UserData.LiFieldUser.UserRegisterDate);
            }
        }
        return jsonObject;
    }

}
