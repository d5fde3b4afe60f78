/*
 * Models an in-app purchase record and converts it between a database cursor row, a local
 * request's parameter list, JSON dictionaries and a table schema. An instance is made with zero
 * and empty defaults, read from a cursor through initWithCursor, or given only an ID.
 * AddIapActionLocaly builds an ADD_IAP_ACTION request, fills it through addValuesToLiObjRequest
 * and runs it locally. createDB lists the table columns under the same LiFieldIapAction names that
 * the cursor reader and the serializers use. The linked User, VirtualGood and VirtualCurrency are
 * built from joined columns only at level 0; at deeper levels they keep just their IDs, which
 * stops the nesting after one step.
 */
package renbedor.kit.IAP.IapAction;

import android.database.Cursor;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.GregorianCalendar;

/**
 * Extends IapActionData, which supplies the LiFieldIapAction field names and the shared
 * currentUser that the no-argument constructor reads.
 */
public class IapAction extends IapActionData{


/**
 * Stores this record by running a local request tagged with the ADD_IAP_ACTION action and the
 * class name "IapAction". The ID is not one of the parameters sent, which fits the auto-increment
 * primary key declared in createDB. The null check in the helper never fires here, because the
 * item passed is this.
 */
public LiRequestConst.LiObjResponse AddIapActionLocaly() throws LiErrorHandler{
	LiObjRequest request = new LiObjRequest();
	request.setAction(LiRequestConst.RequestAction.ADD_IAP_ACTION);
	request.setClassName("IapAction");
	// The helper returns the same request object it was given, so this reassignment changes
	// nothing.
	request =  addValuesToLiObjRequest(this,request);
	return request.doRequestLocaly();
}


    /**
     * Starts every scalar at zero, false or an empty string, and attaches the record to
     * IapActionData.currentUser. The good and currency placeholders get ID "0", the same value
     * createDB gives as the default for those foreign-key columns.
     */
    public IapAction(){

        this.IapActionID = "0";
        this.IapActionPrice = 0 ;
        this.IapActionCredit = 0 ;
        this.IapActionReceipt = "";
        this.IapActionKind = 0 ;
        this.IapActionPlatform = 0 ;
        this.IapActionIsOnline = false ;
        this.IapActionIsSandBox = false ;
        // A new GregorianCalendar starts at the current time, so the next line resets it to the
        // epoch, matching the DATE column default of 0.
        this.IapActionLocalPurchaseDate=new GregorianCalendar();
        this.IapActionLocalPurchaseDate.setTimeInMillis(0);
        this.IapActionQuantity = 0 ;
        this.IapActionUser = IapActionData.currentUser;
        this.IapActionVirtualGood = new VirtualGood("0");
        this.IapActionVirtualCurrency = new VirtualCurrency("0");
        this.IapActionRelatedVirtualGood  = "";
        this.IapActionRelatedVirtualGoodQuantity  = 0 ;
        this.IapActionSignedData   = "";
        this.IapActionCurrencyKind =  0 ;
        this.IapActionTPAction="";
    }

    /**
     * Reads at level 0, so linked objects are built in full from joined columns. No defaults are
     * set first, so any field whose column is absent keeps its Java default: null for references,
     * 0 or false otherwise.
     */
    public IapAction(Cursor acursor) throws LiJSONException{
        this.initWithCursor(acursor,0);
    }
    public IapAction(Cursor acursor,int level) throws LiJSONException{
        this.initWithCursor(acursor,level);
    }

    /**
     * Sets only the ID. The user, good and currency stay null, which addValuesToLiObjRequest turns
     * into empty strings but which both dictionary methods dereference directly.
     */
    public IapAction(String _itemID){
        this.IapActionID = _itemID;
    }


    /**
     * Uses an empty prefix, so column names must match the field names exactly.
     */
    public IapAction initWithCursor(Cursor cursor,int level) throws LiJSONException{
        return this.initWithCursor(cursor, "",level);
    }

