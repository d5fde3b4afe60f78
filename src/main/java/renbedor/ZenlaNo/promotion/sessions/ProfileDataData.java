/*
 * Holds the field names, short promotion keys and per-user values that ProfileData fills from
 * server JSON and sends back in update requests. The LiFieldProfileData enum also lets a JSON key
 * string be mapped back to its field through stringMap.
 */
package renbedor.ZenlaNo.promotion.sessions;

import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.LiField;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class ProfileDataData {
	/**
	 * Keys for the per-promotion entries stored under kPromotionData inside ProfileDataJson, where
	 * each entry sits under its promotion id.
	 */
	public static final String kPromotionData = "PD"; 
	public static final String kPromotionId = "PId";
	public static final String kPromotionView = "PV";
	public static final String kPromotionUsed = "PU";
	public static final String kPromotionEligible = "PE";
	public static final String kPromotionViewedToday = "PVTD";
	public static final String kPromotionIsWaiting = "PW";
	public static final String kPromotionDate = "Pdate";

	public static final String kClassName = "ProfileData";
	//ProfileData properties
	public enum LiFieldProfileData implements LiField
	{
		ProfileDataNone,
		ProfileDataID,
		ProfileDataSpendProfile,
		ProfileDataUseProfile,
		ProfileDataUseMax,
		ProfileDataUseCount,
		ProfileDataUseTotal,
		ProfileDataSpendTotal,
		ProfileDataLevel,
		ProfileDataSpendAvg,
		ProfileDataUseAvg,
		ProfileDataSpendCount,
		ProfileDataSpendMax,
		ProfileDataAge,
		ProfileDataGender,
		ProfileDataLastUpdate,
		ProfileDataCountry,
		ProfileDataVGBuyCounter,
		ProfileDataLastUsedVG,
		ProfileDataLastPurchasedVG,
		ProfileDataNotEnoughBalance,
		ProfileDataLastPurchasedVC,
		ProfileDataJson,
		ProfileDataTZ,
		GameName,
		FailedCount,
		WinCount,
		Score,
		Bonus;
		LiFieldProfileData()
		{
			// Each constant registers itself under its name. The map lives in the outer class
			// because an enum constructor may not touch the enum's own non-constant static fields.
			stringMap.put(toString(), this);
		}
		public static LiFieldProfileData getLiFieldProfileData(String key)
		{
			// Yields null for a key that matches no constant.
			return stringMap.get(key);
		}
	}
	protected static Map<String,LiFieldProfileData> stringMap = new HashMap<String,LiFieldProfileData>();

	//ProfileData properties
	public Renbedor.LiSpendingProfile ProfileDataSpendProfile;
	/**
	 * Both profiles are stored as ordinals and read back with values()[index], so reordering their
	 * constants changes the meaning of saved data.
	 */
	public Renbedor.LiUsageProfile ProfileDataUseProfile;
	protected String ProfileDataID;
	//ProfileDataUse
	public float ProfileDataUseMax;
	public float ProfileDataUseCount;
	public float ProfileDataUseTotal;
	//ProfileDataSpend
	public float ProfileDataSpendTotal;
	//LastLevel
	public String ProfileDataLevel;
	public float ProfileDataSpendAvg;
	public float ProfileDataUseAvg;
	public float ProfileDataSpendCount;
	public float ProfileDataSpendMax;
	public int ProfileDataAge;
	public int ProfileDataGender;
	/**
	 * Stays at epoch zero until the server JSON supplies a millisecond time.
	 */
	public GregorianCalendar ProfileDataLastUpdate;
	public String ProfileDataCountry;
	public LiJSONObject ProfileDataJson;
	/**
	 * Offset from UTC in hours. ProfileData recomputes it from the device time zone with integer
	 * division, which drops fractional hours.
	 */
	public float ProfileDataTZ;
	public boolean ProfileDataNotEnoughBalance;
	public int ProfileDataVGBuyCounter;
	public String ProfileDataLastUsedVG;
	public String ProfileDataLastPurchasedVG;
	public String ProfileDataLastPurchasedVC;



}
