/*
 * Plays a Chartboost interstitial for a promotion and maps the SDK's delegate calls onto a
 * promotion result. show tears down the SDK session tied to any previous activity and starts a new
 * one on the given activity with the configured app id and signature. It then picks the location
 * from the promotion's action data, caches the interstitial if needed and shows it. Close, click
 * and load failure feed the stored callback and view counts, while the remaining delegate methods
 * only log or return true.
 */
package com.renbedor.Chartboost;

import android.app.Activity;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiJson.LiJSONException;

import com.renbedor.Promotion.Promotion;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class LiChartboostManager implements ChartboostDelegate {

    private static String TAG = "LiChartboostManager";
    static LiChartboostManager instance;

    private static String version = "1.0.0";

    /**
     * One shared Chartboost object, taken when the manager is built and reused for every show.
     */
    Chartboost cb = Chartboost.sharedChartboost();


    private Promotion promotion;
    private Activity currentActivity;
    LiPromotionResultCallback mLiPromotionResultCallback;

    public static void init() {
        getInstance();
    }

    /**
     * Unlike creation, the version line is logged on every call, including each init.
     */
    public static LiChartboostManager getInstance() {
        if (instance == null) {
            instance = new LiChartboostManager();
        }

        LiLogger.logInfo(TAG, "Initialize version " + version);
        return instance;
    }

    private LiChartboostManager() {
    }


    public void show(Activity activity, Promotion promo, LiPromotionResultCallback liPromotionResultCallback) {

        // A previous activity is stopped and destroyed in the SDK before the new one is started,
        // so only one activity is attached at a time.
        if (currentActivity != null) {
            clearInterstitialActivity();
        }
        currentActivity = activity;
        mLiPromotionResultCallback = liPromotionResultCallback;

        // onCreate, onStart and startSession run in that order on every show, with this object as
        // delegate.
        cb.onCreate(currentActivity, LiConfigInner.getCahartboostId(), LiConfigInner.getCahartboostSignature(), this);
        cb.onStart(currentActivity);
        cb.startSession();
        promotion = promo;

        // With neither CB key the location stays "None", and CB_Android is used even when CB_iOS
        // also exists. A read error also leaves "None".
        String location = "None";
        try {
            if (promo.PromotionActionData.has("CB_Android")) {
                location = promo.PromotionActionData.getString("CB_Android");
            } else if (promo.PromotionActionData.has("CB_iOS")) {
                location = promo.PromotionActionData.getString("CB_iOS");
            }
        } catch (LiJSONException e) {
            LiLogger.logError(TAG + " show Interstitial ", e.getMessage(), e);
        }

        // Only a key whose value is empty becomes "Default"; a missing key keeps "None".
        if (location.isEmpty()) {
            location = "Default";
        }

        // Caching is requested only when nothing is cached for this location; showInterstitial is
        // called right after either way.
        if (!cb.hasCachedInterstitial(location))
            cb.cacheInterstitial(location);

        LiLogger.logInfo(TAG, "show Interstitial: " + location);
        cb.showInterstitial(location);
    }

    /**
     * Passes the back press to the SDK and returns its answer.
     */
    public boolean onBackPressed() {
        return cb.onBackPressed();
    }

    private void clearInterstitialActivity() {
        // The back press, stop and destroy all target the old activity, before currentActivity is
        // cleared.
        cb.onBackPressed();
        cb.onStop(currentActivity);
        cb.onDestroy(currentActivity);
        currentActivity = null;
    }

    @Override
    public void didCloseInterstitial(String location) {
        LiLogger.logInfo(TAG, "didCloseInterstitial " + location);
        // Closing counts one view with 0 as the second count and reports Cancelled; a click counts
        // 1 and reports Succeded.
        Promotion.updateViewUseCount(promotion, 1, 0);
        mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Cancelled, LiPromotionResult.PromotionResultChartboost, "User Cancelled");

    }

    @Override
    public void didClickInterstitial(String location) {
        LiLogger.logInfo(TAG, "didClickInterstitial " + location);
        Promotion.updateViewUseCount(promotion, 1, 1);
        mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Succeded, LiPromotionResult.PromotionResultChartboost, "User Clicked");
    }

    @Override
    public void didDismissInterstitial(String location) {
        LiLogger.logInfo(TAG, "didDismissInterstitial " + location);
    }

    @Override
    public void didCacheInterstitial(String location) {
        LiLogger.logInfo(TAG, "didCacheInterstitial " + location);
    }

    @Override
    public void didCacheMoreApps() {
        LiLogger.logInfo(TAG, "didCacheMoreApps");
    }

    @Override
    public void didClickMoreApps() {
        LiLogger.logInfo(TAG, "didClickMoreApps");
    }

    @Override
    public void didCloseMoreApps() {
        LiLogger.logInfo(TAG, "didCloseMoreApps");
    }

    @Override
    public void didDismissMoreApps() {
        LiLogger.logInfo(TAG, "didDismissMoreApps");
    }

    @Override
    public void didFailToLoadInterstitial(String location) {
        LiLogger.logInfo(TAG, "didFailToLoadInterstitial " + location);
        // A failed load reports Failed without touching the view counts.
        mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Failed, LiPromotionResult.PromotionResultChartboost, "Failed To Open");
    }

    @Override
    public void didFailToLoadMoreApps() {
        LiLogger.logInfo(TAG, "didFailToLoadMoreApps");
    }

    @Override
    public void didShowInterstitial(String location) {
        LiLogger.logInfo(TAG, "didShowInterstitial " + location);
    }

    @Override
    public void didShowMoreApps() {
        LiLogger.logInfo(TAG, "didShowMoreApps");
    }

    @Override
    public boolean shouldDisplayInterstitial(String location) {
        LiLogger.logInfo(TAG, "shouldDisplayInterstitial " + location);
        return true;
    }

    @Override
    public boolean shouldDisplayLoadingViewForMoreApps() {
        return true;
    }

    @Override
    public boolean shouldDisplayMoreApps() {
        return true;
    }

    /**
     * Like the other should methods this returns true, so the SDK may request and display
     * interstitials and more-apps at any time, including the first session.
     */
    @Override
    public boolean shouldRequestInterstitial(String location) {
        LiLogger.logInfo(TAG, "shouldRequestInterstitial " + location);
        return true;
    }

    @Override
    public boolean shouldRequestInterstitialsInFirstSession() {
        return true;
    }

    @Override
    public boolean shouldRequestMoreApps() {
        return true;
    }


}
