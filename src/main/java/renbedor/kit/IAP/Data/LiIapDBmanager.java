/*
 * Runs the IAP database reads and writes through the datasource reader and writer inherited from
 * ZenlaNoManager, returning raw Cursors for callers to read and close. A lazily created singleton
 * holds it. Catalog reads sort by position. getIapActions claims pending action rows by stamping
 * them with a request id before returning them. The payload methods store, fetch and delete
 * payload rows by tag.
 */
package renbedor.kit.IAP.Data;

import android.content.ContentValues;
import android.database.Cursor;

import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiOrderBy;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;
import renbedor.kit.IAP.IapAction.IapActionData;

import com.renbedor.VirtualCurrency.VirtualCurrencyData;
import com.renbedor.VirtualGood.VirtualGoodData;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategoryData;

public class LiIapDBmanager extends ZenlaNoManager {
private static String TAG;
 static LiIapDBmanager instance = null;
 
    /**
     * Creates the instance on the first call and returns that same one afterwards; the private
     * constructor leaves this as the only way to get it.
     */
    public static LiIapDBmanager getInstance()
    {
        if (instance==null)
        {
            instance = new LiIapDBmanager();
        }
        return instance;
    }

    private LiIapDBmanager()
    {

    }


    /**
     * Matches VirtualCurrencyID where the IsDeal column is 0; String.valueOf turns a null id into
     * the text null rather than throwing.
     */
    public Cursor getVirtualCurrencyByID(String aVirtualCurrencyID)
    {
        // quotes are doubled so the id cannot break out of the SQL literal
        return getDatasource().getArrayByClassAndParamsArray("VirtualCurrency",
                VirtualGoodData.LiFieldVirtualGood.VirtualGoodIsDeal.toString() + "=0 and " + "VirtualCurrency" + "ID='"
                        + String.valueOf(aVirtualCurrencyID).replace("'", "''") + "'"   , null, null, false);

    }

    /**
     * Looks up VirtualGood rows whose VirtualCurrencyID equals the given id, quoted the same way
     * as in getVirtualCurrencyByID.
     */
    public Cursor getAppStoreItemByID(String geAppStoreItemID)
    {
        return getDatasource().getArrayByClassAndParamsArray("VirtualGood",  "VirtualCurrencyID='" + String.valueOf(geAppStoreItemID).replace("'", "''") + "'",
               null, null, false);
    }

    public Cursor getVirtualCurrency()
    {
        // Orders by position, then by price within equal positions.
        try
        {
            LiOrderBy orderBy = new LiOrderBy();
            orderBy.add(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyPos, "asc");
            orderBy.add(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyPrice, "asc");

            return getDatasource().getArrayByClassAndParamsArray("VirtualCurrency", null, orderBy, null, false);
        }
        catch (Exception aException)
        {
            // If the position-ordered query throws anything, Exception or Error, it is retried
            // ordered by price alone, so callers still get currencies.
            LiLogger.logError("Download SDK", "Please Download New SDK Version");

            LiOrderBy orderBy = new LiOrderBy();
            orderBy.add(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyPrice, "asc");
            return getDatasource().getArrayByClassAndParamsArray("VirtualCurrency", null, orderBy, null, false);
        }
        catch (Error aException)
        {
            LiLogger.logError("Download SDK", "Please Download New SDK Version");

            LiOrderBy orderBy = new LiOrderBy();
            orderBy.add(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyPrice, "asc");
            return getDatasource().getArrayByClassAndParamsArray("VirtualCurrency", null, orderBy, null, false);
        }

    }

    /**
     * Same position-first ordering and fallback as getVirtualCurrency, with main currency as both
     * the second key and the fallback key.
     */
    public Cursor getVirtualGood()
    {
        try
        {
            LiOrderBy orderBy = new LiOrderBy();
            orderBy.add(VirtualGoodData.LiFieldVirtualGood.VirtualGoodPos, "asc");
            orderBy.add(VirtualGoodData.LiFieldVirtualGood.VirtualGoodMainCurrency, "asc");

            return getDatasource().getArrayByClassAndParamsArray("VirtualGood", null, orderBy, null, false);
        }
        catch (Exception aException)
        {
            LiLogger.logError("Download SDK", "Please Download New SDK Version");

            LiOrderBy orderBy = new LiOrderBy();
            orderBy.add(VirtualGoodData.LiFieldVirtualGood.VirtualGoodMainCurrency, "asc");
            return getDatasource().getArrayByClassAndParamsArray("VirtualGood", null, orderBy, null, false);

        }
        catch (Error aException)
        {
            LiLogger.logError("Download SDK", "Please Download New SDK Version");

            LiOrderBy orderBy = new LiOrderBy();
            orderBy.add(VirtualGoodData.LiFieldVirtualGood.VirtualGoodMainCurrency, "asc");
            return getDatasource().getArrayByClassAndParamsArray("VirtualGood", null, orderBy, null, false);
        }
    }

