/*
 * Static public facade over promotion handling that forwards each call to LiPromoManagerInner or
 * to Promotion's static methods and keeps no state of its own. Only
 * checkAndReturnPromotionForEvent does work here: it wraps the event name in a JSON object and
 * asks for a promotion matching a CUSTOM event.
 */
package com.renbedor.Promotion;

import android.app.Activity;

import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import java.util.List;

public class LiPromoManager extends ZenlaNoManager {

    private static String TAG = LiPromoManager.class.getCanonicalName();

    public static boolean checkPromos(LiEventManager.EventActions event, IAP.LiCurrency triggerCurrency, Object data) {
        // data is cast to LiJSONObject, so a non-null object of any other type throws
        // ClassCastException here.
        return LiPromoManagerInner.checkPromos(event, triggerCurrency, (LiJSONObject) data);
    }


    public static void resetPromotion() {
        LiPromoManagerInner.resetPromotion();
    }

    public static void getPromotions(LiRequestConst.RequestCallback.LiCallbackGetPromotion callback) throws LiErrorHandler {
        LiPromoManagerInner.getPromotions(callback);
    }

    public static List<Promotion> getAvailablePromotions() {
        return Promotion.getAvailablePromotions();
    }


    public static void resetPromotionViewTodayCounter() {
        LiPromoManagerInner.resetPromotionViewTodayCounter();
    }

    public static void getPromotions() throws LiErrorHandler {
        LiPromoManagerInner.getPromotions();
    }

    public static void dismissAllPromotion() {
        Promotion.dismissAllPromotion();
    }

    public static void raiseCustomEvent(String eventName) {
        LiPromoManagerInner.raiseCustomEvent(eventName);
    }

    /**
     * Unlike the one-argument overload, this one also passes an activity and a result callback
     * through.
     */
    public static void raiseCustomEvent(String eventName, Activity activity, LiPromotionCallback.LiPromotionResultCallback resultCallback) {
        LiPromoManagerInner.raiseCustomEvent(eventName, activity, resultCallback);
    }

    public static Promotion checkAndReturnPromotionForEvent(String eventName) {
        LiJSONObject data;
        try {
            data = new LiJSONObject();
            data.put(LiPromoManagerInner.CUSTOME_NAME, eventName);
            // For example, "level_up" becomes an object with CUSTOME_NAME set to "level_up",
            // checked as EventActions.CUSTOM. If building the object throws a JSON exception, the
            // exception is swallowed and null is returned.
            return LiPromoManagerInner.checkAndReturnPromotionForEvent(LiEventManager.EventActions.CUSTOM, data);
        } catch (LiJSONException e) {
        }

        return null;
    }
}
