/*
 * Holds the fields of one promotion together with the LiFieldPromotion enum that names them, plus
 * a lookup from a string to an enum constant. Each constant registers itself in the static
 * stringMap under its toString name while the enum initializes. As a result, getLiFieldPromotion
 * finds exact constant names and returns null for anything else.
 */
package com.renbedor.Promotion;

import renbedor.ZenlaNo.LiField;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class PromotionData {
    /**
     * Filled by the enum constructors and keyed by constant name. Initializing the enum reads this
     * field, which runs PromotionData's static initializers first, so the map already exists.
     */
    protected static Map<String, LiFieldPromotion> stringMap = new HashMap<String, LiFieldPromotion>();

    public static boolean EnableOffline = true;

    public enum LiFieldPromotion implements LiField {
        Promotion_None, PromotionID,
        PromotionIdentifier,
        PromotionLastUpdate,
        PromotionName,
        PromotionAppEvent,
        PromotionMaxPerUser,
        PromotionMaxPerDay,
        PromotionPriority,
        PromotionShowImmediately,
        PromotionShowOnce,
        PromotionGender,
        PromotionSpendProfile,
        PromotionUseProfile,
        PromotionCountry,
        PromotionAge,
        PromotionStartTime,
        PromotionEndTime,
        PromotionFilterParameters,
        PromotionType,
        PromotionActionKind,
        PromotionActionData,
        PromotionImage,
        PromotionButton,
        PromotionEligible,
        PromotionViews,
        PromotionUsed,
        PromotionViewedToday,
        PromotionContentIdentifier,
        PromotionWaitingToBeViewed,
        PromotionAndroidBundleMin,
        PromotionAndroidBundleMax;

        /**
         * An enum constructor may not read the enum's own non-constant statics, but it may use
         * this outer static map, which is why the registry lives outside the enum.
         */
        LiFieldPromotion() {
            stringMap.put(this.toString(), this);
        }

        public static LiFieldPromotion getLiFieldPromotion(String value) {
            // Matching is exact and case-sensitive: "PromotionID" returns PromotionID, while
            // "promotionid" returns null.
            return stringMap.get(value);
        }
    }

    protected static Map<String, Object> promotionCallbacks = new HashMap<String, Object>();


    public static final String kClassName = "Promotion";

    /**
     * Every enum constant except Promotion_None has a public field of the same name here, though
     * not in the same order.
     */
    public String PromotionID;
    public  String PromotionIdentifier;
    public  GregorianCalendar PromotionLastUpdate;
    public  String PromotionName;
    public  LiEventManager.EventActions PromotionAppEvent;
    public  int PromotionMaxPerUser;
    public  int PromotionMaxPerDay;
    public  int PromotionPriority;
    /**
     * These two are boxed Boolean, so they start as null, unlike the int, float and boolean
     * fields, which start at 0 or false.
     */
    public Boolean PromotionShowImmediately;
    public Boolean PromotionShowOnce;
    public  int PromotionGender;
    public  LiJSONArray PromotionSpendProfile;
    public  LiJSONArray PromotionUseProfile;
    public  String PromotionCountry;
    public  String PromotionContentIdentifier;
    public  String PromotionAge;
    public  GregorianCalendar PromotionStartTime;
    public  GregorianCalendar PromotionEndTime;
    public  LiJSONObject PromotionFilterParameters;
    public  String PromotionType;
    public LiEventManager.Actionkind PromotionActionKind;
    /**
     * The ad activities read their settings from this object, for example MMedia_Android,
     * MMedia_iOS and SP_Type.
     */
    public LiJSONObject PromotionActionData;
    public String PromotionImage;
    public  String PromotionButton;
    public  int PromotionEligible;
    public  int PromotionViews;
    public  int PromotionUsed;
    public  int PromotionViewedToday;
    public float PromotionAndroidBundleMin;
    public float PromotionAndroidBundleMax;
    public boolean PromotionWaitingToBeViewed;
}
