package renbedor.ZenlaNo.sqlDB.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiCryptography;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiGeoFilter;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiOrderBy;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.ZenlaNo.promotion.sessions.ProfileData;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Data.LiIapDoActions;

import com.renbedor.Promotion.PromotionData;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * SQL DBmanager, is a class that manages the local SQLLite database
 *
 */
public final class ZenlaNoDBmanager extends ZenlaNoManager {

    public static final int COLUMN_NOT_EXIST = -1;

    /**
     * The ACTION_ values are stored as the action's kind. getUnSentAction writes 1, 2 and 3
     * literally, so these must not change.
     */
    public static final int ACTION_ADD = 1;

    public static final int ACTION_UPDATE = 2;

    public static final int ACTION_DELETE = 3;

    public static final int ACTION_FILE = 4;

    private static final String TAG = ZenlaNoDBmanager.class.getSimpleName();

    public static final String FieldName = "fieldName";

    public static final String FIlePath = "filePath";

    public static String TEXT = "text";

    public static String INTEGER = "integer";

    public static String REAL = "real";

    public static String DATE = "datetime";

    public static String BOOL = "bool";

    public static String FOREIGN_KEY = "foreignKey";

    public static String PRIMARY_KEY = "primary";

    public static String PRIMARY_KEY_AUTO_INCREMENT = "primary_AutoIncrement";

    public static String LOCATION = "location";

    protected static  LiSQLiteHelper dbHelper;

    private static SQLiteDatabase database;

    private static ZenlaNoDBmanager instance;

    /**
     * Returns true if database is locked
     * @return
     */
    public boolean isLocked(){
        // True when this thread or another thread holds the database lock.
        return ZenlaNoDBmanager.getDatabase().isDbLockedByCurrentThread() || ZenlaNoDBmanager.getDatabase().isDbLockedByOtherThreads();
    }


    /**
     * Get's the single instance of DBManger
     * @param context the context you are working on thread on.
     * @return DBmanager instance
     */
    public static ZenlaNoDBmanager getZenlaNoDBmanager(Context context) {
        if (dbHelper == null ) dbHelper = new LiSQLiteHelper(context);
        if (instance == null) instance = new ZenlaNoDBmanager(context);
        return instance;
    }



    /**
     * Get's the single instance of DBManger
     * @return DBmanager instance
     */
    public static ZenlaNoDBmanager getInstance() {
        if (instance == null) instance = new ZenlaNoDBmanager(getAppContext());
        return instance;
    }

    /**
     * Private constructor to create database.
     * @param context The context object
     */
    private ZenlaNoDBmanager(Context context) {
        dbHelper = new LiSQLiteHelper(context);
    }

    /**
     * Open DB as writable
     * @throws SQLException If could not open DB
     */
    public void openWritable() throws SQLException {
        ZenlaNoDBmanager.setDatabase(dbHelper.getWritableDatabase());
    }

    /**
     * Open DB as readable
     * @throws SQLException If could not open DB
     */
    public void openReadable() throws SQLException {
        ZenlaNoDBmanager.setDatabase(dbHelper.getReadableDatabase());
    }

    /**
     * Get if the database is open/close
     * @return true if open
     */
    public boolean isOpen(){
        return ZenlaNoDBmanager.getDatabase().isOpen();
    }

    /**
     * Updates the row of the given id if it exists, otherwise inserts it.
     * @param tableName
     * @param id
     * @param values
     * @return the number of updated rows, or the inserted row id
     * @throws LiErrorHandler
     */
    private synchronized long updateOnlyIfExist(String tableName, String id, ContentValues values) throws LiErrorHandler {
        long row = -1;
        String[] strArg = new String[] { id };
        Cursor cursor = getDatabase().rawQuery("SELECT * FROM " + ZenlaNoDBBuilder.TABLE + tableName + " WHERE " +  tableName + "ID =? ", strArg);
        values.put(tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE, true);
        values.put(tableName + "ID", id);
        if (cursor.getCount() != 0) {
            row = getDatabase().update(ZenlaNoDBBuilder.TABLE + tableName, values, tableName + "ID =? ", strArg);
        } else {
            row = getDatabase().insert(ZenlaNoDBBuilder.TABLE + tableName, null, values);
        }
        cursor.close();
        return row;
    }

    /**
     * This method updates an object to an sql table that matches the name of the mongodb class.
     * @param tableName Name of the class to add to.
     * @param id mongoDBID of the object got from websevice.
     * @param values Json represnetation of the values to update.
     * @param fieldName Cursor on the column names of the table.
     * @return The number of updated rows, or the inserted row id.
     * @throws LiErrorHandler
     */
    public synchronized long updateIfExist(String tableName, String id, LiJSONObject values, Cursor fieldName) throws LiErrorHandler {
        ContentValues contentValues = convertJsonToContentValues(values, tableName, id, fieldName);

        return updateIfExist(tableName, id, contentValues);
    }

    /**
     * This method updates an object to an sql table that matches the name of the mongodb class.
     * @param tableName Name of the class to add to.
     * @param id mongoDBID of the object got from websevice.
     * @param values Content values
     * @return The number of updated rows, or the inserted row id.
     * @throws LiErrorHandler
     */
    private synchronized long updateIfExist(String tableName, String id, ContentValues values) throws LiErrorHandler {
        long row = -1;
        String[] strArg = new String[] { id };
        values.put(tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE, true);
        values.put(tableName + "ID", id);
        row = getDatabase().update(ZenlaNoDBBuilder.TABLE + tableName, values, tableName + "ID =? ", strArg);

        if (row == 0) {
            row = getDatabase().insert(ZenlaNoDBBuilder.TABLE + tableName, null, values);
        }
        SQLiteDatabase.releaseMemory();
        return row;
    }

