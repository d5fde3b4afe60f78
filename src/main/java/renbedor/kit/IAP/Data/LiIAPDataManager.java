/*
 * Holds static IAP catalog state that subclasses share across the process. It keeps currency, good
 * and category lists, lookup maps keyed by strings, SKU details by key, and purchase callbacks.
 * Since every field is static, all instances and subclasses see the same collections.
 */
package renbedor.kit.IAP.Data;

import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiIAPDataManager extends ZenlaNoManager {

/**
 * Starts null, unlike the map and category collections, so readers must check for null until a
 * list is assigned.
 */
public static List<VirtualCurrency> virtualCurrencyList = null ;

/**
 * Also starts null, so the same null check applies before iterating.
 */
public static List<VirtualGood> virtualGoodList = null ;

    public static List<VirtualGoodCategory> virtualGoodCategoryList = new ArrayList<VirtualGoodCategory>();

    protected static Map<String, Integer> virtualGoodKeyMap = new HashMap<String, Integer>();

    protected static Map<String, VirtualCurrency> virtualCurrencyKeyToObjectMap = new HashMap<String, VirtualCurrency>();

    protected static Map<String, VirtualCurrency> virtualCurrencyIdentifierKeyToObject = new HashMap<String, VirtualCurrency>();

    public static Map<String, LiSkuDetails> skuDetailsMap = new HashMap<String, LiSkuDetails>();

    protected static Map<String, VirtualGood> virtualGoodIdentifierKeyToObject = new HashMap<String, VirtualGood>();

    protected static Map<String, VirtualCurrency> virtualCurrencyDealsKeyMap = new HashMap<String, VirtualCurrency>();

    protected static Map<String, VirtualGood> virtualGoodDealsKeyMap = new HashMap<String, VirtualGood>();

    /**
     * Keyed by string, so different requests can each hold their own purchase callback, alongside
     * the single shared mLiCallbackIAPPurchase.
     */
    protected static Map<String, LiCallbackIAPPurchase> mLiCallbackIAPRequestMap = new HashMap<String, LiCallbackIAPPurchase>();

    /**
     * Static, so one callback is shared by every instance and the latest assignment replaces the
     * previous one.
     */
    protected static LiCallbackIAPPurchase mLiCallbackIAPPurchase;
}
