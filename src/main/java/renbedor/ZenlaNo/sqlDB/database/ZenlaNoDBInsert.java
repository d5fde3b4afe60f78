/*
 * Writes server data into local SQLite tables named ZenlaNoDBBuilder.TABLE plus a class name,
 * inside transactions. The history overload copies used, view and eligible counters from a JSON
 * history onto the A and B rows of tbl_Promotion. The array overload first reads the table's
 * column list into a name-to-position map. It then sends promotions to handlePromotion and
 * inventory to a direct quantity update, and every other batch to insert, which fills a
 * DatabaseUtils.InsertHelper through addToInsertHelper. After store, promotion and inventory
 * fetches, every row of the class except VirtualGoodCategory is passed to
 * LiIapDoActions.signObject.
 */
package renbedor.ZenlaNo.sqlDB.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Data.LiIapDoActions;

import com.renbedor.Promotion.PromotionData;
import com.renbedor.VirtualGood.VirtualGoodData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public final class ZenlaNoDBInsert extends ZenlaNoManager {

    static final String TAG = ZenlaNoDBInsert.class.getSimpleName();

    /**
     * Updates the used, views and eligible counters of the stored promotions
     * from the promotion history (variants A and B)
     *
     * @param key
     * @param promoHistory - json object keyed by promotion id
     * @param action
     */
    public static void InsertOrReplace(final String key,
                                       LiJSONObject promoHistory,
                                       LiRequestConst.RequestAction action) {

        // Each key of promoHistory is a promotion id whose value may hold an "A" and/or a "B"
        // object with Used, View and Eligible integers.
        Iterator<String> iter = promoHistory.keys();

        try {

            // All per-id updates share one transaction; JSON errors are caught and logged inside
            // the loop, so one bad entry does not stop the rest from being committed.
            ZenlaNoDBmanager.getDatabase().beginTransaction();

            while (iter.hasNext()) {

                String id = iter.next();
                try {

                    // A non-object value for this id throws here and is logged by the outer catch,
                    // skipping both variants of that id.
                    LiJSONObject itemHistory = promoHistory.getJSONObject(id);
                    // Handling A
                    if (itemHistory.has("A")) {

                        ContentValues values = new ContentValues();
                        LiJSONObject itemHistoryA;
                        int use;
                        int view;
                        int eligible;

                        try {
                            itemHistoryA = itemHistory.getJSONObject("A");

                            use = itemHistoryA.getInt("Used");
                            view = itemHistoryA.getInt("View");
                            eligible = itemHistoryA.getInt("Eligible");

                            values.put(PromotionData.LiFieldPromotion.PromotionUsed.toString(), use);
                            values.put(PromotionData.LiFieldPromotion.PromotionViews.toString(), view);
                            values.put(PromotionData.LiFieldPromotion.PromotionEligible.toString(), eligible);

                            // Only rows matching both the id and identifier "A" change; an id with
                            // no stored A row updates zero rows without error.
                            ZenlaNoDBmanager.getDatabase().update("tbl_Promotion", values, "PromotionID = ? and PromotionIdentifier= ?", new String[]{id, "A"});

                        } catch (LiJSONException e) {
                            LiLogger.logError(TAG, "Failed Updating Promotion History", e);
                        }

                    }

                    // Handling B
                    if (itemHistory.has("B")) {

                        ContentValues values = new ContentValues();
                        LiJSONObject itemHistoryB;
                        int use;
                        int view;
                        int eligible;

                        try {
                            itemHistoryB = itemHistory.getJSONObject("B");

                            use = itemHistoryB.getInt("Used");
                            view = itemHistoryB.getInt("View");
                            eligible = itemHistoryB.getInt("Eligible");

                            values.put(PromotionData.LiFieldPromotion.PromotionUsed.toString(), use);
                            values.put(PromotionData.LiFieldPromotion.PromotionViews.toString(), view);
                            values.put(PromotionData.LiFieldPromotion.PromotionEligible.toString(), eligible);

                            // Same update for variant B; A and B of one promotion are separate
                            // rows told apart by PromotionIdentifier.
                            ZenlaNoDBmanager.getDatabase().update("tbl_Promotion", values, "PromotionID = ? and PromotionIdentifier= ?", new String[]{id, "B"});

                        } catch (LiJSONException e) {
                            LiLogger.logError(TAG, "Failed Updating Promotion History", e);
                        }

                    }

                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, "Failed Updating Promotion History", e);
                }


            }
            // Reached unless a runtime exception escapes, since JSON failures never leave the
            // loop; endTransaction in finally then commits or rolls back.
            ZenlaNoDBmanager.getDatabase().setTransactionSuccessful();
        } finally {
            ZenlaNoDBmanager.getDatabase().endTransaction();
        }
    }

    /**
     * Insert or Replace gets params and class name, and gets the data, serialize them
     * in order to write them to the table
     *
     * @param className - the name of the class in which we want to insert values
     * @param values    - json array of the objects to write
     * @param action    - a request action holds the action type we want to execute
     * @throws LiJSONException
     */
    public static void InsertOrReplace(final String className,
                                       final LiJSONArray values,
                                       final LiRequestConst.RequestAction action) throws LiJSONException {

// Make sure the className string isn't empty

        if (className.equals(""))
            return;

        // The helper targets the prefixed table; it is used only by the generic insert path and is
        // closed there.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(ZenlaNoDBmanager.getDatabase(), ZenlaNoDBBuilder.TABLE + className);

        Cursor fields = getDatasource().rawQuery("PRAGMA table_info(" + ZenlaNoDBBuilder.TABLE + className + ")", null);
        LiJSONObject fieldsJson = new LiJSONObject();
        // Positions start at 1, giving a map such as {"PromotionID":1, "PromotionName":2, ...}
        // whose values serve as InsertHelper bind indexes.
        int i = 1;

        for (fields.moveToFirst(); !fields.isAfterLast(); fields.moveToNext()) {
            fieldsJson.put(fields.getString(1), i);
            i++;
        }
        fields.close();
        fields = null;

        switch (action) {

            case GET_PROMOTION:
            case GET_STORE:
                // Inside this case the condition is true for every GET_PROMOTION batch and for a
                // GET_STORE batch whose class is "Promotion"; other store classes take the generic
                // insert.
                if (action.compareTo(LiRequestConst.RequestAction.GET_PROMOTION) == 0 || className.equals("Promotion")) {

                    handlePromotion(action, className, values, fieldsJson);
                } else {

                    insert(action, className, values, fieldsJson, ih);
                }
                break;

            case GET_INVENTORY:

                // An empty inventory array opens no transaction and changes nothing.
                final int length = values.length();

                if (length > 0) {

                    // Any exception inside the loop jumps past setTransactionSuccessful, so one
                    // malformed item rolls back every quantity update of the batch.
                    ZenlaNoDBmanager.getDatabase().beginTransaction();

                    int index = 0;
                    String virtualGoodID;
                    String inventoryProduct = "InventoryVirtualGood";
                    int quantity;
                    LiJSONObject insetObj;

                    try {
                        for (; index < length; index++) {

                            insetObj = values.getJSONObject(index);
                            // The virtual good id comes from the InventoryVirtualGood field and
                            // the quantity from InventoryQuantity; a missing field throws and
                            // aborts the batch.
                            virtualGoodID = insetObj.getString(inventoryProduct);

                            final ContentValues contencValues = new ContentValues();
                            contencValues.put("VirtualGoodID", virtualGoodID);
                            quantity = insetObj.getInt("InventoryQuantity");
                            contencValues.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString(), quantity);
                            // The quantity is written into the SQL text while the id is bound as a
                            // parameter; only the VirtualGoodUserInventory column of matching rows
                            // changes, and unknown ids match nothing.
                            ZenlaNoDBmanager.getDatabase().execSQL("Update " + ZenlaNoDBBuilder.TABLE + className + " SET " + VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString() + "=" + String.valueOf(quantity) + " where " + "VirtualGood" + "ID" + "=?", new Object[]{virtualGoodID});
                        }
                        ZenlaNoDBmanager.getDatabase().setTransactionSuccessful();
                    } catch (Exception e) {

                        LiLogger.logError(TAG, "Error Updating " + className + " " + e.getMessage());

                    } finally {

                        ZenlaNoDBmanager.getDatabase().endTransaction();
                    }
                }
                break;

            default:

                insert(action, className, values, fieldsJson, ih);
                break;
        }


        // Signing covers the three fetch actions only, and skips VirtualGoodCategory; run() is
        // called directly on the Thread object, so the loop executes on the calling thread and
        // finishes before releaseMemory.
        if ((action.compareTo(LiRequestConst.RequestAction.GET_STORE) == 0 ||
                action.compareTo(LiRequestConst.RequestAction.GET_PROMOTION) == 0 ||
                action.compareTo(LiRequestConst.RequestAction.GET_INVENTORY) == 0) &&
                !className.equals("VirtualGoodCategory")) {

//----------------Sign the entities retrieved from the server------------------//

            new Thread(new Runnable() {

                @Override
                public void run() {

                    // The null arguments request every row of the class; each cursor position is
                    // handed to signObject with the class name.
                    Cursor c = getDatasource().getArrayByClassAndParamsArray(className, null, null, null, false);
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        LiIapDoActions.signObject(c, className);
                    }

                    c.close();
                    c = null;
                }
            }).run();

        }
        // Asks SQLite to free non-essential memory after every call, whichever branch ran.
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Handling promotion inserting
     *
     * @param action
     * @param className
     * @param values
     * @param fieldsJson
     */
    private static void handlePromotion(final LiRequestConst.RequestAction action, final String className, LiJSONArray values, LiJSONObject fieldsJson) {

        // First builds newValues, one flattened object per promotion with the chosen content
        // variant merged in, then writes them by update or insert in a single transaction.
        final Random mRandom = new Random();
        final LiJSONArray newValues = new LiJSONArray();

        final int length = values.length();
        for (int i = 0; i < length; i++) {

            try {

                final LiJSONObject promotion = values.getJSONObject(i);

                int probability;
                String key;

// Selecting promotion BY PROBABILITY

                final LiJSONObject PromotionContent = (LiJSONObject) promotion.remove("PromotionContent");

                // The PromotionContent object is removed from the promotion and keyed by variant
                // name, each variant carrying a PromotionContentProbability.
                Iterator<String> iter = PromotionContent.keys();
                int BiggerThan = 0;
                int SmallerThan = 0;
                int Rand = 0;

                LiJSONObject params = null;
                // Rand lies in 1..100. With probabilities 30 and 70, the first variant is chosen
                // for 1..30 and the second for 31..100.
                Rand = mRandom.nextInt(100) + 1;

                // Walks the variants with a running window (BiggerThan, SmallerThan]; with
                // probabilities 30 and 70 and Rand 45, the first window is (0,30] and misses, the
                // second is (30,100] and matches.
                while (iter.hasNext()) {

                    key = iter.next();
                    params = PromotionContent.getJSONObject(key);
                    probability = params.getInt("PromotionContentProbability");
                    SmallerThan += probability;

                    // A match stores the variant name, such as "A", under PromotionIdentifier and
                    // stops; if the probabilities sum below Rand, the loop ends without a match
                    // and params keeps the last variant without an identifier.
                    if (BiggerThan < Rand && Rand <= SmallerThan) {

                        params.put(PromotionData.LiFieldPromotion.PromotionIdentifier, key);
                        break;
                    }
                    BiggerThan += probability;
                }

                // params stays null only when PromotionContent has no keys, in which case the
                // promotion is left out of newValues.
                if (params != null) {

                    // Each field of the chosen variant is copied onto the top-level promotion, so
                    // variant fields overwrite promotion fields of the same name.
                    iter = params.keys();

                    while (iter.hasNext()) {

                        key = iter.next();

                        // Image and button fields are objects describing an image; they are
                        // replaced by one URL string built from the base path, the device size and
                        // the language folder.
                        if (key.equals("PromotionImage") || key.equals("PromotionButton")) {

                            String deviceSize = getDeviceSize();
                            final LiJSONObject jPic = params.getJSONObject(key);
                            String prefix, suffix;
                            final String imageBase = jPic.getString("PromotionImageBase");

                            // An empty base leaves the key unset on the promotion, so the image
                            // column later gets no value from this object.
                            if(imageBase != null && !imageBase.equals("")) {

                                // For a base "x/appsmaterials/old/pic.png" the prefix becomes
                                // "x/appsmaterials/" + application id + "/Promotion" and the
                                // suffix "pic.png".
                                prefix = imageBase.substring(0,
                                        imageBase.indexOf("appsmaterials/") + "appsmaterials/".length()) + LiConfigInner.getApplicationId() + "/Promotion";

                                suffix = imageBase.substring(imageBase.lastIndexOf("/") + 1);

                                final LiJSONObject jImageOption = jPic.getJSONObject("PromotionImageOptions");

                                // PromotionImageOptions maps size names to arrays of available
                                // languages; with the size present, the inherited localized value
                                // picks its folder when listed, else "default".
                                if (jImageOption.has(deviceSize)) {
                                    if (jImageOption.getJSONArray(deviceSize).getList().contains(localized)) {
                                        promotion.put(key, prefix + "/" + deviceSize + "/" + localized + "/" + suffix);
                                    } else {
                                        promotion.put(key, prefix + "/" + deviceSize + "/" + "default" + "/" + suffix);
                                    }
                                } else {

                                    // When the device size has no option entry, the tablet or
                                    // phone default size from the image object is used instead.
                                    if (isTablet)
                                        deviceSize = jPic.getString("PromotionImageDefaultTablet");
                                    else
                                        deviceSize = jPic.getString("PromotionImageDefaultPhone");

                                    // A non-empty default size and a non-empty options object give
                                    // the same size/language/file URL; otherwise the raw base URL
                                    // is stored.
                                    if (deviceSize != null && !deviceSize.equals("") && jImageOption.length() != 0) {
                                        if (jImageOption.getJsonArray(deviceSize).getList().contains(localized)) {
                                            promotion.put(key, prefix + "/" + deviceSize + "/" + localized + "/" + suffix);
                                        } else {
                                            promotion.put(key, prefix + "/" + deviceSize + "/" + "default" + "/" + suffix);
                                        }

                                    } else {
                                        promotion.put(key, imageBase);
                                    }

                                }
                            }

                        } else
                            promotion.put(key, params.get(key));
                    }
                    // Only promotions that got a variant reach newValues; an exception anywhere
                    // above logs the index and drops that promotion.
                    newValues.put(promotion);
                }

            } catch (LiJSONException e) {
                LiLogger.logError(TAG, " Failed Building Promotion: " + i + " " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Rebinds only the local parameter; the caller's array is not changed.
        values = newValues;

        // Collect the ids of the stored promotions to choose between update and insert
        Cursor promotions = getDatasource().rawQuery("select PromotionID from tbl_Promotion", null);

        // Stored ids decide per promotion between update and insert, avoiding a duplicate row for
        // a promotion already on the device.
        final HashSet<String> storedPromotionIds = new HashSet<String>();

        //Move all PromotionIDs to hash set
        promotions.moveToFirst();
        while (!promotions.isAfterLast()) {

            storedPromotionIds.add(promotions.getString(0));
            promotions.moveToNext();
        }

        promotions.close();

        try {

            // One transaction for all writes; per-object and per-field JSON errors are logged with
            // continue, so they never prevent the commit.
            ZenlaNoDBmanager.getDatabase().beginTransaction();

            int index;
            String promotionId;
            Object obj;
            LiJSONObject jobj;


            for (index = 0; index < values.length(); index++) {

                try {
                    jobj = values.getJSONObject(index);
                    // The server id is read from the $oid member of the id column object and
                    // written to the class name + "ID" column.
                    promotionId = jobj.getJSONObject(ZenlaNoDBBuilder.COL_ID).getString("$oid");

                    final ContentValues contencValues = new ContentValues();
                    contencValues.put(className + "ID", promotionId);
                    // The last-update column gets the date-tag long from the update object; a
                    // missing value throws and skips the whole promotion.
                    contencValues.put(className + ZenlaNoDBBuilder.COL_LAST_UPDATE_Local, jobj.getJSONObject(ZenlaNoDBBuilder.COL_LAST_UPDATE).getLong(LiObjRequest.getDatetag()));

                    final Iterator<String> keys = fieldsJson.keys();

                    String key;

                    while (keys.hasNext()) {
                        try {
                            key = keys.next();
                            // Only keys that are table columns are copied, and the three counters
                            // are excluded, so an update keeps the locally kept used, view and
                            // eligible values.
                            if (jobj.has(key)
                                    && !key.equals("PromotionEligible")
                                    && !key.equals("PromotionViews")
                                    && !key.equals("PromotionUsed")) {


                                obj = jobj.get(key);
                                // Object values are flattened: a date object to its long, an id
                                // object to its $oid string, anything else to its JSON text.
                                if (obj instanceof LiJSONObject) {

                                    if (((LiJSONObject) obj).has(LiObjRequest.getDatetag())) {

                                        contencValues.put(key, ((LiJSONObject) obj).getLong(LiObjRequest.getDatetag()));
                                    } else if (((LiJSONObject) obj).has("$oid")) {

                                        contencValues.put(key, ((LiJSONObject) obj).getString("$oid"));
                                    } else
                                        contencValues.put(key, (obj.toString()));

                                } else if (obj instanceof Boolean)
                                    contencValues.put(key, (Boolean) obj);
                                else
                                    contencValues.put(key, jobj.getObject(key));
                            }

                        } catch (LiJSONException e) {
                            LiLogger.logError(TAG, " Failed adding Promo: " + index + " " + e.getMessage());
                            continue;

                        }
                    }

                    /*
                    Check if the current id already exist
                    in order to perform either insert or replace action
                     */
                    if (storedPromotionIds.contains(promotionId)) {

                        // Matching by PromotionID alone means all stored rows with that id receive
                        // the new values.
                        ZenlaNoDBmanager.getDatabase().update(ZenlaNoDBBuilder.TABLE + "Promotion", contencValues, " PromotionID=?", new String[]{promotionId});
                    } else {

                        // A new promotion is inserted with its counters left to the table's column
                        // defaults, since they were never put.
                        ZenlaNoDBmanager.getDatabase().insert(ZenlaNoDBBuilder.TABLE + "Promotion", null, contencValues);
                    }

                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, " Failed adding Promo: " + index + " " + e.getMessage());
                    continue;
                }

            }
            ZenlaNoDBmanager.getDatabase().setTransactionSuccessful();
        } finally {

            ZenlaNoDBmanager.getDatabase().endTransaction();
        }


    }

    /**
     * Insert values to DB
     *
     * @param action
     * @param className
     * @param values
     * @param fieldsJson
     * @param ih
     */
    private static void insert(final LiRequestConst.RequestAction action, final String className, final LiJSONArray values, final LiJSONObject fieldsJson, DatabaseUtils.InsertHelper ih) {
        // Generic path used for all actions except inventory and the promotion cases, writing each
        // object as an insert-or-replace row.
        ZenlaNoDBmanager.getDatabase().beginTransaction();
        final int lastUpdate, id;
        int length;
        LiJSONObject insetObj;

        try {
            length = values.length();

            // The id and last-update columns are removed from the shared map so the field loop
            // below does not bind them a second time; the map stays altered for this call's
            // remaining objects.
            id = (Integer) fieldsJson.remove(className + "ID");
            lastUpdate = (Integer) fieldsJson.remove(className + ZenlaNoDBBuilder.COL_LAST_UPDATE_Local);

            for (int i = 0; i < length; i++) {

                try {
                    insetObj = values.getJSONObject(i);
                    // objects without an "AT" value are skipped through the exception
                    insetObj.getInt("AT");
                    String key;
                    // prepareForReplace makes execute() run as INSERT OR REPLACE, so an incoming
                    // row replaces a stored row that conflicts on a unique key.
                    ih.prepareForReplace();
                    // The id column receives the $oid string and the last-update column the
                    // date-tag long, mirroring the promotion path.
                    ih.bind(id, insetObj.getJSONObject(ZenlaNoDBBuilder.COL_ID).getString("$oid"));
                    ih.bind(lastUpdate, insetObj.getJSONObject(ZenlaNoDBBuilder.COL_LAST_UPDATE).getLong(LiObjRequest.getDatetag()));

                    final Iterator<String> iter = fieldsJson.keys();

                    // Every remaining table column gets a value or an explicit null for this row,
                    // even when the object lacks that key.
                    while (iter.hasNext()) {

                        key = iter.next();
                        ih = addToInsertHelper(key, insetObj, fieldsJson, ih, className);
                    }
                    // A JSON error in any column skips execute, so a partly bound row is never
                    // written.
                    ih.execute();

                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, "Error Updating " + className + " " + e.getMessage());
                }
            }
            // Committed even when single objects failed; those were only logged.
            ZenlaNoDBmanager.getDatabase().setTransactionSuccessful();
        } finally {
            // The helper is closed here, so it cannot be reused by the caller after this method.
            ih.close();
            ZenlaNoDBmanager.getDatabase().endTransaction();
        }
    }


    /**
     * Adding values to the  DatabaseUtils.InsertHelper in order to insert them to the DB.
     *
     * @param key        - Represent the column name
     * @param insetObj   - json object contains all the values
     * @param fieldsJson - json object mapping the column names to their indexes
     * @param ih         - DB Insert Helper that contains all the info to insert also doing the insertion
     * @param className  - the table name
     * @return the insert helper
     * @throws LiJSONException
     */
    private static DatabaseUtils.InsertHelper addToInsertHelper(String key,
                                                                final LiJSONObject insetObj,
                                                                final LiJSONObject fieldsJson,
                                                                DatabaseUtils.InsertHelper ih,
                                                                final String className) throws LiJSONException {

        // A column absent from the object is bound to SQL NULL at its position, clearing any value
        // a replaced row had.
        if (!insetObj.has(key)) {

            ih.bindNull(fieldsJson.getInt(key));
        } else if (insetObj.has(key)) {

            final LiJSONObject.ObjectType type = insetObj.getType(key);

            // A value of unrecognised type gets no bind at all for this column.
            if (type == null)
                return ih;


            LiJSONObject jObj;
            LiJSONArray obj;
            double longitude, latitude, coslng, sinlng, coslat, sinlat;

            switch (type) {

                case BOOLEAN:
                    // Booleans are stored as the strings "1" and "0"; a JSON null of any type is
                    // not bound.
                    if (!insetObj.isNull(key))
                        ih.bind(fieldsJson.getInt(key), insetObj.getBoolean(key) ? "1" : "0");
                    break;
// Insert locations
                case JSON_ARRAY:
                    if (!insetObj.isNull(key)) {
                        obj = insetObj.getJSONArray(key);
// Promotion Profiles held as a string
                        if (key.equals(PromotionData.LiFieldPromotion.PromotionSpendProfile.toString()) || key.equals(PromotionData.LiFieldPromotion.PromotionUseProfile.toString()))
                            ih.bind(fieldsJson.getInt(key),
                                    obj.toString());
                        else {

                            // Arrays other than the two profile fields are read as [longitude,
                            // latitude] in degrees, stored raw, as cosine and sine of the radians,
                            // and as JSON text in the main column.
                            longitude = obj.getDouble(0);
                            latitude = obj.getDouble(1);

                            coslat = Math.cos(LiUtility.deg2rad(latitude));
                            sinlat = Math.sin(LiUtility.deg2rad(latitude));
                            coslng = Math.cos(LiUtility.deg2rad(longitude));
                            sinlng = Math.sin(LiUtility.deg2rad(longitude));

                            // Each derived value goes to a sibling column named from the key plus
                            // the longitude or latitude suffix; for [0, 90], cos and sin of
                            // longitude are 1 and 0, of latitude about 0 and 1.
                            ih.bind(fieldsJson.getInt(key + ZenlaNoDBBuilder.COL_Longitude), longitude);
                            ih.bind(fieldsJson.getInt(key + ZenlaNoDBBuilder.COL_Latitude), latitude);
                            ih.bind(fieldsJson.getInt(key + ZenlaNoDBBuilder.COL_Longitude + "COS"), coslng);
                            ih.bind(fieldsJson.getInt(key + ZenlaNoDBBuilder.COL_Latitude + "COS"), coslat);
                            ih.bind(fieldsJson.getInt(key + ZenlaNoDBBuilder.COL_Longitude + "SIN"), sinlng);
                            ih.bind(fieldsJson.getInt(key + ZenlaNoDBBuilder.COL_Latitude + "SIN"), sinlat);
                            // The main column keeps the whole array as text, such as "[0,90]".
                            ih.bind(fieldsJson.getInt(key), obj.toString());
                        }
                    }
                    break;
                case JSON_OBJECT:
                    if (!insetObj.isNull(key)) {
                        jObj = insetObj.getJSONObject(key);
                        // Same rule as in handlePromotion: a date object becomes its long, an id
                        // object its $oid string, any other object its JSON text.
                        if (jObj.has(LiObjRequest.getDatetag())) {
                            ih.bind(fieldsJson.getInt(key), jObj.getLong(LiObjRequest.getDatetag()));
                        } else if (jObj.has("$oid")) {
                            ih.bind(fieldsJson.getInt(key), jObj.getString("$oid"));
                        } else
                            ih.bind(
                                    fieldsJson.getInt(key),
                                    jObj.toString());
                    }
                    break;
                case INT:
                    // Numeric and string values are bound with their own types at the column's
                    // position from fieldsJson.
                    if (!insetObj.isNull(key))
                        ih.bind(fieldsJson.getInt(key), insetObj.getInt(key));
                    break;
                case DOUBLE:
                    if (!insetObj.isNull(key))
                        ih.bind(fieldsJson.getInt(key), insetObj.getDouble(key));
                    break;
                case LONG:
                    if (!insetObj.isNull(key))
                        ih.bind(fieldsJson.getInt(key), insetObj.getLong(key));
                    break;
                case FLOAT:
                    if (!insetObj.isNull(key))
                        ih.bind(fieldsJson.getInt(key), insetObj.getFloat(key));
                    break;
                case STRING:
                    if (!insetObj.isNull(key))
                        ih.bind(fieldsJson.getInt(key), insetObj.getString(key));
                    break;
            }
        }
        return ih;
    }

}