    /**
     * This method updates an object to an sql table that matches the name of the mongodb class.
     * @param tableName Name of the class to add to.
     * @param id mongoDBID of the object got from websevice.
     * @param values Json represnetation of the values to update.
     * @return Cursor on the row
     * @throws LiErrorHandler
     */
    public synchronized Cursor updateIfExistAndReturnCursor(String tableName, String id, LiJSONObject values) throws LiErrorHandler {
        ContentValues contentValues = convertJsonToContentValues(values, tableName, id);
        long row = -1;
        String[] strArg = new String[] { id };
        contentValues.put(tableName + "ID", id);
        contentValues.put(tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE, true);
        row = getDatabase().replace(ZenlaNoDBBuilder.TABLE + tableName, null, contentValues);
        if (row == -1) {
            row = getDatabase().insert(ZenlaNoDBBuilder.TABLE + tableName, null, contentValues);
        }
        Cursor cursor = getDatabase().rawQuery("SELECT * FROM " + ZenlaNoDBBuilder.TABLE + tableName + " WHERE " +  tableName + "ID =? ", strArg);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Updates an sql item and adds a corresponding action if needed
     * @param Table the name of the class/table to update
     * @param ID the local/user id of the item
     * @param object the Json representation of the values to update
     * @param isOnline was the user online
     * @param action the requests action
     * @param enableOffline did the user enable offline mode
     * @return the number of updated rows, or the inserted row id
     * @throws LiErrorHandler
     * @throws LiJSONException
     */
    public synchronized long UpdateObjectByID(String Table, String ID, LiJSONObject object, boolean isOnline, LiRequestConst.RequestAction action, boolean enableOffline, String requestID) throws LiErrorHandler, LiJSONException {
        System.out.println(ZenlaNoDBBuilder.TABLE + Table + " item updated with id: " + ID);
        ContentValues contentValues = convertJsonToContentValues(object, Table, ID);
        long count = updateOnlyIfExist(Table, ID, contentValues);


        // Virtual-good data updates are queued under the current user's id and marked regular.
        // User updates are also marked regular. countunSentAction leaves regular actions out when
        // it counts all classes.
        if( action.compareTo(LiRequestConst.RequestAction.UPDATE_VIRTUAL_GOOD_DATA) !=0)
            object.put(ZenlaNoDBBuilder.COL_ID, ID);
        else {
            object.put(ZenlaNoDBBuilder.COL_ID, currentUser.UserID);
            object.put(ZenlaNoDBBuilder.COL_REGULAR_ACTION,1);
        }
        if(Table.compareTo("User") == 0)
            object.put(ZenlaNoDBBuilder.COL_REGULAR_ACTION,1);

        if (enableOffline) updateActionTable(Table, ACTION_UPDATE, isOnline, object, ID, requestID);
        SQLiteDatabase.releaseMemory();
        return count;
    }

    /**
     * Get an row from the act_class table by the row id
     * @param id The ID of the row
     * @return Cursor on the requested row
     */
    public synchronized Cursor getActionById(long id) {
        String[] strArg = new String[] { String.valueOf(id) };
        return getDatabase().rawQuery("SELECT * FROM " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION + " WHERE " + ZenlaNoDBBuilder.COL_ACTION_ID + "=? " , strArg);
    }

    public synchronized NameValuePair addObject(String tableObj, LiJSONObject object, boolean isOnline, boolean enableOffline, String requestId) throws LiErrorHandler, LiJSONException {
        return  addObject (tableObj, object, isOnline, "",  enableOffline, requestId );

    }

    /**
     * Adds an sql item and adds a corresponding action if needed
     * @param tableObj the name of the class/table to add copy
     * @param object the Json representation of the values to insert to table
     * @param isOnline was the user online
     * @param enableOffline did the user enable offline mode
     * @return pair of the item id and the inserted row id
     * @throws LiErrorHandler
     * @throws LiJSONException
     */
    protected synchronized NameValuePair addObject(String tableObj, LiJSONObject object, boolean isOnline, String ID,  boolean enableOffline, String requestId) throws LiErrorHandler, LiJSONException {

        // The values are converted before a temporary id is assigned, so increments are read using
        // the id as passed in.
        ContentValues contentValues = convertJsonToContentValues(object, tableObj, ID);
        if (ID == "")
        {
            // Items created locally get a "temp_" id built from the current time in milliseconds
            // and a random long. updateActionTable relies on this prefix to tell unsent items
            // apart.
            ID = "temp_" + new java.util.Date().getTime() + new Random().nextLong();
        }

        contentValues.put( tableObj + "ID", ID);
        long insertId = getDatabase().insert(ZenlaNoDBBuilder.TABLE + tableObj, null, contentValues);


        // An action is queued only when the row was inserted.
        if (insertId != -1 && enableOffline) updateActionTable(tableObj, ACTION_ADD, isOnline, object, ID, requestId);
        SQLiteDatabase.releaseMemory();
        return new BasicNameValuePair(ID, String.valueOf(insertId));
    }

    /**
     * Delete a table by ID
     * @param tableName The Name of class/table to delete from.
     * @param itemId The item Id to delete
     * @param isOnline Is the user online
     * @param enableOffline Is offline enabled by user
     * @param requestId The requestID of the request
     * @return number of rows affected
     * @throws LiErrorHandler
     * @throws LiJSONException
     */
    public synchronized int deleteObjectByID(String tableName, String itemId, boolean isOnline, boolean enableOffline, String requestId) throws LiErrorHandler, LiJSONException {
        String[] strArgs = new String[] { itemId };
        LiJSONObject jValues = new LiJSONObject();

        ContentValues values = new ContentValues();
        values.put(tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE, false);
        int count = getDatabase().update(ZenlaNoDBBuilder.TABLE + tableName, values, tableName + "ID = ?", strArgs);
        jValues.put(ZenlaNoDBBuilder.COL_ID, itemId);

        if (enableOffline) updateActionTable(tableName, ACTION_DELETE, isOnline, jValues, itemId, requestId);
        return count;
    }

    /**
     * Get the tbl_ForeignKey that matches the class given.
     * @param className Name of the class
     * @return
     */
    public synchronized Cursor getForeignKeyByChild(String className) {
        String sql  = "select * from " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_FOREIGN_KEY + " where " + ZenlaNoDBBuilder.COL_FK_CHLIDCLASS + "=?";
        return  getDatabase().rawQuery(sql, new String[]{className});
    }

    /**
     * Get a row in tbl_getsTable corresponding to the PageRequests that were asked.
     * @param parameterArray parameters of the request
     * @param className  Name of the class
     * @param requestAction action appended to the parameters
     * @return
     */
    public synchronized Cursor getTableGetsByParametersArray(String parameterArray, String className, LiRequestConst.RequestAction requestAction) {
        String sql  = "select * from " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_GETS + " where " + ZenlaNoDBBuilder.COL_GETS_PARAMS_ARRAY +" =? and " +ZenlaNoDBBuilder.COL_GETS_CLASS +" =?";
        return  getDatabase().rawQuery(sql, new String[]{parameterArray + requestAction.toString(), className});
    }

    /**
     * Get a row based on class key
     * @param className
     * @return
     */
    public synchronized Cursor getTableGetsByClassName(String className) {
        String sql  = "select * from " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_GETS + " where " + ZenlaNoDBBuilder.COL_GETS_CLASS + " =?";
        return  getDatabase().rawQuery(sql, new String[]{className});
    }

    /**
     * Updates the date and the request string in the tbl_gets table
     * @param className
     * @param whereEquals
     * @param date
     * @param requestAction
     */
    public synchronized void UpdateGetsTable(String className,String whereEquals,GregorianCalendar date,LiRequestConst.RequestAction requestAction){
        ContentValues values = new ContentValues();
        values.put(ZenlaNoDBBuilder.COL_GETS_CLASS, className);
        values.put(ZenlaNoDBBuilder.TABLE_GETS +ZenlaNoDBBuilder.COL_LAST_UPDATE,date.getTimeInMillis());
        values.put(ZenlaNoDBBuilder.COL_GETS_PARAMS_ARRAY, whereEquals+ requestAction.toString());


        String[] args = new String[]{className, whereEquals + requestAction.toString()};
        Cursor cursor = getDatabase().rawQuery("Select " + ZenlaNoDBBuilder.COL_GETS_ID + " From " +ZenlaNoDBBuilder.TABLE +ZenlaNoDBBuilder.TABLE_GETS + " where "+ZenlaNoDBBuilder.COL_GETS_CLASS + "=?  and " + ZenlaNoDBBuilder.COL_GETS_PARAMS_ARRAY +"=? ", args);
        if(cursor.getCount() == 0){
            getDatabase().insert(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_GETS, null, values);
        }
        else {
            cursor.moveToFirst();
            getDatabase().update(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_GETS, values, ZenlaNoDBBuilder.COL_GETS_ID + " = " + cursor.getInt(0), null);
        }

        cursor.close();
    }

    /**
     * Delete all the rows in tbl_Gets table paired with className
     * @param className
     */
    public synchronized void deleteGetsTable(String className){
        getDatabase().delete(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_GETS, ZenlaNoDBBuilder.COL_GETS_CLASS + "=?",new String[]{className});
    }

    public synchronized void resetDBGetTable(){
        StringBuilder strBuilder= new StringBuilder();
        strBuilder.append("( ").append(ZenlaNoDBBuilder.COL_GETS_CLASS).append(" = \'").
                append("GET_STORE\'")
                .append("OR ").append(ZenlaNoDBBuilder.COL_GETS_CLASS).append(" = \'")
                .append("IAP\'").append("OR ").append(ZenlaNoDBBuilder.COL_GETS_CLASS).append(" = \'")
                .append("INIT_RENBEDOR\'").append(")");

        // Deletes every row of the gets table.
        getDatabase().delete(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_GETS, null,null);
    }
    /**
     * Deletes an action and updates the corresponding item in the class_tbl with the MongoDB'sID
     * @param actionId
     * @param date
     * @param renbedorID
     * @return
     */
    public synchronized LiJSONObject deleteActionAndUpdateItem(long actionId, long date, String renbedorID) {
        return  deleteActionAndUpdateItem(actionId,date,renbedorID,false);
    }
    /**
     * Removes a sent action and writes the server's result back to the item row: the local
     * last-update date and, if given, the server id in place of the local one. With collision set,
     * the returned json describes the removed action (class, local id, params, kind). Otherwise it
     * is empty, and it is also empty when no action has this id.
     */
    public synchronized LiJSONObject deleteActionAndUpdateItem(long actionId, long date, String renbedorID,boolean collision){

        LiJSONObject jObj = new LiJSONObject();
        String[] strArgs = new String[] { String.valueOf(actionId) };
        String sqlget = "SELECT * FROM " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION + " WHERE " + ZenlaNoDBBuilder.COL_ACTION_ID + "=?";
        Cursor cursor = getDatabase().rawQuery(sqlget, strArgs);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            int columnID = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_CLASS_NAME);

            String className = cursor.getString(columnID);
            columnID = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_LOCAL_ID);
            String itemID = cursor.getString(columnID);
            ContentValues values = new ContentValues();
            values.put(className + ZenlaNoDBBuilder.COL_LAST_UPDATE_Local, date);
            if(collision){
                columnID = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_PARAMS_ARRAY);
                String paramsArrary = cursor.getString(columnID);
                columnID = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_KIND);
                String actionKind = cursor.getString(columnID);
                try {
                    jObj.put(ZenlaNoDBBuilder.COL_CLASS_NAME,className);
                    jObj.put(ZenlaNoDBBuilder.COL_LOCAL_ID,itemID);
                    jObj.put(ZenlaNoDBBuilder.COL_PARAMS_ARRAY,paramsArrary);
                    jObj.put(ZenlaNoDBBuilder.COL_KIND,actionKind);
                }
                catch (LiJSONException e) {
                    LiLogger.logDebug(TAG,"Problem Building Json Object");
                }

            }

            cursor.close();
            // The item keeps its current id when no server id is given.
            if (renbedorID != null  && renbedorID != "") {values.put(className + "ID", renbedorID);}
            // The item id was read from the action row above, so the row must be read before it is
            // deleted.
            getDatabase().delete(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION, ZenlaNoDBBuilder.COL_ACTION_ID + "=?", strArgs);
            getDatabase().update(ZenlaNoDBBuilder.TABLE + className, values, className + "ID=?", new String[]{itemID});

            //move pending file actions of the item to its new id
             sqlget = "SELECT * FROM " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION + " WHERE " + ZenlaNoDBBuilder.COL_LOCAL_ID + "=? AND " + ZenlaNoDBBuilder.COL_KIND + "=?";
            // File actions queued under the old local id are looked up before their id is
            // rewritten, so this cursor still holds the old rows.
            Cursor cursorUpdate = getDatabase().rawQuery(sqlget,  new String[]{itemID, String.valueOf(ACTION_FILE)});

            int count = cursorUpdate.getCount();
            // The file actions get the server id as their local id. The signature includes the
            // local id, so they must be signed again or validateCursor would reject them.
            if (count > 0 && itemID != null && renbedorID != null) {
                values = new ContentValues();
                values.put(ZenlaNoDBBuilder.COL_LOCAL_ID, renbedorID);
                getDatabase().update(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION, values, ZenlaNoDBBuilder.COL_LOCAL_ID + "=? AND " + ZenlaNoDBBuilder.COL_KIND + "=?", new String[]{itemID, String.valueOf(ACTION_FILE)});

                //signing actions with the new ID
                resignActions (cursorUpdate, renbedorID);
            }
            cursorUpdate.close();
        }
        if (cursor.isClosed() == false)
            cursor.close();
        return jObj;
    }

    /**
     * Resign the actions after an object's ID has been changed
     * @param cursorUpdate
     * @param renbedorID
     */
    private void resignActions(Cursor cursorUpdate, String renbedorID) {

        cursorUpdate.moveToFirst();
        while (cursorUpdate.isAfterLast() == false) {
            int index = cursorUpdate.getColumnIndex(ZenlaNoDBBuilder.COL_CLASS_NAME);
            String className = cursorUpdate.getString(index);
            index = cursorUpdate.getColumnIndex(ZenlaNoDBBuilder.COL_ACTION_ID);
            int actionID = cursorUpdate.getInt(index);
            index = cursorUpdate.getColumnIndex(ZenlaNoDBBuilder.COL_PARAMS_ARRAY);
            String strJson = cursorUpdate.getString(index);
            ContentValues values = new ContentValues();

            Long date = new java.util.Date().getTime();
            values.put(ZenlaNoDBBuilder.COL_LOCAL_DATE, date);
            // Signs the same fields in the same order as validateCursor, with the new id as local
            // id, so the row passes verification after the id change.
            values = getActionFileSignature(values, className + ACTION_FILE + strJson + renbedorID + date);

            getDatabase().update(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION, values, ZenlaNoDBBuilder.COL_ACTION_ID + " =?", new String[]{String.valueOf(actionID)});
            cursorUpdate.moveToNext();
        }

    }

    /**
     * Insert/updates the actions tbl according to given info.
     * On update, the other pending non-file actions of the same item are merged into this one and removed.
     * @param tableName
     * @param action
     * @param isOnline
     * @param json Json of the updated/inserted value
     * @param itemID local Item id
     * @param requestId ID of the request thar created the action
     * @return
     * @throws LiErrorHandler
     * @throws LiJSONException
     */
    public synchronized long updateActionTable(String tableName, int action, boolean isOnline, LiJSONObject json, String itemID, String requestId) throws LiErrorHandler, LiJSONException {
        // Records one pending change of an item in the action table so it can be sent later. A
        // delete removes every pending action of the item first. An update folds the item's older
        // pending non-file actions into this one and removes them, so at most one CRUD action per
        // item stays queued. The new row is signed the same way validateCursor checks it.
        String[] strArgs = new String[] { tableName, itemID };
        // Pending actions of the deleted item are dropped whatever their kind, including file
        // actions.
        if (action == ACTION_DELETE) {
            getDatabase().delete(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION, ZenlaNoDBBuilder.COL_CLASS_NAME + "=? AND " + ZenlaNoDBBuilder.COL_LOCAL_ID + "=?", strArgs);
            // An item whose id still starts with "temp_" only exists locally, so once its pending
            // actions are gone there is nothing to tell the server and no delete action is queued.
            if (itemID.startsWith("temp_")) return 0;
        } else if (action == ACTION_UPDATE) {

            // An item with a "temp_" id was never acknowledged by the server, so the update is
            // queued as an add without the local id field.
            if (itemID.startsWith("temp_")) {
                json.remove(ZenlaNoDBBuilder.COL_ID);
                action = ACTION_ADD;
            }

            // File actions (kind ACTION_FILE) are kept as separate rows and are never merged into
            // the update.
            strArgs = new String[] { tableName, itemID, String.valueOf(ACTION_FILE) };
            Cursor cursor = getDatabase().rawQuery("SELECT * FROM " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION + " WHERE " + ZenlaNoDBBuilder.COL_CLASS_NAME + "=? AND " + ZenlaNoDBBuilder.COL_LOCAL_ID + "=? "
                    + "AND not(" + ZenlaNoDBBuilder.COL_KIND + " = ? )", strArgs);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                int index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_ACTION_ID);
                int id = cursor.getInt(index);
                // Only rows whose signature still matches are merged. A row that fails the check
                // is still deleted further down, so its values are lost.
                if (validateCursor(cursor)) {
                    index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_PARAMS_ARRAY);
                    String paramsArray = cursor.getString(index);
                    LiJSONObject jObj = new LiJSONObject(paramsArray);
                    String[] array = LiJSONObject.getNames(jObj);
                    int len = array.length;
                    // Keys already in the new json win. Older values only fill keys the new change
                    // does not set. For example, old {"a":1,"b":2} merged into new {"a":5} gives
                    // {"a":5,"b":2}.
                    for (int i = 0; i < len; i++) {
                        String fieldName = array[i];
                        if(!json.has(fieldName)){
                            json.put(fieldName, jObj.get(fieldName));
                        }
                    }

                    // Increments from the older action are added to the new ones rather than
                    // replaced. For example, old $inc {"coins":2} and new $inc {"coins":3} give
                    // {"coins":5}.
                    if (json.has("$inc") && jObj.has("$inc")){
                        LiJSONObject newIncValues = json.getJSONObject("$inc");

                        LiJSONObject OldIncrement = jObj.getJSONObject("$inc");
                        if(OldIncrement.length() > 0){
                            array = LiJSONObject.getNames(OldIncrement);
                            len = array.length;

                            for (int i = 0; i < len; i++) {
                                String fieldName = array[i];
                                if(!newIncValues.has(fieldName))
                                    newIncValues.put(fieldName, OldIncrement.get(fieldName));

                                else{
                                    Object oldValue = OldIncrement.get(fieldName);
                                    // The new value is removed before the sum is put back. If the
                                    // two values are not both Float, both Double or both Integer,
                                    // the field is left out of the merged $inc.
                                    Object newValue = newIncValues.remove(fieldName);
                                    if(oldValue instanceof Float && newValue instanceof Float){
                                        newIncValues.put(fieldName,((Float) oldValue) + ((Float) newValue));
                                    }
                                    else if(oldValue instanceof Double && newValue instanceof Double){
                                        newIncValues.put(fieldName,((Double) oldValue) + ((Double) newValue));
                                    }
                                    else if(oldValue instanceof Integer && newValue instanceof Integer){
                                        newIncValues.put(fieldName,((Integer) oldValue) + ((Integer) newValue));
                                    }
                                }
                            }
                        }

                        json.remove("$inc");
                        json.put("$inc",newIncValues);
                    }



                }

                else {
                    LiLogger.logDebug(TAG, "***********************  Action failed verification");
                }

                // Every scanned action row is deleted, whether it was merged or failed
                // verification, because its content now lives in the row inserted below.
                getDatabase().delete(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION, ZenlaNoDBBuilder.COL_ACTION_ID + "=?", new String[]{String.valueOf(id)});
                cursor.moveToNext();
            }
            cursor.close();
            cursor = null;
        }
        String strJson = json.toString();
        Long date = new java.util.Date().getTime();
        // If hashing throws, the action is still inserted with these values left empty.
        String MD5 = "", hash = "";
        try {
            // The signature is MD5 of class name + kind + json + local id + date, then SHA-1 of
            // that MD5. validateCursor rebuilds the same string from the stored columns, so the
            // fields and their order must stay the same in both places.
            MD5 = LiCryptography.MD5(tableName + action + strJson + itemID + date);
            hash = LiCryptography.HashSHA1(MD5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ContentValues ActionValues = new ContentValues();
        ActionValues.put(ZenlaNoDBBuilder.COL_CLASS_NAME, tableName);
        ActionValues.put(ZenlaNoDBBuilder.COL_KIND, action);
        ActionValues.put(ZenlaNoDBBuilder.COL_PARAMS_ARRAY, strJson);
        ActionValues.put(ZenlaNoDBBuilder.COL_LOCAL_ID, itemID);
        ActionValues.put(ZenlaNoDBBuilder.COL_LOCAL_DATE, date);
        // The online flag is stored as the text "1" or "0".
        ActionValues.put(ZenlaNoDBBuilder.COL_IS_ONLINE, isOnline ? "1" : "0");
        ActionValues.put(ZenlaNoDBBuilder.COL_MD5, MD5);
        ActionValues.put(ZenlaNoDBBuilder.COL_HASH, hash);
        ActionValues.put(ZenlaNoDBBuilder.COL_REQUEST_ID, requestId);
        return getDatabase().insert(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION, null, ActionValues);
    }

    /**
     * Validate that the current action was not changed since it was written
     * @param cursor
     * @return
     */
    public synchronized boolean validateCursor(Cursor cursor) {
        // Recomputes the action's signature from its stored columns and compares it with the
        // stored MD5 and hash. Returns false on any mismatch or hashing error.
        int index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_ACTION_ID);
        cursor.getInt(index);
        index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_PARAMS_ARRAY);
        String strJson = cursor.getString(index);
        index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_CLASS_NAME);
        String className = cursor.getString(index);
        index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_LOCAL_DATE);
        Long date = cursor.getLong(index);
        index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_LOCAL_ID);
        String localID = cursor.getString(index);
        index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_KIND);
        int action = cursor.getInt(index);

        index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_MD5);
        String oldMD5 = cursor.getString(index);
        index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_HASH);
        String oldHash = cursor.getString(index);

        String MD5 = "", hash = "";
        try {
            // The concatenation must match how the row was signed: updateActionTable,
            // addFileToAction and resignActions all use class name + kind + params json + local id
            // + date. The kind is read as an int and the date as a Long so their text forms match
            // the values used when signing.
            MD5 = LiCryptography.MD5(className + action + strJson + localID + date);
            hash = LiCryptography.HashSHA1(MD5);
            // Both the MD5 and the SHA-1 must match. A change to any signed column makes this
            // fail.
            if (MD5.compareTo(oldMD5) == 0 && hash.compareTo(oldHash) == 0) {
                LiLogger.logDebug(TAG, "Action Succeeded Verification");
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (LiErrorHandler e) {
            e.printStackTrace();
        }
        LiLogger.logWarning(TAG, "Action Failed Verification and will be deleted");
        LiLogger.logWarning(TAG, className + action + strJson + localID + date);
        return false;
    }

    /**
     * Move all the CRUD action that user initiated from now on, and prepares a cursor on these rows
     * @param reqID - to be matched to all non sent actions
     * @param isSpecialClass - true to only take the actions of className
     * @param className
     * @return
     */
    public synchronized Cursor getUnSentAction(String reqID, boolean isSpecialClass, String className) {
        String[] args = new String[]{"0", "0", ""};
        String whereUser = "";
        // The class name is escaped because it is inlined into the SQL rather than bound as an
        // argument.
        if (isSpecialClass) whereUser = " And " + ZenlaNoDBBuilder.COL_CLASS_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(className));
        ContentValues values = new ContentValues();
        values.put(ZenlaNoDBBuilder.COL_REQUEST_ID, reqID);
        // The kinds 1, 2 and 3 are written literally and must stay equal to ACTION_ADD,
        // ACTION_UPDATE and ACTION_DELETE.
        getDatabase().update(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION, values, ZenlaNoDBBuilder.COL_LAST_UPDATE + "= ?  AND (" + ZenlaNoDBBuilder.COL_REQUEST_ID + "= ? OR " + ZenlaNoDBBuilder.COL_REQUEST_ID + "= ? ) AND (" +
                ZenlaNoDBBuilder.COL_KIND + " IN (1,2,3) ) " + whereUser, args);
        // This select does not filter by kind, so any row already stamped with reqID is returned
        // as well.
        String sql = "SELECT * FROM " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION + " where " + ZenlaNoDBBuilder.COL_LAST_UPDATE + "= ?  AND " + ZenlaNoDBBuilder.COL_REQUEST_ID + "= ? " + whereUser;
        args = new String[]{"0", reqID};

        return getDatabase().rawQuery(sql, args);
    }

    /**
     * Add files to action according to given values.
     *
     * @param className
     * @param localId
     * @param fieldName
     * @param filePath
     * @return
     */
    public synchronized long addFileToAction(String className, String localId, String fieldName, String filePath) {
        ContentValues values = new ContentValues();
        LiJSONObject json = new LiJSONObject();
        try {
            json.put(FieldName, fieldName);
            json.put(FIlePath, filePath);
        } catch (LiJSONException e) {
            LiLogger.log(TAG + " addFileToAction", "Failed creating params array");
            return -1;
        }

        Long date = new java.util.Date().getTime();
        String strJson = json.toString();
        values.put(ZenlaNoDBBuilder.COL_CLASS_NAME, className);
        values.put(ZenlaNoDBBuilder.COL_KIND, ACTION_FILE);
        values.put(ZenlaNoDBBuilder.COL_LOCAL_ID, localId);
        values.put(ZenlaNoDBBuilder.COL_PARAMS_ARRAY, strJson);
        values.put(ZenlaNoDBBuilder.COL_LOCAL_DATE, date);
        // Signed with kind ACTION_FILE in the same field order that validateCursor uses.
        values = getActionFileSignature(values, className + ACTION_FILE + strJson + localId + date);
        values.put(ZenlaNoDBBuilder.COL_IS_ONLINE, isOnline ? "1" : "0");
        return getDatabase().insert(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION, null, values);
    }

    /**
     * Sign the action with its MD5 and SHA1 hashes
     *
     * @param values
     * @param toSign
     */
    private ContentValues getActionFileSignature(ContentValues values, String toSign) {
        String MD5 = "", hash = "";
        try {
            MD5 = LiCryptography.MD5(toSign);
            hash = LiCryptography.HashSHA1(MD5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (LiErrorHandler e) {
            e.printStackTrace();
        }
        values.put(ZenlaNoDBBuilder.COL_MD5, MD5);
        values.put(ZenlaNoDBBuilder.COL_HASH, hash);
        return values;
    }
    /**
     * Move all the file actions that user initiated from now on, and prepares a cursor on these rows
     * @param reqID - to be matched to all non sent actions
     * @return
     */
    public synchronized Cursor getUnSentFileAction(String reqID) {
        String[] args = new String[]{"0", "0", "", String.valueOf(ACTION_FILE)};
        ContentValues values = new ContentValues();
        values.put(ZenlaNoDBBuilder.COL_REQUEST_ID, reqID);
        getDatabase().update(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION, values, ZenlaNoDBBuilder.COL_LAST_UPDATE + "= ?  AND (" +
                ZenlaNoDBBuilder.COL_REQUEST_ID + "= ? OR " + ZenlaNoDBBuilder.COL_REQUEST_ID + "= ? ) AND (" +
                ZenlaNoDBBuilder.COL_KIND + "=?)", args);
        String sql = "SELECT * FROM " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION + " where " + ZenlaNoDBBuilder.COL_LAST_UPDATE + "= ?  AND " + ZenlaNoDBBuilder.COL_REQUEST_ID + "= ? ";
        args = new String[]{"0", reqID};

        return getDatabase().rawQuery(sql, args);
    }

    /**
     * Fetch the count of the unsent actions.
     * If isSpecialClass is false, counts all non-regular, non-file actions;
     * otherwise counts the actions of the given class.
     * @param isSpecialClass
     * @param className
     * @return
     */
    public int countunSentAction(boolean isSpecialClass, String className) {
        String sqlUserStatment = "SELECT COUNT(" + ZenlaNoDBBuilder.COL_ACTION_ID + ") AS count"
                + " FROM " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION
                + " WHERE " + ZenlaNoDBBuilder.COL_CLASS_NAME+"=?"
                + " and UT= '0' "
                + " AND (DbActionRequestID= '0' OR DbActionRequestID= '') ";

        String statment = "SELECT COUNT(" + ZenlaNoDBBuilder.COL_ACTION_ID + ") AS count"
                + " FROM " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION
                + " WHERE NOT( " + ZenlaNoDBBuilder.COL_REGULAR_ACTION+"=\'1\') And Not ("+ZenlaNoDBBuilder.COL_KIND+"="+ACTION_FILE+")"
                + " and UT= '0' "
                + " AND (DbActionRequestID= '0' OR DbActionRequestID= '')";

        Cursor cursor;

        if (isSpecialClass) {

            cursor = getDatabase().rawQuery(sqlUserStatment, new String[]{String.valueOf(className)});
        } else cursor = getDatabase().rawQuery(statment, null);
        cursor.moveToFirst();

        int size = cursor.getInt(0);
        cursor.close();
        return size;
    }

    /**
     * Move CRUD actions that were placed with the old request ID to a value of 0 to be handled later.
     * @param oldReqID
     * @param className
     * @return
     */
    public synchronized int resetRequestID (String oldReqID, String className) {
        String[] args = new String[]{oldReqID};
        ContentValues values = new ContentValues();
        values.put(ZenlaNoDBBuilder.COL_REQUEST_ID, "0");

        // This updates the table named by className, not the action table.
        return getDatabase().update(ZenlaNoDBBuilder.TABLE  + className, values, ZenlaNoDBBuilder.COL_REQUEST_ID + "= ? ", args);

    }
    /**
     * Gets the parent class of a foreign key field.
     *
     * @param name        - of the parent field -required
     * @param childName - of the child class -required
     * @return parent class name, or an empty string if not found
     */
    public String getForiegnKeyClassByFieldName(String name, String childName) {
        String str = "";
        Cursor cursor = getDatabase().rawQuery("Select " + ZenlaNoDBBuilder.COL_FK_PARENT_CLASS + " From " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_FOREIGN_KEY + " where " + ZenlaNoDBBuilder.COL_FK_PARENT_FIELD + "=? and " + ZenlaNoDBBuilder.COL_FK_CHLIDCLASS + "=?", new String[]{name, childName});
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            str = cursor.getString(0);
        }
        cursor.close();
        cursor = null;
        return str;
    }

    /**
     * Params array is the constructing sting:i.e(Age>0 and ID>0)
     * @param tableName
     * @param params
     * @param order
     * @param locationFilter
     * @param isCountOnly
     * @return
     */
    public Cursor getArrayByClassAndParamsArray(String tableName, String params, LiOrderBy order, LiGeoFilter locationFilter, boolean isCountOnly ) {
            return getArrayByClassAndParamsArray( tableName,  params,  order, locationFilter, false, 0,
                    0, isCountOnly, "");

    }
    /**
     * This method creates the select query for LiObjRequest by taking the parameters passed into it and produces a working query.
     *
     * @param tableName
     * @param params       params array joined by and logic (ex: age > 0 and age < 20)
     * @param order
     * @param locationFilter
     * @param isPager      - true if the results are paged
     * @param page         -
     * @param RecsPerPage  -
     * @param isCountOnly
     * @param pagerQuery   -
     * @return
     */
    public Cursor getArrayByClassAndParamsArray(String tableName, String params, LiOrderBy order, LiGeoFilter locationFilter, boolean isPager, int page, int RecsPerPage, boolean isCountOnly, String pagerQuery) {
        String FKClasses = "";
        String FKParentField = "";
        String statmentInner = "";
        String foriegnKeys = "";
        String header = "";
        String groupBy = "";
        Cursor cursor = getForeignKeyByChild(tableName);
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            int index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_FK_PARENT_CLASS);
            FKClasses = cursor.getString(index);
            index = cursor.getColumnIndex(ZenlaNoDBBuilder.COL_FK_PARENT_FIELD);
            FKParentField = cursor.getString(index);
            // Each join aliases the parent table as TABLE + parent class + field, so two fields
            // that point to the same parent get distinct aliases.
            if (FKClasses != "" && FKClasses != "0" && FKParentField != "" && FKParentField != "0") {
                statmentInner = statmentInner + " LEFT JOIN " + ZenlaNoDBBuilder.TABLE
                        + FKClasses + " AS " + ZenlaNoDBBuilder.TABLE + FKClasses + FKParentField + " ON " + FKParentField + " = " + ZenlaNoDBBuilder.TABLE + FKClasses + FKParentField + "." + FKClasses + "ID ";
                foriegnKeys = foriegnKeys + getForeginKeyFieldNames(FKClasses, FKParentField);
            }

            cursor.moveToNext();
        }

        cursor.close();
        cursor = null;

        String orderBy = "";
        StringBuilder orderByBuilder = new StringBuilder(" Order By ");
        // Ordering pairs are name and direction, and "UT" is mapped to the class's LastUpdate
        // column. For example, [(Name, ASC), (UT, DESC)] on class Item gives " Order By Name ASC,
        // ItemLastUpdate DESC". The substring cuts off the trailing ", ".
        if (order != null && order.list != null && order.list.size() > 0) {

            for (NameValuePair nvps : order.list) {
                String orderItem = nvps.getName();
                if (orderItem == "UT")
                    orderItem = tableName + "LastUpdate";
                orderByBuilder.append(orderItem + " " + nvps.getValue() + ", ");
            }

            orderBy = orderByBuilder.substring(0, orderByBuilder.length() - 2);
        } else orderBy = " Order By " + tableName + "ID ASC ";

        String whereQuery = "";
        // Without params, only the active-row condition filters the results.
        if (params != null && params != "") {
            whereQuery = "AND (" + params.toString() + ")";
        }

        // with a geo filter, results are limited by distance and the current user is excluded
        if (locationFilter != null) {
            // With a geo filter, rows are grouped by id and kept by the HAVING limit on
            // DistanceFromCurrent, computed from the radius in km. The current user's own row is
            // excluded.
            groupBy = " Group By " + tableName + "ID" +
                    " Having " + "DistanceFromCurrent" + " >="
                    + LiUtility.convertKmToPartialDistance(locationFilter.Radius);
            whereQuery = new String(whereQuery + " AND (not " + tableName + "ID" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(ZenlaNoManager.currentUser.UserID)) + ") ");
        }

        String str_locationFilter = locationFilter != null ? locationFilter.toString() : "";
        String sqlStatement = "SELECT " + ZenlaNoDBBuilder.TABLE + tableName + ".* " +  foriegnKeys +" " +str_locationFilter + " FROM " + ZenlaNoDBBuilder.TABLE + tableName
                + statmentInner
                + " Where " + ZenlaNoDBBuilder.TABLE + tableName + "." + tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE + "= 1 " + whereQuery  + groupBy + orderBy;

        // The count query has no joins, grouping or ordering, but keeps the same where conditions.
        if (isCountOnly)
            sqlStatement = "select Count(" + tableName + "ID) from " + ZenlaNoDBBuilder.TABLE + tableName + " Where " + ZenlaNoDBBuilder.TABLE + tableName + "." + tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE + "= 1 " + whereQuery  ;

        // Online paging appends the caller's pagerQuery. Offline paging uses LIMIT with a 1-based
        // page, so page 3 with 20 per page gives "Limit 40, 20".
        if (isPager && isOnline)
            sqlStatement = "SELECT " + ZenlaNoDBBuilder.TABLE + tableName + ".* "+ foriegnKeys+" "+str_locationFilter+" FROM " + ZenlaNoDBBuilder.TABLE + tableName
                    + statmentInner
                    + " Where " + ZenlaNoDBBuilder.TABLE + tableName + "." + tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE + "= 1 " + whereQuery + " " + pagerQuery + " " + groupBy + orderBy;
        else if (isPager)
            sqlStatement += " Limit " + String.valueOf((page - 1) * RecsPerPage) + ", " + String.valueOf(RecsPerPage);

        cursor =  getDatabase().rawQuery(sqlStatement, new String[0]);
        return cursor;
    }

    /**
     * Converts a ContentValues to LiJSONObject format
     * @param values values in ContentValues format
     * @return
     * @throws LiJSONException
     */
    public static synchronized LiJSONObject convertContentValueToJson(ContentValues values) throws LiJSONException {

        LiJSONObject json = new LiJSONObject();


        for (Map.Entry<String, Object> entry : values.valueSet()) {
            json.put(entry.getKey(), entry.getValue());
        }

        return json;

    }

    /**
     * Converts from LiJSONObject to ContentValues
     * @param values The JSON object to convert to ContentValues
     * @param className  Name of the collection/table to match to the column names
     * @param id The id of the item, used to read its current values for increments.
     * @return
     * @throws LiErrorHandler
     */
    public static synchronized ContentValues convertJsonToContentValues(LiJSONObject values, String className, String id) throws LiErrorHandler {
        return convertJsonToContentValues(values, className, id, null);
    }
    /**
     * Converts from LiJSONObject to ContentValues, keeping only the values whose key is a column of the table.
     *
     * @param values
     * @param className
     * @param fieldsName a cursor in which column number 1 is the column name; if null, the table info of
     *                   the class table is used
     * @return
     * @throws LiErrorHandler
     */
    public static synchronized ContentValues convertJsonToContentValues(LiJSONObject values, String className, String id, Cursor fieldsName) throws LiErrorHandler {
        boolean closeCursor = false;

        ContentValues contentValues = new ContentValues();
        if (values.has(ZenlaNoDBBuilder.COL_LAST_UPDATE)) {
            try {
                // The server last-update value is an object holding a date under the date tag.
                // Only that long is stored, in the class-prefixed local last-update column.
                LiJSONObject obj = (LiJSONObject) values.remove(ZenlaNoDBBuilder.COL_LAST_UPDATE);
                contentValues.put(className + ZenlaNoDBBuilder.COL_LAST_UPDATE_Local, obj.getLong(LiObjRequest.getDatetag()));
            } catch (LiJSONException e) {
                e.printStackTrace();
            }
        }

        if (values.has(ZenlaNoDBBuilder.COL_POS)) {
            contentValues.put(className + ZenlaNoDBBuilder.COL_POS, String.valueOf(values.remove(ZenlaNoDBBuilder.COL_POS)));
        }
        if (values.has(ZenlaNoDBBuilder.COL_IS_ACTIVE)) {
            // The position and active flags are stored under class-prefixed column names, so they
            // are moved there and removed from the json.
            contentValues.put(className + ZenlaNoDBBuilder.COL_IS_ACTIVE, String.valueOf(values.remove(ZenlaNoDBBuilder.COL_IS_ACTIVE)));
        }
        if (values.has(ZenlaNoDBBuilder._t)) {
            values.remove(ZenlaNoDBBuilder._t);
        }

        if (values.has(ZenlaNoDBBuilder.CT)) {
            values.remove(ZenlaNoDBBuilder.CT);
        }

        if (fieldsName == null) {
            closeCursor = true;
            fieldsName = getDatabase().rawQuery("PRAGMA table_info(" + ZenlaNoDBBuilder.TABLE + className + ")", null);
        }

        if (fieldsName.moveToFirst()) {
            do {
                String columnName = fieldsName.getString(1);
                if (values.has(columnName)) {
                    try {
                        Object obj = values.get(columnName);
                        // Nested objects are flattened. A date object becomes its long value, an
                        // {"$oid": ...} object becomes the id string, and anything else is stored
                        // as json text.
                        if (obj instanceof LiJSONObject) {
                            LiJSONObject jObj = values.getJSONObject(columnName);
                            if (jObj.has(LiObjRequest.getDatetag())) {
                                contentValues.put(columnName, jObj.getLong(LiObjRequest.getDatetag()));
                            } else if (jObj.has("$oid")) {
                                contentValues.put(columnName, jObj.getString("$oid"));
                            } else {
                                contentValues.put(columnName, obj.toString());
                            }
                        } else if (obj instanceof LiJSONArray) { //GeoPoint
                            // A json array is read as a geo point [longitude, latitude]. Besides
                            // both coordinates, the cosine and sine of each, in radians, are
                            // stored in suffixed columns. For example, [0, 60] stores longitude
                            // COS 1 and SIN 0, and latitude COS 0.5 and SIN about 0.866.
                            double longtitude = ((LiJSONArray) obj).getDouble(0);
                            double latitude = ((LiJSONArray) obj).getDouble(1);
                            double coslat = Math.cos(LiUtility.deg2rad(latitude));
                            double sinlat = Math.sin(LiUtility.deg2rad(latitude));
                            double coslng = Math.cos(LiUtility.deg2rad(longtitude));
                            double sinlng = Math.sin(LiUtility.deg2rad(longtitude));
                            contentValues.put(columnName + ZenlaNoDBBuilder.COL_Longitude, longtitude);
                            contentValues.put(columnName + ZenlaNoDBBuilder.COL_Latitude, latitude);
                            contentValues.put(columnName + ZenlaNoDBBuilder.COL_Longitude + "COS", coslng);
                            contentValues.put(columnName + ZenlaNoDBBuilder.COL_Latitude + "COS", coslat);
                            contentValues.put(columnName + ZenlaNoDBBuilder.COL_Longitude + "SIN", sinlng);
                            contentValues.put(columnName + ZenlaNoDBBuilder.COL_Latitude + "SIN", sinlat);

                            contentValues.put(columnName, ((LiJSONArray) obj).toString());

                        } else if (obj instanceof String) {
                            if (columnName == columnName + "ID" && values.getString(className + "ID") == "0") {
                            } else contentValues.put(columnName, (String) obj);
                        } else if (obj instanceof Boolean)
                            contentValues.put(columnName, (Boolean) obj);
                        else contentValues.put(columnName, values.getObject(columnName));

                    } catch (LiJSONException e) {
                    }
                }
            } while (fieldsName.moveToNext());

            // Increments are resolved only when the table has columns. Each $inc key must be a
            // column name, because the keys are put directly into the select.
            if (values.has("$inc")) {
                try {

                    LiJSONObject increments = values.getJSONObject("$inc");
                    int size = increments.length();

                    String[] args = new String[size];
                    increments.names().getList().toArray(args);


                    String str ="";
                    for (int i = 0; i < size; i++) {
                        str = str + " "+ args[i] + ", ";
                    }
                    // read the current values to add the increments to
                    Cursor value = getDatabase().rawQuery(" Select " + str.substring(0,str.length() - 2) + " From " + ZenlaNoDBBuilder.TABLE + className + " Where " + className + "ID=?", new String[]{String.valueOf(id)});
                    // The current values are read from the row with the given id, and the
                    // increment is added to each one. For example, a stored 10 with
                    // {"$inc":{"coins":3}} gives coins = 13. Column i of this cursor lines up with
                    // args[i].
                    value.moveToFirst();
                    for (int i = 0; i < size ; i++) {
                        Object inc = increments.get(args[i]);
                        // An Integer increment is added as an int. A Float or Double increment is
                        // added as a double to the stored value read as a float. Increments of any
                        // other type are ignored.
                        if(inc instanceof  Integer) {
                            contentValues.put(args[i], ((Integer) inc + value.getInt(i)));
                        }
                        else if(inc instanceof  Float || inc instanceof  Double) {
                            contentValues.put(args[i], (((Number) inc).doubleValue() + value.getFloat(i)));
                        }
                    }


                } catch (LiJSONException e) {
                }
            }


        }

        if (closeCursor) {
            fieldsName.close();
        }
        return contentValues;
    }

    /**
     * Query the database for the results specified. Read the android documentation for the query however,
     * this is only the wrapper method for the DB.
     *
     * @param table
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param groupBy
     * @param having
     * @param orderBy
     * @return
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return ZenlaNoDBmanager.getDatabase().query(ZenlaNoDBBuilder.TABLE + table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Query the database for the results specified. Read the android documentation for the query however,
     * this is only the wrapper method for the DB.
     *
     * @param table
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param groupBy
     * @param having
     * @param orderBy
     * @param limit
     * @return
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return ZenlaNoDBmanager.getDatabase().query(ZenlaNoDBBuilder.TABLE + table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Query the database for the results specified. Read the android documentation for the query however,
     * this is only the wrapper method for the DB.
     *
     * @param distinct
     * @param table
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param groupBy
     * @param having
     * @param orderBy
     * @param limit
     * @return
     */
    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return ZenlaNoDBmanager.getDatabase().query(distinct, ZenlaNoDBBuilder.TABLE + table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Query the database for the results specified. Read the android documentation for the query however,
     * this is only the wrapper method for the DB.
     *
     * @param table
     * @param whereClause
     * @param args
     * @return
     */
    public Cursor rawQuery(String table,String whereClause, String[] args ) {
        return ZenlaNoDBmanager.getDatabase().rawQuery("select * from "+ZenlaNoDBBuilder.TABLE +table+" where "+whereClause, args);
    }
    /**
     * whereClause is appended after a single space, so it must include its own WHERE, or be empty
     * to return every row.
     */
    public Cursor rawQueryLocaly(String table,String whereClause, String[] args ) {
        return ZenlaNoDBmanager.getDatabase().rawQuery("select * from "+ZenlaNoDBBuilder.TABLE +table+" "+whereClause, args);
    }
    /**
     * Query the database for the results specified. Read the android documentation for the query however,
     * this is only the wrapper method for the DB.
     *
     * @param sqlStatement
     * @param args
     * @return
     */
    public Cursor rawQuery(String sqlStatement, String[] args ) {
        return ZenlaNoDBmanager.getDatabase().rawQuery(sqlStatement,args);
    }

    public void execSQL(String sqlStatement ){
         ZenlaNoDBmanager.getDatabase().execSQL(sqlStatement);
    }

    /**
     * Delete the corresponding actions from the sql lite.
     *
     * @param ids Array of the action ids to delete.
     */
    public synchronized void deleteFromAction(String[] ids) {
        LiLogger.logInfo(TAG, "DELETES UNVALIDATED REQUEST");
        String whereStatement = "";
        for (String id : ids) {
            whereStatement = whereStatement + ZenlaNoDBBuilder.COL_ACTION_ID + "=? OR ";
        }
        // Removes the last "OR " from the where clause. ids must not be empty, or the substring
        // length becomes negative and throws.
        whereStatement = whereStatement.substring(0, whereStatement.length() - 3);
        getDatabase().delete(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION, whereStatement, ids);

    }

    public String getForeginKeyFieldNames(String tableName, String child) {
        String result = "";
        Cursor ti = getDatabase().rawQuery("PRAGMA table_info(" + ZenlaNoDBBuilder.TABLE + tableName + ")", null);
        if (ti.moveToFirst()) {
            do {
                String columnName = ti.getString(1);
                // Each column is returned as ", alias.column AS fieldcolumn". The leading comma
                // lets the text follow "table.*" directly in the select list.
                result += ", " + ZenlaNoDBBuilder.TABLE + tableName + child + "." + columnName + " AS " + child + columnName;
            } while (ti.moveToNext());
        }
        ti.close();
        ti = null;
        return result;
    }

    /**
     * Delete helper method
     *
     * @param table
     * @param whereClause
     * @param whereArgs
     * @return
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return getDatabase().delete(ZenlaNoDBBuilder.TABLE + table, whereClause, whereArgs);
    }

    /**
     * Delete a table by its id
     * @param table
     * @param itemID
     * @return
     */
    public int delete(String table, String itemID) {
        // Hard delete of the row, unlike deleteObjectByID, which only marks the row inactive and
        // queues an action.
        return getDatabase().delete(ZenlaNoDBBuilder.TABLE + table,table+"ID=?" , new String[]{itemID});
    }

    /**
     * Delete an action by its id
     * @param itemID
     * @return
     */
    public int deleteAction(String itemID){
        return getDatabase().delete(ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_ACTION,ZenlaNoDBBuilder.COL_ACTION_ID +"=?" , new String[]{itemID});
    }

    /**
     * Insert helper method
     * @param table
     * @param nullColumnHack
     * @param values
     * @return
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return getDatabase().insert(ZenlaNoDBBuilder.TABLE + table, nullColumnHack, values);
    }

    /**
     * Insert or Replace helper method
     * @param table
     * @param nullColumnHack
     * @param values
     * @return
     */
    public long replace(String table, String nullColumnHack, ContentValues values) {
        return getDatabase().replace(ZenlaNoDBBuilder.TABLE + table, nullColumnHack, values);
    }

    /**
     * Update helper method
     * @param table
     * @param values
     * @param whereClause
     * @param whereArgs
     * @return
     */
    public int update(String table, ContentValues values,String whereClause, String[] whereArgs) {
        return getDatabase().update(ZenlaNoDBBuilder.TABLE + table,values, whereClause, whereArgs);
    }

    /**
     * Reset the inventory (from local db).
     * @param values
     * @return
     */
    public synchronized int resetInventory(ContentValues values) {
        return getDatasource().update("VirtualGood", values, null, null);
    }

    /**
     * Update IAP Inventory objects if those exist in local db, otherwise insert them
     * @param values
     * @param userviewableId
     * @return
     * @throws LiErrorHandler
     * @throws LiJSONException
     */
    public synchronized long updateIAPInventoryifExist(ContentValues values, String userviewableId) throws LiErrorHandler, LiJSONException {

        long row = -1;
        String[] strArg = new String[]{userviewableId};

        Cursor cursor = getDatasource().rawQuery("VirtualGood", "VirtualGoodID=? ", strArg);
        values.put("VirtualGood" + ZenlaNoDBBuilder.COL_IS_ACTIVE, true);
        if (cursor.getCount() != 0 && userviewableId != "0") {
            row = getDatasource().update("VirtualGood", values, "VirtualGoodID=? ", strArg);
        } else {

            row = getDatasourceWriter().insert("VirtualGood", null, values);
        }
        cursor.close();
        cursor = getDatasource().getArrayByClassAndParamsArray("VirtualGood", "VirtualGoodID =" + DatabaseUtils.sqlEscapeString(String.valueOf(userviewableId)),null,null,false);

        cursor.moveToFirst();
        LiIapDoActions.signObject(cursor, "VirtualGood");
        return row;
    }

    /**
     * Add object active from server according to info in Json object
     * @param tableName
     * @param id
     * @param jValues
     * @return
     * @throws LiErrorHandler
     */
    public synchronized long updateIAPifExist(String tableName, String id, LiJSONObject jValues) throws LiErrorHandler{
        ContentValues values = convertJsonToContentValues(jValues, tableName, id);
        long row = -1;
        values.put(tableName + "ID", id);
        values.put(tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE, true);
        row = getDatabase().replace(ZenlaNoDBBuilder.TABLE + tableName, null, values);

        if (row == -1) {
            row = getDatabase().insert(ZenlaNoDBBuilder.TABLE + tableName, null, values);
        }

        // An id of "0" stands for a new item, so the inserted row id is used to find the row
        // again.
        if (id.equalsIgnoreCase("0")){
            id = String.valueOf(row);
        }

        Cursor cursor = getDatasource().getArrayByClassAndParamsArray(tableName, tableName + "ID =" + DatabaseUtils.sqlEscapeString(id),null,null,false);
        cursor.moveToFirst();
        // Virtual good categories are not signed.
        if (tableName != "VirtualGoodCategory")
            LiIapDoActions.signObject(cursor, tableName);
        return row;
    }

    /**
     * Update IAP actions if it exist in local db otherwise add it.
     * @param tableName
     * @param id
     * @param jValues
     * @return
     * @throws LiErrorHandler
     */
    public synchronized long updateIAPActionifExist(String tableName, String id, LiJSONObject jValues) throws LiErrorHandler {
        ContentValues values = convertJsonToContentValues(jValues, tableName, id);
        long row = -1;
        String[] strArg = new String[]{id};
        Cursor cursor = getDatasource().rawQuery(tableName, tableName + "ID =?", strArg);
        values.put(tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE, true);
        if (cursor.getCount() != 0 && !id.equals("0")) {
            row = getDatasource().update(tableName, values, tableName + "ID =? ", strArg);
        } else {
            // With id "0", the id column is left out of the insert, and the row id is then used
            // for the lookup.
            if(!id.equals("0")) values.put(tableName + "ID", id);
            row = getDatasourceWriter().insert(tableName, null, values);
        }
        cursor.close();
        if (id.equalsIgnoreCase("0")){
            strArg = null;
            id = String.valueOf(row);
            strArg =new String[] {id};
        }

        cursor = getDatasource().getArrayByClassAndParamsArray(tableName,tableName +"ID ="+DatabaseUtils.sqlEscapeString(id),null,null, false);
        cursor.moveToFirst();
        if (tableName != "VirtualGoodCategory")
            LiIapDoActions.signObject(cursor, tableName);
        if (!cursor.isClosed()) cursor.close();
        return row;

    }

    /**
     * The numeric values 1 and 2 are what the profile type column holds. getStr gives them as
     * query arguments.
     */
    public enum ProfileType {
        PROFILE_SPENT(1),
        PROFILE_USAGE(2);

        private int type;

        private ProfileType(int value){
            this.type = value;
        }

        public String getStr() {
            return String.valueOf(type);
        }

        public int getNumericType() {
            return type;
        }
    }

    /**
     * Sets the LiProfileData
     * @param profileType
     * @throws LiJSONException
     */
    public synchronized void updateProfile(ProfileType profileType) throws  LiJSONException{

        String sql;
        int priority=0;
       sql = "Select "+ZenlaNoDBBuilder.COL_PROFILE_PRIORITY+" " +
                "from " + ZenlaNoDBBuilder.TABLE + ZenlaNoDBBuilder.TABLE_PROFILE_SETTING +" "+
                "where "+ZenlaNoDBBuilder.COL_PROFILE_TYPE +"=? " +
                "AND( " +
                    "("+ZenlaNoDBBuilder.COL_PROFILE_COUNT+"<=? "+
                        " AND "+ZenlaNoDBBuilder.COL_PROFILE_IS_COUNT+"=? " +
                            ")"+
                        " OR " +
                    "("+ZenlaNoDBBuilder.COL_PROFILE_TOTAL+"<=? "+
                        " AND " +ZenlaNoDBBuilder.COL_PROFILE_IS_TOTAL+"=?"+
                            ") " +
                        "OR " +
                    "("+ZenlaNoDBBuilder.COL_PROFILE_AVG+"<=? "+
                        " AND " +
                            ZenlaNoDBBuilder.COL_PROFILE_IS_AVG +"=?"+
                                ") " +
                    "OR"+
                    "( "+ZenlaNoDBBuilder.COL_PROFILE_MAX+"<=? " +
                        "AND "+ZenlaNoDBBuilder.COL_PROFILE_IS_MAX +"=?"+
                        ") " +
                        ")" +
                "Order By "+
                ZenlaNoDBBuilder.COL_PROFILE_PRIORITY +" "+
                "Desc " ;

        LiJSONObject userProfile =ProfileData.getInstance().dictionaryRepresentation();

        String[] selectionArgs = null;
        boolean isSpent = false;
        switch (profileType){

            case PROFILE_SPENT:
                isSpent =true;
                // The arguments follow the placeholders: the type, then a value and "1" for each
                // of count, total, average and max.
                selectionArgs = new String[]
                        { profileType.getStr()
                                , String.valueOf(userProfile.getFloat(ZenlaNoDBBuilder._ProfileDataSpendCount)),"1"
                                , String.valueOf(userProfile.getFloat(ZenlaNoDBBuilder._ProfileDataSpendTotal)),"1"
                                , String.valueOf(userProfile.getFloat(ZenlaNoDBBuilder._ProfileDataSpendAvg)),"1"
                                , String.valueOf(userProfile.getFloat(ZenlaNoDBBuilder._ProfileDataSpendMax)),"1"
                        };
                break;

            case PROFILE_USAGE:
                 selectionArgs = new String[]
                        { profileType.getStr()
                                , String.valueOf(userProfile.getFloat(ZenlaNoDBBuilder._ProfileDataUseCount)),"1"
                                , String.valueOf(userProfile.getFloat(ZenlaNoDBBuilder._ProfileDataUseTotal)),"1"
                                , String.valueOf(userProfile.getFloat(ZenlaNoDBBuilder._ProfileDataUseAvg)),"1"
                                , String.valueOf(userProfile.getFloat(ZenlaNoDBBuilder._ProfileDataUseMax)),"1"
                        };
                break;
        }

        // getDatabase returns null when it cannot open the database itself, so it is opened here
        // before the query.
        if(ZenlaNoDBmanager.getDatabase() == null) {
            LiLogger.logWarning(TAG, "reopen database");
            openWritable();
        }
        Cursor cursor =ZenlaNoDBmanager.getDatabase().rawQuery(sql, selectionArgs);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {

            // The stored priority is used as an index into the profile enum values, so it must
            // stay within their range.
            priority = cursor.getInt(0);
            if(isSpent)
                ProfileData.getInstance().ProfileDataSpendProfile = Renbedor.LiSpendingProfile.values()[priority];
            else
                ProfileData.getInstance().ProfileDataUseProfile = Renbedor.LiUsageProfile.values()[priority];
        }
        cursor.close();


        LiJSONObject dictionary =ProfileData.getInstance().dictionaryRepresentation();
        // The signature is computed over the dictionary before "HASH" is added to it.
        dictionary.put("HASH", ZenlaNoManager.GetSignature(dictionary));
        getSharedPrefrences().putMapValueToSharedPref(dictionary, LiRequestConst.getUserProfilePrefs());

    }

    public Cursor getIAPImageUrls() {
        String query = "select VirtualCurrencyImageA from tbl_VirtualCurrency where not VirtualCurrencyID ='0' " +
                "union select VirtualGoodImageA from tbl_VirtualGood where not VirtualGoodID ='0'";
        return getDatabase().rawQuery(query, null);
    }


    public Cursor getPromotionUrls() {

        // UNION returns image and button urls together without duplicates. Promotions shown
        // immediately come first, then lower priority values.
        String query = "select PromotionImage, PromotionAppEvent, PromotionShowImmediately, PromotionPriority from tbl_Promotion where not PromotionID ='0' " +
                "union select PromotionButton, PromotionAppEvent, PromotionShowImmediately, PromotionPriority from tbl_Promotion where not PromotionID ='0' order by PromotionShowImmediately DESC, PromotionPriority ASC";
        return getDatabase().rawQuery(query, null);
    }

    public int deleteOldPromotions() {

        // Hard-deletes promotions whose end time, in milliseconds, is before now.
        return  getDatabase().delete(ZenlaNoDBBuilder.TABLE + "Promotion", "PromotionEndTime <?", new String[]{String.valueOf(new java.util.Date().getTime())});

    }

    /**
     * @param sP LiSpendingProfile profile in which USERPROFILE fits
     * @param uP LiUsageProfile profile in which USERPROFILE fits
     * @return a cursor on all active promos that set their spending and usage bitmasks such that the user would fit
     * (according to his user profile)
     */
    public Cursor getAvailablePromos(Renbedor.LiSpendingProfile sP, Renbedor.LiUsageProfile uP) {
        StringBuilder query = new StringBuilder();
        String timeStamp = String.valueOf(new GregorianCalendar().getTimeInMillis());

        // Only promotions whose start and end times, in milliseconds, include the current time are
        // returned.
        query.append(" AND " + PromotionData.LiFieldPromotion.PromotionStartTime.toString() + "<=?");
        query.append(" AND " + PromotionData.LiFieldPromotion.PromotionEndTime.toString() + ">=?");
        // Profiles are matched by text: LIKE '%1%' matches any stored value that contains the
        // digit 1.
        query.append(" AND (" + PromotionData.LiFieldPromotion.PromotionUseProfile.toString() + " LIKE " + "'%" + uP.ordinal() + "%')");
        query.append(" AND (" + PromotionData.LiFieldPromotion.PromotionSpendProfile.toString() + " LIKE " + "'%" + sP.ordinal() + "%')");

        return getDatabase().rawQuery("select * from " + ZenlaNoDBBuilder.TABLE + "Promotion" + " where PromotionWaitingToBeViewed=1 and PromotionAC=1 " + query.toString()
                + "  order by PromotionPriority ASC", new String[]{timeStamp, timeStamp});
    }

    public Cursor getPromotionByID(String promotionID) {

        return  getDatabase().rawQuery("select * from " + ZenlaNoDBBuilder.TABLE + "Promotion" + " where PromotionID=? and PromotionAC=1 " , new String[]{promotionID});
    }

    public Cursor getPromotions(String query) {
        // query must begin with its own where clause, because " And PromotionAC=1" is appended to
        // it.
        return getDatabase().rawQuery("select * from " + ZenlaNoDBBuilder.TABLE + "Promotion" + " " + query+" And PromotionAC=1 ", null);
    }


    public static SQLiteDatabase getDatabase() {
        // Opens the database writable on first use. Returns null when no application context is
        // set yet.
        if (ZenlaNoDBmanager.database == null && mContext != null) {
            ZenlaNoDBmanager.getZenlaNoDBmanager(mContext).openWritable();
        }

        return database;
    }

    public static void setDatabase(SQLiteDatabase database) {
        ZenlaNoDBmanager.database = database;
    }

    // Marks as inactive, in batches, the rows matched by the statement with the given ids as arguments
    public synchronized int deleteIfNotInIdList(String tableName, String Statement, String[] ids) {
        ContentValues values = new ContentValues();
        values.put(tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE, false);
        int length = ids.length;
        final int MAX_ITEMS = 100;
        String[] deleteArray = new String[MAX_ITEMS];
        int startPos = 0;
        int count = 0;
        boolean finished = false;
        while (!finished) {
            deleteArray = new String[(startPos + MAX_ITEMS < length ? MAX_ITEMS : length - startPos)];
            System.arraycopy(ids, startPos, deleteArray, 0, deleteArray.length);
            count += getDatabase().update(ZenlaNoDBBuilder.TABLE + tableName, values, Statement, deleteArray);
            if (startPos + MAX_ITEMS < ids.length) startPos += MAX_ITEMS;
            else finished = true;
        }
        return count;
    }

    // Marks as inactive, in batches, the rows whose id is in the given ids
    public synchronized int deleteUnlistedIds(String tableName, String[] ids) {
        ContentValues values = new ContentValues();
        values.put(tableName + ZenlaNoDBBuilder.COL_IS_ACTIVE, false);
        int length = ids.length;
        final int MAX_ITEMS = 100;
        String[] deleteArray = new String[MAX_ITEMS];
        int startPos = 0, lengthRun, count = 0;
        boolean finished = false;
        while (!finished) {
            // Each batch builds its own IN list with one placeholder per id. ids must not be
            // empty: with no placeholders, the trimming of the last ", " cuts into "IN (".
            String Statement = tableName + "ID IN (";
            lengthRun = (startPos + MAX_ITEMS < length ? MAX_ITEMS : length - startPos);
            deleteArray = new String[lengthRun];
            System.arraycopy(ids, startPos, deleteArray, 0, deleteArray.length);
            for (int i = 0; i < lengthRun; i++) Statement += "?, ";
            count += getDatabase().update(ZenlaNoDBBuilder.TABLE + tableName, values, Statement.substring(0, Statement.length() - 2) + ")", deleteArray);
            if (startPos + MAX_ITEMS < ids.length) startPos += MAX_ITEMS;
            else finished = true;
        }
        return count;
    }

    public void resetPromotion() {
        ContentValues values = new ContentValues();
        values.put(PromotionData.LiFieldPromotion.PromotionEligible.toString(), 0);
        values.put(PromotionData.LiFieldPromotion.PromotionViewedToday.toString(), 0);
        values.put(PromotionData.LiFieldPromotion.PromotionViews.toString(), 0);
        values.put(PromotionData.LiFieldPromotion.PromotionUsed.toString(), 0);
        // Resets the counters on every promotion row.
        getDatabase().update(ZenlaNoDBBuilder.TABLE + "Promotion", values, null, null);
    }
}