    /**
     * Looks up each column as prefix plus field name. For example, prefix "X" reads the price from
     * column "XIapActionPrice". A lookup of -1 means the column is absent, and that field is left
     * as it was, so a partial projection keeps earlier values. Returns this so the call can be
     * chained.
     */
    public IapAction initWithCursor(Cursor cursor, String prefix,int level) throws LiJSONException{
        int index;
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionID.toString());
        if(index!=-1)
            this.IapActionID = cursor.getString(index);
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionPrice.toString());
        if(index!=-1)
            this.IapActionPrice =  cursor.getFloat(index);
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionCredit.toString());
        if(index!=-1)
            this.IapActionCredit = cursor.getInt(index);
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionCurrencyKind.toString());
        if(index!=-1)
            this.IapActionCurrencyKind = cursor.getInt(index);
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionRelatedVirtualGoodQuantity.toString());
        if(index!=-1)
            this.IapActionRelatedVirtualGoodQuantity = cursor.getInt(index);
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionRelatedVirtualGood.toString());
        if(index!=-1)
            this.IapActionRelatedVirtualGood  = cursor.getString(index);
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionReceipt.toString());
        if(index!=-1)
            this.IapActionReceipt = cursor.getString(index);
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionKind.toString());
        if(index!=-1)
            this.IapActionKind = cursor.getInt(index);
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionPlatform.toString());
        if(index!=-1)
            this.IapActionPlatform = cursor.getInt(index);
        // Booleans are stored as text. Boolean.valueOf returns true only for "true" in any letter
        // case, so any other stored text, such as "1", sets the flag to false. A null value leaves
        // the field unchanged.
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionIsOnline.toString());
        if(index!=-1)
        {
            String temp = cursor.getString(index);
            // "-1" marks an unset boolean
            if(temp!=null && !"-1".equals(temp))
                this.IapActionIsOnline = Boolean.valueOf(temp);
        }
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionIsSandBox.toString());
        if(index!=-1)
        {
            String temp = cursor.getString(index);
            if(temp!=null && !"-1".equals(temp))
                this.IapActionIsSandBox = Boolean.valueOf(temp);
        }

        // The date is stored as epoch milliseconds. Each read builds a fresh calendar, so records
        // read from a cursor never share a date object.
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionLocalPurchaseDate.toString());
        if(index!=-1)
        {
            long temp = cursor.getLong(index);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(temp);
            this.IapActionLocalPurchaseDate = gc;
        }	index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionQuantity.toString());
        if(index!=-1)
            this.IapActionQuantity = cursor.getInt(index);
        // At level 0 the User is built from the same cursor, using the bare field name as its
        // column prefix, not this call's prefix combined with it. It receives level+1, so its own
        // linked objects stay as IDs. At any other level, the column holds only the foreign-key
        // ID.
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionUser.toString());
        if(index!=-1){
            if(level == 0)
                this.IapActionUser = new User(cursor, IapActionData.LiFieldIapAction.IapActionUser.toString(), level+1);
            else
                this.IapActionUser = new User(cursor.getString(index));
        }
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionVirtualGood.toString());
        if(index!=-1){
            if(level == 0)
                this.IapActionVirtualGood = new VirtualGood(cursor, IapActionData.LiFieldIapAction.IapActionVirtualGood.toString(), level+1);
            else
                this.IapActionVirtualGood = new VirtualGood(cursor.getString(index));
        }
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionVirtualCurrency.toString());
        if(index!=-1){
            if(level == 0)
                this.IapActionVirtualCurrency = new VirtualCurrency(cursor, IapActionData.LiFieldIapAction.IapActionVirtualCurrency.toString(), level+1);
            else
                this.IapActionVirtualCurrency = new VirtualCurrency(cursor.getString(index));
        }
        // The column named IapActionData fills IapActionSignedData. The serializers and createDB
        // use that same name for this value.
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionData.toString());
        if(index!=-1)
            this.IapActionSignedData  = cursor.getString(index);
        index = cursor.getColumnIndex(prefix + IapActionData.LiFieldIapAction.IapActionTPAction.toString());
        if(index!=-1)
            this.IapActionTPAction  = cursor.getString(index);

        return this;
    }

    /**
     * Copies field by field and shares the same calendar and related-object references with item.
     * Returns the copied ID.
     */
    public String initWithObject(IapAction item){
        this.IapActionID = item.IapActionID;
        this.IapActionPrice = item.IapActionPrice;
        this.IapActionCredit = item.IapActionCredit;
        this.IapActionCurrencyKind = item.IapActionCurrencyKind;
        this.IapActionReceipt = item.IapActionReceipt;
        this.IapActionKind = item.IapActionKind;
        this.IapActionPlatform = item.IapActionPlatform;
        this.IapActionIsOnline = item.IapActionIsOnline;
        this.IapActionIsSandBox = item.IapActionIsSandBox;
        this.IapActionLocalPurchaseDate = item.IapActionLocalPurchaseDate;
        this.IapActionQuantity = item.IapActionQuantity;
        this.IapActionUser = item.IapActionUser;
        this.IapActionVirtualGood = item.IapActionVirtualGood;
        this.IapActionVirtualCurrency = item.IapActionVirtualCurrency;
        this.IapActionRelatedVirtualGood = item.IapActionRelatedVirtualGood;
        this.IapActionRelatedVirtualGoodQuantity = item.IapActionRelatedVirtualGoodQuantity;
        this.IapActionSignedData = item.IapActionSignedData;
        this.IapActionTPAction = item.IapActionTPAction;
        return this.IapActionID;
    }

    /**
     * Builds the parameter list for a local insert. Each linked object is reduced to its ID, or to
     * "" when the object or its ID is null. The ID itself is not sent. A null item throws
     * NULL_ITEM.
     */
    private static LiObjRequest addValuesToLiObjRequest(IapAction item,LiObjRequest r) throws LiErrorHandler{
        if(item == null)
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.NULL_ITEM);
        r.addParametersArrayValue(LiFieldIapAction.IapActionPrice, item.IapActionPrice);
        r.addParametersArrayValue(LiFieldIapAction.IapActionCredit, item.IapActionCredit);
        r.addParametersArrayValue(LiFieldIapAction.IapActionCurrencyKind, item.IapActionCurrencyKind);

        if(item.IapActionUser != null && item.IapActionUser.UserID != null)
            r.addParametersArrayValue(LiFieldIapAction.IapActionUser, item.IapActionUser.UserID);
        else
            r.addParametersArrayValue(LiFieldIapAction.IapActionUser, "");

        if(item.IapActionVirtualGood != null && item.IapActionVirtualGood.VirtualGoodID != null)
            r.addParametersArrayValue(LiFieldIapAction.IapActionVirtualGood, item.IapActionVirtualGood.VirtualGoodID);
        else
            r.addParametersArrayValue(LiFieldIapAction.IapActionVirtualGood, "");

        // The receipt, related good and TPAction are passed as they are, with no null or empty
        // check.
        r.addParametersArrayValue(LiFieldIapAction.IapActionReceipt, item.IapActionReceipt);
        r.addParametersArrayValue(LiFieldIapAction.IapActionKind, item.IapActionKind);

        if(item.IapActionVirtualCurrency != null && item.IapActionVirtualCurrency.VirtualCurrencyID != null)
            r.addParametersArrayValue(LiFieldIapAction.IapActionVirtualCurrency, item.IapActionVirtualCurrency.VirtualCurrencyID);
        else
            r.addParametersArrayValue(LiFieldIapAction.IapActionVirtualCurrency, "");

        r.addParametersArrayValue(LiFieldIapAction.IapActionPlatform, item.IapActionPlatform);
        r.addParametersArrayValue(LiFieldIapAction.IapActionIsOnline, item.IapActionIsOnline);
        r.addParametersArrayValue(LiFieldIapAction.IapActionIsSandBox, item.IapActionIsSandBox);

        // The calendar object is passed as it is, while both JSON methods convert it with
        // LiUtility first.
        r.addParametersArrayValue(LiFieldIapAction.IapActionLocalPurchaseDate, item.IapActionLocalPurchaseDate);
        r.addParametersArrayValue(LiFieldIapAction.IapActionQuantity, item.IapActionQuantity);
        r.addParametersArrayValue(LiFieldIapAction.IapActionRelatedVirtualGood, item.IapActionRelatedVirtualGood);
        r.addParametersArrayValue(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity, item.IapActionRelatedVirtualGoodQuantity);
        r.addParametersArrayValue(LiFieldIapAction.IapActionTPAction, item.IapActionTPAction);
        // Signed data is added only when it is non-null and non-empty, so an empty value leaves
        // the parameter out entirely instead of sending "".
        if(item.IapActionSignedData != null && item.IapActionSignedData.length() > 0)
            r.addParametersArrayValue(LiFieldIapAction.IapActionData, item.IapActionSignedData);
        return r;
    }

    /**
     * Writes every field, including the ID, with each linked object reduced to its ID. The user,
     * good and currency must all be non-null, because their IDs are read here without checks.
     */
    public LiJSONObject dictionaryRepresentation() throws LiJSONException, LiErrorHandler{
        LiJSONObject json = new LiJSONObject();

        json.put(LiFieldIapAction.IapActionID, this.IapActionID);
        json.put(LiFieldIapAction.IapActionPrice, this.IapActionPrice);
        json.put(LiFieldIapAction.IapActionCredit, this.IapActionCredit);
        json.put(LiFieldIapAction.IapActionCurrencyKind, this.IapActionCurrencyKind);
        json.put(LiFieldIapAction.IapActionReceipt, this.IapActionReceipt);
        json.put(LiFieldIapAction.IapActionKind, this.IapActionKind);
        json.put(LiFieldIapAction.IapActionPlatform, this.IapActionPlatform);
        json.put(LiFieldIapAction.IapActionIsOnline, this.IapActionIsOnline);
        json.put(LiFieldIapAction.IapActionIsSandBox, this.IapActionIsSandBox);
        // The date goes through LiUtility's conversion instead of being stored as a raw calendar.
        json.put(LiFieldIapAction.IapActionLocalPurchaseDate, LiUtility.convertDateToDictionaryRepresenataion(this.IapActionLocalPurchaseDate));
        json.put(LiFieldIapAction.IapActionQuantity, this.IapActionQuantity);

        json.put(LiFieldIapAction.IapActionUser, this.IapActionUser.UserID);
        json.put(LiFieldIapAction.IapActionVirtualGood, this.IapActionVirtualGood.VirtualGoodID);
        json.put(LiFieldIapAction.IapActionVirtualCurrency, this.IapActionVirtualCurrency.VirtualCurrencyID);
        json.put(LiFieldIapAction.IapActionRelatedVirtualGood, this.IapActionRelatedVirtualGood);
        json.put(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity, this.IapActionRelatedVirtualGoodQuantity);
        json.put(IapActionData.LiFieldIapAction.IapActionData, this.IapActionSignedData);
        json.put(IapActionData.LiFieldIapAction.IapActionTPAction, this.IapActionTPAction);
        return json ;

    }

    /**
     * Produces the same keys and values as dictionaryRepresentation, one entry at a time, and
     * differs only in not declaring LiErrorHandler. The same non-null requirement applies to the
     * three linked objects.
     */
    public LiJSONObject dictionaryRepresentationToServer() throws LiJSONException{
        LiJSONObject json = new LiJSONObject();
        json.put(LiFieldIapAction.IapActionID, this.IapActionID);
        json.put(LiFieldIapAction.IapActionPrice, this.IapActionPrice);
        json.put(LiFieldIapAction.IapActionCredit, this.IapActionCredit);
        json.put(LiFieldIapAction.IapActionCurrencyKind, this.IapActionCurrencyKind);
        json.put(LiFieldIapAction.IapActionReceipt, this.IapActionReceipt);
        json.put(LiFieldIapAction.IapActionKind, this.IapActionKind);
        json.put(LiFieldIapAction.IapActionPlatform, this.IapActionPlatform);
        json.put(LiFieldIapAction.IapActionIsOnline, this.IapActionIsOnline);
        json.put(LiFieldIapAction.IapActionIsSandBox, this.IapActionIsSandBox);
        json.put(LiFieldIapAction.IapActionLocalPurchaseDate, LiUtility.convertDateToDictionaryRepresenataion(this.IapActionLocalPurchaseDate));
        json.put(LiFieldIapAction.IapActionQuantity, this.IapActionQuantity);

        json.put(LiFieldIapAction.IapActionUser, this.IapActionUser.UserID);
        json.put(LiFieldIapAction.IapActionVirtualGood, this.IapActionVirtualGood.VirtualGoodID);
        json.put(LiFieldIapAction.IapActionVirtualCurrency, this.IapActionVirtualCurrency.VirtualCurrencyID);
        json.put(LiFieldIapAction.IapActionRelatedVirtualGood, this.IapActionRelatedVirtualGood);
        json.put(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity, this.IapActionRelatedVirtualGoodQuantity);
        json.put(IapActionData.LiFieldIapAction.IapActionData, this.IapActionSignedData);
        json.put(IapActionData.LiFieldIapAction.IapActionTPAction, this.IapActionTPAction);
        return json ;
    }

    /**
     * Describes the table. It gives the class name under "LiClassName", then each column with a
     * ZenlaNoDBmanager type constant and a default value. Each foreign-key type is FOREIGN_KEY
     * with the target class name appended, such as "_User", and defaults to "0".
     */
    public static LiDbObject createDB(){
        LiDbObject json = new LiDbObject();

        json.put("LiClassName","IapAction");
        json.put(LiFieldIapAction.IapActionID, ZenlaNoDBmanager.PRIMARY_KEY_AUTO_INCREMENT, 0);
        json.put(LiFieldIapAction.IapActionPrice, ZenlaNoDBmanager.REAL, 0F);
        json.put(LiFieldIapAction.IapActionCredit, ZenlaNoDBmanager.INTEGER, 0);
        json.put(LiFieldIapAction.IapActionCurrencyKind, ZenlaNoDBmanager.INTEGER, 0);
        json.put(LiFieldIapAction.IapActionUser, ZenlaNoDBmanager.FOREIGN_KEY+"_User", "0");
        json.put(LiFieldIapAction.IapActionVirtualGood, ZenlaNoDBmanager.FOREIGN_KEY+"_VirtualGood", "0");
        json.put(LiFieldIapAction.IapActionReceipt, ZenlaNoDBmanager.TEXT, "");
        json.put(LiFieldIapAction.IapActionKind, ZenlaNoDBmanager.INTEGER, 0);
        json.put(LiFieldIapAction.IapActionVirtualCurrency, ZenlaNoDBmanager.FOREIGN_KEY+"_VirtualCurrency", "0");
        json.put(LiFieldIapAction.IapActionPlatform, ZenlaNoDBmanager.INTEGER, 0);
        // The column default for both flags is true, while the no-argument constructor starts both
        // at false.
        json.put(LiFieldIapAction.IapActionIsOnline, ZenlaNoDBmanager.BOOL, true);
        json.put(LiFieldIapAction.IapActionIsSandBox, ZenlaNoDBmanager.BOOL, true);
        // The default of 0 is the epoch, the same instant the no-argument constructor sets.
        json.put(LiFieldIapAction.IapActionLocalPurchaseDate, ZenlaNoDBmanager.DATE, 0);
        json.put(LiFieldIapAction.IapActionQuantity, ZenlaNoDBmanager.INTEGER, 0);
        json.put(LiFieldIapAction.IapActionRelatedVirtualGood, ZenlaNoDBmanager.TEXT, "");
        json.put(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity, ZenlaNoDBmanager.INTEGER, 0);
        json.put(IapActionData.LiFieldIapAction.IapActionData, ZenlaNoDBmanager.TEXT, "");
        // This request-ID column has no matching field. initWithCursor never reads it, and
        // addValuesToLiObjRequest never sets it.
        json.put(ZenlaNoDBBuilder.COL_REQUEST_ID, ZenlaNoDBmanager.TEXT, "");
        json.put(LiFieldIapAction.IapActionTPAction, ZenlaNoDBmanager.TEXT, "");

        return json;
    }



}
