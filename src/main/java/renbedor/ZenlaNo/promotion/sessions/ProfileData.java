package renbedor.ZenlaNo.promotion.sessions;

import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

/***
 * 
 * this class hold all the data about the user during the current session 
 * and upadate server when needed
 *
 */
public class ProfileData extends ProfileDataData{
	
	/**
	 * Lazily created by getInstance; setInstance can replace it, and the static update methods
	 * always read whichever object is current.
	 */
	private static ProfileData instance  = null; 

	/***
	 * constructor for profile data object
	 */
	private ProfileData()
	{
		super();
		// "0" marks the shared session profile; the public constructor that takes an id leaves
		// every other field at the Java default, including null enums and JSON.
		ProfileDataID = "0";
		//a. ProfileDataSpendProfile - the spending profile of the user 
		ProfileDataSpendProfile =  Renbedor.LiSpendingProfile.Zombie;
		//b. ProfileDataUseProfile - the using profile of the user
		ProfileDataUseProfile = Renbedor.LiUsageProfile.Civilan;
		//c. ProfileDataUseMax - the maximum interval the user use the app.
		// the default value is 0 to know what was the user first interval
		ProfileDataUseMax = 0;
		//d. ProfileDataUseCount - number of times the user use the app
		ProfileDataUseCount = 0;
		//e. ProfileDataUseTotal - total time the user use this app
		ProfileDataUseTotal = 0;
		//f. ProfileDataSpendTotal - total amount of money the user spent on this app
		ProfileDataSpendTotal = 0;
		//g. ProfileDataLevel - the last level the user achieved
		ProfileDataLevel = new String();
		//h. ProfileDataSpendAvg - an avarage amount of money the user spend 
		ProfileDataSpendAvg = 0;
		//i. ProfileDataUseAvg - an avarage time the user use the app
		ProfileDataUseAvg = 0;
		//j. ProfileDataSpendCount - how many time the user bought some thing in the app 
		ProfileDataSpendCount = 0;
		//k. ProfileDataSpendMax - maximum money the user spent in a single purchase
		ProfileDataSpendMax = 0;
		//l. ProfileDataAge- the age of the user
		ProfileDataAge = 0;
		//m. ProfileDataGender - the gender of the user
		ProfileDataGender = 0;
		//n. ProfileDataLastUpdate - last update of the ProfileData
		ProfileDataLastUpdate = new GregorianCalendar();
		// Epoch zero means the profile has never been updated; initInstance overwrites it only
		// when the JSON carries a value.
		ProfileDataLastUpdate.setTimeInMillis(0);
		//o. ProfileDataCountry - name of a country
		ProfileDataCountry = new String();
		ProfileDataJson = new LiJSONObject();	
		ProfileDataTZ = 0;



		// These counters and strings are never serialized by dictionaryRepresentation, so they
		// only survive through initInstance reading them back.
		ProfileDataVGBuyCounter = 0;
		ProfileDataLastUsedVG = "";
		ProfileDataLastPurchasedVG = "";	
		ProfileDataNotEnoughBalance = false;
		ProfileDataLastPurchasedVC = "";
		// The offset computed here is whole hours: integer division turns a +5:30 zone (19,800,000
		// ms) into 5, not 5.5.
		calcTimeZone();

	}
	public static ProfileData init (LiJSONObject jObject) throws LiJSONException{ 
		return getInstance().initInstance(jObject);
	}
	/**
	 * Fields whose key is missing keep their current value, except Country and Json, which are
	 * reset to empty. Passing null throws a NullPointerException on the first has().
	 */
	private ProfileData initInstance(LiJSONObject jObject) throws LiJSONException {
		// The incoming JSON becomes the baseline for the next delta, so the first update after
		// init sends only fields that differ from it.
		previousDictionary =  jObject;
		if(jObject.has(LiFieldProfileData.ProfileDataSpendProfile))
			ProfileDataSpendProfile = Renbedor.LiSpendingProfile.values()[jObject.getInt(LiFieldProfileData.ProfileDataSpendProfile)];
		if(jObject.has(LiFieldProfileData.ProfileDataUseProfile))
			ProfileDataUseProfile = Renbedor.LiUsageProfile.values()[jObject.getInt(LiFieldProfileData.ProfileDataUseProfile)] ;
		if(jObject.has(LiFieldProfileData.ProfileDataUseMax))
			ProfileDataUseMax = (float) jObject.getFloat(LiFieldProfileData.ProfileDataUseMax);
		if(jObject.has(LiFieldProfileData.ProfileDataUseCount))
			ProfileDataUseCount = (float) jObject.getFloat(LiFieldProfileData.ProfileDataUseCount);
		if(jObject.has(LiFieldProfileData.ProfileDataUseTotal))
			ProfileDataUseTotal = (float) jObject.getFloat(LiFieldProfileData.ProfileDataUseTotal);
		if(jObject.has(LiFieldProfileData.ProfileDataSpendTotal))
			ProfileDataSpendTotal = (float) jObject.getFloat(LiFieldProfileData.ProfileDataSpendTotal);
		if(jObject.has(LiFieldProfileData.ProfileDataLevel))
			ProfileDataLevel = jObject.getString(LiFieldProfileData.ProfileDataLevel);
		if(jObject.has(LiFieldProfileData.ProfileDataSpendAvg))
			ProfileDataSpendAvg = (float) jObject.getFloat(LiFieldProfileData.ProfileDataSpendAvg);
		if(jObject.has(LiFieldProfileData.ProfileDataUseAvg))
			ProfileDataUseAvg = (float) jObject.getFloat(LiFieldProfileData.ProfileDataUseAvg);
		if(jObject.has(LiFieldProfileData.ProfileDataSpendCount))
			ProfileDataSpendCount = (float) jObject.getFloat(LiFieldProfileData.ProfileDataSpendCount);
		if(jObject.has(LiFieldProfileData.ProfileDataSpendMax))
			ProfileDataSpendMax = (float) jObject.getFloat(LiFieldProfileData.ProfileDataSpendMax);
		if(jObject.has(LiFieldProfileData.ProfileDataAge))
			ProfileDataAge = jObject.getInt(LiFieldProfileData.ProfileDataAge);
		if(jObject.has(LiFieldProfileData.ProfileDataGender))
			ProfileDataGender = jObject.getInt(LiFieldProfileData.ProfileDataGender);
		if(jObject.has(LiFieldProfileData.ProfileDataTZ))
			ProfileDataTZ = (float) jObject.getFloat(LiFieldProfileData.ProfileDataTZ);
		if(jObject.has(LiFieldProfileData.ProfileDataLastUpdate))
		{
			ProfileDataLastUpdate = new GregorianCalendar();
			ProfileDataLastUpdate.setTimeInMillis(jObject.getLong( LiFieldProfileData.ProfileDataLastUpdate));
		}
		if(jObject.has(LiFieldProfileData.ProfileDataCountry))
			ProfileDataCountry = jObject.getString(LiFieldProfileData.ProfileDataCountry);
		else
			ProfileDataCountry = "";
		if(jObject.has(LiFieldProfileData.ProfileDataJson))
		{
			// Json may arrive as a nested object or as serialized text; any other type leaves the
			// previous value unchanged. A nested object is copied, so that later changes to it are
			// not made in the baseline too.
			Object value = jObject.get(LiFieldProfileData.ProfileDataJson);
			if(value instanceof LiJSONObject)
				ProfileDataJson = new LiJSONObject(value.toString());
			else if(value instanceof String)
				ProfileDataJson = new LiJSONObject((String)value);
		}
		else
			ProfileDataJson = new LiJSONObject();	

		if(jObject.has(LiFieldProfileData.ProfileDataLastUsedVG))
			ProfileDataLastUsedVG = jObject.getString(LiFieldProfileData.ProfileDataLastUsedVG);
		if(jObject.has(LiFieldProfileData.ProfileDataLastPurchasedVG))
			ProfileDataLastPurchasedVG = jObject.getString(LiFieldProfileData.ProfileDataLastPurchasedVG);
		if(jObject.has(LiFieldProfileData.ProfileDataLastPurchasedVC))
			ProfileDataLastPurchasedVC = jObject.getString(LiFieldProfileData.ProfileDataLastPurchasedVC);
		if(jObject.has(LiFieldProfileData.ProfileDataVGBuyCounter))
			ProfileDataVGBuyCounter = jObject.getInt(LiFieldProfileData.ProfileDataVGBuyCounter);
		if(jObject.has(LiFieldProfileData.ProfileDataNotEnoughBalance))
			ProfileDataNotEnoughBalance = jObject.getBoolean(LiFieldProfileData.ProfileDataNotEnoughBalance);
		// Any TZ read from the JSON above is discarded and replaced with the device's current
		// whole-hour offset.
		calcTimeZone();
		return this;

	}
	/***
	 * C'tor -  Creates user profile data object
	 * @param _ProfileDataID
	 */
	public ProfileData (String _ProfileDataID)
	{
		ProfileDataID = _ProfileDataID;
	}
	private void calcTimeZone()
	{	
		TimeZone tz = TimeZone.getDefault();
		// The returned name is ignored; only the offset is used.
		tz.getDisplayName();
		ProfileDataTZ = tz.getOffset(System.currentTimeMillis())/1000/3600;

	}
	private LiJSONObject previousDictionary;
	public LiJSONObject dictionaryRepresentationToUpdate() throws LiJSONException
	{
		return dictionaryRepresentation(true);
	}
	public LiJSONObject dictionaryRepresentation() throws LiJSONException
	{
		return dictionaryRepresentation(false);
	}
	/***
	 * 
	 * @param isSending - determine if the json will be just with values that need to be upraded in the server
	 * @return a map that describe this ProfileData
	 */
	private LiJSONObject dictionaryRepresentation(boolean isSending) throws LiJSONException
	{

		LiJSONObject dictionary = new LiJSONObject();
		dictionary.put(LiFieldProfileData.ProfileDataID,ProfileDataID);
		dictionary.put(LiFieldProfileData.ProfileDataSpendProfile, ProfileDataSpendProfile.ordinal());
		dictionary.put(LiFieldProfileData.ProfileDataUseProfile,ProfileDataUseProfile.ordinal());
		dictionary.put(LiFieldProfileData.ProfileDataUseMax,ProfileDataUseMax);
		dictionary.put(LiFieldProfileData.ProfileDataUseCount,ProfileDataUseCount);
		dictionary.put(LiFieldProfileData.ProfileDataUseTotal,ProfileDataUseTotal);
		dictionary.put(LiFieldProfileData.ProfileDataSpendTotal,ProfileDataSpendTotal);
		dictionary.put(LiFieldProfileData.ProfileDataLevel,ProfileDataLevel);
		// The three average-like values go through onlyTwoDecimalPlaces as strings. That keeps the
		// delta comparison stable when float noise changes only later digits.
		dictionary.put(LiFieldProfileData.ProfileDataTZ,LiUtility.onlyTwoDecimalPlaces(String.valueOf(ProfileDataTZ)));
		dictionary.put(LiFieldProfileData.ProfileDataSpendAvg,LiUtility.onlyTwoDecimalPlaces(String.valueOf(ProfileDataSpendAvg)));
		dictionary.put(LiFieldProfileData.ProfileDataUseAvg,LiUtility.onlyTwoDecimalPlaces(String.valueOf(ProfileDataUseAvg)));
		dictionary.put(LiFieldProfileData.ProfileDataSpendCount,ProfileDataSpendCount);
		dictionary.put(LiFieldProfileData.ProfileDataSpendMax,ProfileDataSpendMax);
		// Age, gender and country appear only in the full local snapshot and are never pushed in
		// an update.
		if(!isSending)
		{
			dictionary.put(LiFieldProfileData.ProfileDataAge,ProfileDataAge);
			dictionary.put(LiFieldProfileData.ProfileDataGender,ProfileDataGender);
			dictionary.put(LiFieldProfileData.ProfileDataCountry,ProfileDataCountry);
		}
		if(ProfileDataJson!=null)
			dictionary.put(LiFieldProfileData.ProfileDataJson,ProfileDataJson);

		if(isSending)
			dictionary =  getDeltaValues(dictionary);
		return dictionary;
	}
	/**
	 * This mutates previousDictionary. Once a delta is built, the sent values become the new
	 * baseline even if the request later fails. With no baseline, the full dictionary is returned.
	 */
	private LiJSONObject getDeltaValues(LiJSONObject dictionary) throws LiJSONException {
		if(previousDictionary ==null)
			return dictionary;
		Iterator<String>iter =	previousDictionary.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			// Values are compared through String.valueOf, so 3 and "3" count as equal and nested
			// JSON is compared by its text form.
			if(dictionary.has(key) && ((String.valueOf(dictionary.get(key)).equals(String.valueOf(previousDictionary.get(key))))))
				dictionary.remove(key);
		}
		// The baseline keeps the text of each sent value, so a nested object changed later still
		// differs from it.
		iter =	dictionary.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			previousDictionary.put(key, String.valueOf(dictionary.get(key)));
		}
		return dictionary;
	}
	/**
	 * Builds one per-promotion record under the k* short keys; every field is written each time.
	 */
	private LiJSONObject putValues(int eligible,int view,int  used,int  viewToday,boolean isWaiting,long date) throws LiJSONException
	{
		LiJSONObject json = new LiJSONObject();
		json.put(kPromotionEligible, eligible);
		json.put(kPromotionView, view);
		json.put(kPromotionUsed, used);
		json.put(kPromotionViewedToday, viewToday);
		json.put(kPromotionIsWaiting, isWaiting);
		json.put(kPromotionDate, date);

		return json;
	}

	/**
	 * reset the viewed Today counter 
	 * @throws LiJSONException
	 * @throws LiErrorHandler 
	 */
	public void resetPromotionViewedTodayCounter() throws LiJSONException, LiErrorHandler
	{
		// Outside development mode this does nothing, so the daily counters are never reset here
		// in production.
		if(!ZenlaNoManager.isDevelopmentMode)
		{
			return;
		}
		if(ProfileDataJson.has(kPromotionData))
		{
			// The map is removed and rebuilt, so when it is empty the PD key stays removed from
			// ProfileDataJson.
			LiJSONObject promotionDataObjects = (LiJSONObject) ProfileDataJson.remove(kPromotionData);
			LiJSONObject item,result;
			if(promotionDataObjects.length() > 0)
			{
				result = new LiJSONObject();
				Iterator<String> iter = promotionDataObjects.keys();
				String Id;
				while (iter.hasNext()) {
					Id = iter.next();
					item = (LiJSONObject) promotionDataObjects.get(Id);
					item.remove(kPromotionDate);
					item.remove(kPromotionViewedToday);
					item.put(kPromotionViewedToday, 0);
					// Resetting also restamps the date with the current time, in milliseconds
					// since the epoch.
					item.put(kPromotionDate, new Date().getTime());
					result.put(Id, item);
				}
				ProfileDataJson.put(ProfileDataData.kPromotionData, result);
			}

		}
	}
	/***
	 * 
	 * @param request The request to server 
	 */
	private static void addTimeZone(LiObjRequest request) throws LiErrorHandler {
		TimeZone tz = TimeZone.getDefault();
		tz.getDisplayName();
		// Unlike calcTimeZone, this uses float division and keeps fractional zones, e.g.
		// 19,800,000 ms gives 5.5.
		float ProfileDataTZ = tz.getOffset(System.currentTimeMillis())/1000.0F/3600.0F;

		float oldTime =  ZenlaNoManager.getSharedPrefrences().getFloatValueFromSharedPref(LiFieldProfileData.ProfileDataTZ.toString());
		// TZ is sent only when it differs from the value stored in shared preferences, and it is
		// saved there at once, before the request runs.
		if(oldTime != ProfileDataTZ)
		{
			request.addParametersArrayValue(LiFieldProfileData.ProfileDataTZ.toString(), ProfileDataTZ);
			ZenlaNoManager.getSharedPrefrences().putFloatValueToSharedPref(LiFieldProfileData.ProfileDataTZ.toString(), ProfileDataTZ);
		}
	}

	/***
	 * This method synchronouslys update a profile data server using the renbedor server
	 * @return LiObjResponse object containing the status of the request.
	 */
	public static LiRequestConst.LiObjResponse updateProfile() throws LiErrorHandler, LiJSONException
	{
		LiObjRequest request = new LiObjRequest();
		request.setClassName(kClassName);
		request.setAction(LiRequestConst.RequestAction.UPDATE_PROFILE_DATA);
		// Only fields changed since the last delta are sent; the "_id" added afterwards is always
		// present.
		request.setParametersArrayValue(getInstance().dictionaryRepresentationToUpdate());
		request.addParametersArrayValue("_id",Renbedor.getCurrentUser().UserID);
		addTimeZone(request);
		return request.startSync();

	}

	/***
	 * This method asynchronouslys update a profile data server using the renbedor server
	 * in this method cache update also
	 */
	public static void updateProfileAsync() throws LiErrorHandler, LiJSONException
	{
		LiObjRequest request = new LiObjRequest();
		request.setClassName(kClassName);
		request.setAction(LiRequestConst.RequestAction.UPDATE_PROFILE_DATA);
		request.setParametersArrayValue(getInstance().dictionaryRepresentationToUpdate());
		request.addParametersArrayValue("_id",Renbedor.getCurrentUser().UserID);
		addTimeZone(request);
		request.startASync();
		// The full snapshot is cached right after the async start, without waiting for the
		// server's reply.
		ZenlaNoManager.getSharedPrefrences().putMapValueToSharedPref(getInstance().dictionaryRepresentation(), LiRequestConst.getUserProfilePrefs());
	}

	public static  ProfileData getInstance() 
	{
		// Not synchronized, so concurrent first calls can each create a separate instance.
		if(instance == null)
			instance = new ProfileData();
		return instance;
	}

	public static void setInstance(ProfileData instance) {
		ProfileData.instance = instance;
	}



}
