/*
 * Public face of the request machinery. Nearly every instance method is an override that only
 * calls the same method in LiObjRequestInner, and each static method forwards to the matching
 * static there, so behaviour, state and call order all live in that superclass. The LiField
 * overloads of addParametersArrayValue turn the field into a string with toString and then reach
 * the superclass's String-keyed overloads, so both key forms end in the same place.
 */
package renbedor.ZenlaNo.communication;

import android.database.Cursor;
import android.location.Location;

import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiField;
import renbedor.ZenlaNo.LiLocation;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;

public class LiObjRequest extends LiObjRequestInner {	
	/**
	 * Callback pair for an initialization step: one method runs on success, the other receives the
	 * LiErrorHandler on failure.
	 */
	public interface LiCallbackInitialize {
		void onCompleteInitialize();
		void onFailure(LiErrorHandler exception);
	}
	
	/**
	 * Kind of change handed to insertObject as its Action argument.
	 */
	public enum SAVE_ACTIONS {
		NON, ACTION_ADD, ACTION_UPDATE, ACTION_DELETE
	};
	
	public LiObjRequest() {
		super();
	}
	

	/**
	 * Returns the superclass's response directly, and any LiErrorHandler it throws reaches the
	 * caller unchanged.
	 */
	@Override
	public LiRequestConst.LiObjResponse startSync() throws LiErrorHandler {
		return super.startSync();
	}

	@Override
	public LiRequestConst.LiObjResponse doRequestLocaly() throws LiErrorHandler {
		return super.doRequestLocaly();
	}

	/**
	 * Returns the name/value pairs the superclass builds; both LiErrorHandler and LiJSONException
	 * propagate.
	 */
	@Override
	public List<NameValuePair> BuildWriteRequest()
			throws LiErrorHandler, LiJSONException {
		return super.BuildWriteRequest();
	}

	@Override
	public void setAction(LiRequestConst.RequestAction action) {
		super.setAction(action);
	}
	
	@Override
	public Cursor getCursor() {
		return super.getCursor();
	}

	@Override
	public void setRecordID(String recordId) {
		super.setRecordID(recordId);
	}

	@Override
	public void setIncrementedFields(LiJSONObject incrementedFields) {
		super.setIncrementedFields(incrementedFields);
	}

	@Override
	public void setClassName(String kClassName) {
		super.setClassName(kClassName);
	}

	/**
	 * Accepts any Object as the handler; its expected type is decided in LiObjRequestInner.
	 */
	@Override
	public void setCallback(Object callbackHandler) {
		super.setCallback(callbackHandler);
	}

	@Override
	public void setEnableOffline(boolean EnableOffline) {
		super.setEnableOffline(EnableOffline);
	}


	
	public void setReceivedObject(LiJSONObject receivedFields) {
	}


	@Override
	public void setParametersArrayValue(LiJSONObject dicionaryRepresentation)
			throws LiErrorHandler {
		super.setParametersArrayValue(dicionaryRepresentation);
	}
	
	@Override
	public void setStringParametersArray(String params) {
		super.setStringParametersArray(params);
	}
	
	@Override
	public void setQueryToRequest(LiQuery query) {
		super.setQueryToRequest(query);
	}

	@Override
	public void setRequestValues(List<NameValuePair> requestValues) {
		super.setRequestValues(requestValues);
	}

	@Override
	public void setFilePath(String filePath) {
		super.setFilePath(filePath);
	}

	@Override
	public void setFileFieldName(String fileFieldName) {
		super.setFileFieldName(fileFieldName);
	}

	/**
	 * Converts the field to its string name. The call then binds, at compile time, to whichever
	 * String-keyed overload of LiObjRequestInner best fits a LiLocation.
	 */
	@Override
	public void addParametersArrayValue(LiField liField, LiLocation object)
			throws LiErrorHandler {
		super.addParametersArrayValue(liField.toString(), object);	
	}

	@Override
	public void addParametersArrayValue(LiField liField, Object object)
			throws LiErrorHandler {
		super.addParametersArrayValue(liField.toString(),object);
	}
	
	@Override
	public void addParametersArrayValue(String liField, Object object)
			throws LiErrorHandler {
		super.addParametersArrayValue(liField,object);
	}
	
	/**
	 * Overload choice for primitives follows Java's rules: an int argument such as 7 picks the
	 * float overload instead of this double one, because float is the more specific widening
	 * target.
	 */
	@Override
	public void addParametersArrayValue(LiField liField, double d) throws LiErrorHandler {
		super.addParametersArrayValue(liField.toString(),d);
	}

	@Override
	public void addParametersArrayValue(String liField, double d) throws LiErrorHandler {
		super.addParametersArrayValue(liField,d);
	}

	/**
	 * Takes a boxed Boolean, so a primitive true or false is boxed and lands here rather than on
	 * the Object overload.
	 */
	@Override
	public void addParametersArrayValue(LiField liField, Boolean b) throws LiErrorHandler {
		super.addParametersArrayValue(liField.toString(), b);
	}

	@Override
	public void addParametersArrayValue(String liField, Boolean b) throws LiErrorHandler {
		super.addParametersArrayValue(liField, b);
	}