    public Cursor getVirtualGoodCategory()
    {
        LiOrderBy orderBy = new LiOrderBy();
        orderBy.add(VirtualGoodCategoryData.LiFieldVirtualGoodCategory.VirtualGoodCategoryPos, "asc");
        return getDatasource().getArrayByClassAndParamsArray("VirtualGoodCategory", null, orderBy, null, false);

    }
    
    public Cursor getIapActions(String uudid)
    {

    
        // Selects action rows not yet claimed: the local update marker is '0' and the request id
        // is '0' or empty.
        Cursor cursor = getDatasource().getArrayByClassAndParamsArray("IapAction",
        							"IapAction" + ZenlaNoDBBuilder.COL_LAST_UPDATE_Local + " = '0' and ("+ZenlaNoDBBuilder.COL_REQUEST_ID +"='0' OR " + ZenlaNoDBBuilder.COL_REQUEST_ID +"='')", null, null, false);
        cursor.moveToFirst();
        // With no pending rows, the cursor is returned as is and no update runs.
        if (cursor.getCount() == 0)
        {
            return cursor;
        }
        String[] idArray = new String[cursor.getCount()];
        int idIndex = 0;
        String whereParams = "";
        while (cursor.isAfterLast() == false)
        {
            // Ids are read as int and kept as strings because the update binds them as String
            // arguments.
            idArray[idIndex] = String.valueOf(cursor.getInt(cursor.getColumnIndex(IapActionData.LiFieldIapAction.IapActionID.toString())));
            cursor.moveToNext();
            idIndex++;
            // For two ids this grows to "IapActionID=? OR IapActionID=? OR "; cutting the last
            // three characters leaves only a trailing space, so each ? binds one entry of idArray.
            whereParams += IapActionData.LiFieldIapAction.IapActionID.toString() + "=? OR ";
        }
        // mark the pending actions with this request id
        ContentValues updatedValues = new ContentValues();
	    updatedValues.put(ZenlaNoDBBuilder.COL_REQUEST_ID, uudid);
        // Once stamped with a request id, these rows no longer match the filter above, so a later
        // call will not select them again.
        getDatasourceWriter().update("IapAction", updatedValues, whereParams.substring(0, whereParams.length() - 3), idArray);

        // The loop has moved the cursor past its last row, so readers must move it back, for
        // example with moveToFirst, before reading.
        return cursor;
    }
    
    
    /**
     * Stores a purchase payload
     *
     * @return the row id returned by the insert
     */
    public long addPayLoad(String PayLoadAppStoreItem, String PayLoad, String PayLoadTime, String PayLoadHASH)
    {
    	ContentValues values = new ContentValues();
    	values.put(ZenlaNoDBBuilder.COL_PayLoadAppStoreItem, PayLoadAppStoreItem);
        values.put(ZenlaNoDBBuilder.COL_PayLoad, PayLoad);
        values.put(ZenlaNoDBBuilder.COL_PayLoadHASH, PayLoadHASH);
        values.put(ZenlaNoDBBuilder.COL_PayLoadTime, PayLoadTime);
        values.put(ZenlaNoDBBuilder.COL_PayLoadTime, PayLoadTime);
        long updatedID = 0;
        updatedID = getDatasourceWriter().insert(ZenlaNoDBBuilder.COL_PayLoad, null, values);

        return updatedID;
    }
    
    public int deletePayLoad(String tag)
    {
        // The -1 starting value is always replaced by whatever the delete call returns.
        int updatedID = -1;

        updatedID = getDatasourceWriter().delete(ZenlaNoDBBuilder.COL_PayLoad, ZenlaNoDBBuilder.COL_PayLoad + "=?", new String[]{tag});

        return updatedID;
    }
    
    public Cursor getPayLoad(String tag)
    {
    	// Unlike the other methods, this one checks for a missing datasource and returns null, so
    	// callers must handle a null cursor.
    	if (getDatasource()==null){
    		return null;
    	}
        return getDatasource().rawQuery(ZenlaNoDBBuilder.COL_PayLoad, ZenlaNoDBBuilder.COL_PayLoad + "=?", new String[]{tag});
       
    }
    

    public int delete(String table,String tag)
    {
        // The key column comes from the table name: delete("IapAction", "7") matches IapActionID =
        // '7'.
        return getDatasourceWriter().delete(table, table + "ID=?", new String[]{tag});
    }


}