	@Override
	public void addParametersArrayValue(LiField liField, String value)
			throws LiErrorHandler {
		super.addParametersArrayValue(liField.toString(),value);
	}
	
	@Override
	public void addParametersArrayValue(String liField, String value)
			throws LiErrorHandler {
		super.addParametersArrayValue(liField,value);
	}

	@Override
	public void addParametersArrayValue(LiField liField, float value) throws LiErrorHandler {
		super.addParametersArrayValue(liField.toString(), value);
	}

	@Override
	public void addParametersArrayValue(String liField, float value) throws LiErrorHandler {
		super.addParametersArrayValue(liField, value);
	}

	/**
	 * Date and GregorianCalendar values each have their own overloads, so neither falls back to
	 * the Object one.
	 */
	@Override
	public void addParametersArrayValue(LiField liField, Date date)
			throws LiErrorHandler {
		super.addParametersArrayValue(liField.toString(), date);
	}

	@Override
	public void addParametersArrayValue(String liField, Date date)
			throws LiErrorHandler {
		super.addParametersArrayValue(liField, date);
	}

	@Override
	public void addParametersArrayValue(LiField liField, GregorianCalendar calendar)
			throws LiErrorHandler {
		super.addParametersArrayValue(liField.toString(), calendar);
	}

	@Override
	public void addParametersArrayValue(String liField, GregorianCalendar calendar)
			throws LiErrorHandler {
		super.addParametersArrayValue(liField, calendar);
	}
	
	@Override
	public void setGet(LiRequestConst.QueryKind Get) {
		super.setGet(Get);
	}
	
	@Override
	public void setFileFieldName(LiField liField) {
		super.setFileFieldName(liField);
	}
	
	@Override
	public void setRequestID(String requestID) {
		super.setRequestID(requestID);
	}
	
	@Override
	public void setSignedData(String signedData) {
		super.setSignedData(signedData);
	}	
	
	@Override
	public void setOnlyCount() {
		super.setOnlyCount();
	}
	
	@Override
	public LiRequestConst.LiObjResponse startASync() {
		return super.startASync();
	}
	
	@Override
	public void GetWithRawQuery(String tableName, String selection,
			String[] selectionArgs) {
		super.GetWithRawQuery(tableName,selection,selectionArgs);
	}
	
	@Override
	public void setAddedObject(Object AddedObj) {
		super.setAddedObject(AddedObj);
	}
	
	/**
	 * The static forwards from here down go straight to the same-named statics of
	 * LiObjRequestInner. Statics are not overridden, so calling them through either class runs the
	 * same code.
	 */
	public static void loadCurrentUser(String UserID) {
		LiObjRequestInner.loadCurrentUser(UserID);
	}
	
	@Override
	public void  setLocation(Location location) {
		super.setLocation(location);
	}
	
	public static void DeleteUnlistedIds(String kClassName, String requestID,
			ArrayList<String> idsToDelete) {
		LiObjRequestInner.DeleteUnlistedIds(kClassName,requestID,idsToDelete);	
	}
	
	public static Cursor GetRawSQL(String selection, String[] selectionArgs){
		return LiObjRequestInner.GetRawSQL(selection,selectionArgs);
	}
	
	public static void RemoveAWScredentials() {
		LiObjRequestInner.RemoveAWScredentials();
	}
	
	/**
	 * Synchronized on LiObjRequest.class, so the two deletion overloads here exclude each other.
	 * Calls made directly on LiObjRequestInner do not take this lock.
	 */
	public static synchronized int deleteItemsAccordingToClassName(
			String kClassName) throws LiErrorHandler, LiJSONException {
		return LiObjRequestInner.deleteItemsAccordingToClassName(kClassName);
	}
	
	public static synchronized int deleteItemsAccordingToClassName(
			String kClassName, LiFilters filter) throws LiErrorHandler,
			LiJSONException {
		// Adds the fixed third argument 1 when forwarding, while the single-argument overload
		// above passes only the class name.
		return LiObjRequestInner.deleteItemsAccordingToClassName(kClassName,filter,1);
	}
	
	/**
	 * Sets the superclass's postpone flag; call releaseActions to lift it.
	 */
	public static void postponeActions() {
		LiObjRequestInner.setPostponeActions(true);
	}

	public static void releaseActions() {
		// The flag is cleared before returnToOnline is called, so anything that call starts
		// already sees it false.
		LiObjRequestInner.setPostponeActions(false);
		ZenlaNoManager.returnToOnline();
	}
	
	@Override
	public LiJSONObject removeUserFieldsFromRequest(LiJSONObject jObj) {
		return super.removeUserFieldsFromRequest(jObj);
	}
	
	/**
	 * Returns the superclass's long result unchanged; LiErrorHandler and LiJSONException
	 * propagate.
	 */
	public static long insertObject(String kClassName, LiJSONObject fieldsData, SAVE_ACTIONS  Action, String reqID) throws LiErrorHandler, LiJSONException{
		return LiObjRequestInner.insertObject(kClassName, fieldsData, Action, reqID);
	}

	
}
