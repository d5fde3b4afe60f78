/*
 * Shows an Appnext ad for a promotion and turns the ad's callbacks into a promotion result. show
 * checks permissions and picks the placement id from the promotion's action data. It then either
 * drives the shared Unity plugin or builds a native Appnext view that shows a bubble, with this
 * object as the callback target. The promotion, result callback, placement id and isShowing are
 * static so LiAppnextActivity can read and clear the same values. A promotion without a usable id
 * is reported at once without contacting Appnext.
 */
package com.renbedor.Appnext;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiJson.LiJSONException;

import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;
import com.appnext.AppnextPlugin;
import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.appnext.appnextsdk.PopupClickedInterface;
import com.appnext.appnextsdk.PopupClosedInterface;
import com.appnext.appnextsdk.PopupOpenedInterface;

public class LiAppnextManager implements OnAdLoadInterface, NoAdsInterface, PopupClosedInterface, PopupClickedInterface, PopupOpenedInterface {
    private static String TAG = "LiAppNextManager";
    /**
     * Created lazily on the first getInstance call.
     */
    static LiAppnextManager instance;

    private static String version = "1.0.0";
    Appnext appnext;
    static Promotion promotion;
    private Activity currentActivity;
    static LiPromotionResultCallback mLiPromotionResultCallback;

    /**
     * Static so LiAppnextActivity reads the same placement id; show() clears it first, so a
     * promotion with neither PID key ends with "No Placement Id".
     */
    protected static String appNextPlacementID = null;

    private AppnextPlugin mAppnextPlugin;

    private LinearLayout mLinearLayout;
    static boolean isShowing;
    protected static boolean isShowingActivity;

    /**
     * Registration happens once here because the plugin is a shared instance; on the native path
     * the callbacks are set instead on each new Appnext view in show.
     */
    private LiAppnextManager() {


        if (LiConfigInner.isUnity) {
            mAppnextPlugin = AppnextPlugin.instance();
            mAppnextPlugin.setAdLoadInterface(this);
            mAppnextPlugin.setNoAdsInterface(this);
            mAppnextPlugin.setPopupClickedCallback(this);
            mAppnextPlugin.setPopupClosedCallback(this);
            mAppnextPlugin.setPopupOpenedInterface(this);
        }
    }

    public static void init() {
        LiAppnextManager.getInstance();
    }

    /**
     * The version is logged only when the instance is first created.
     */
    public static LiAppnextManager getInstance() {
        if (instance == null) {
            instance = new LiAppnextManager();
            LiLogger.logInfo(TAG, "Initialize version " + version);
        }
        return instance;
    }

    /**
     * Every show overwrites the stored activity, callback and promotion, so only the latest
     * request's callback receives results.
     */
    public void show(Activity activity, Promotion promo, LiPromotionResultCallback liPromotionResultCallback) {
        currentActivity = activity;
        mLiPromotionResultCallback = liPromotionResultCallback;
        promotion = promo;
        // A permission failure reports Failed and returns before any view is counted or any SDK
        // call is made.
        if (!ThirdPartyManager.validatePermissions(promo, activity)) {
            mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Failed, LiPromotionResult.PromotionResultAppnext, "Missing Activity/permission declartion in manifest file");
            return;
        }
        appNextPlacementID = null;
        try {
            // The Android key wins over the iOS one, so action data holding both uses PID_Android.
            // If reading throws, the id stays null and the no-id branch below runs.
            if (promo.PromotionActionData.has("PID_Android")) {
                appNextPlacementID = promo.PromotionActionData.getString("PID_Android");
            } else if (promo.PromotionActionData.has("PID_iOS")) {
                appNextPlacementID = promo.PromotionActionData.getString("PID_iOS");
            }
        } catch (LiJSONException e) {
            LiLogger.logError(TAG + " show Interstitial ", e.getMessage(), e);
        }

        // An empty string is handled the same as a missing id.
        if (appNextPlacementID != null && !appNextPlacementID.isEmpty()) {
            if (LiConfigInner.isUnity) {
                LiLogger.logDebug(TAG, "Displaying Appnext using unity plugin for PID = " + appNextPlacementID);
                mAppnextPlugin.init(appNextPlacementID);
                LiLogger.logDebug(TAG, "Calling showPopup()");
                // As on the native path, the view is counted in popupClicked or popupClosed.
                mAppnextPlugin.showPopup();
            } else {
                appnext = new Appnext(activity);
                // currentActivity was set from activity at the top of show, so this runs whenever
                // activity is non-null.
                if (currentActivity != null) {
                    appnext.removeAllViews();
                }
                appnext.setAppID(appNextPlacementID);
                appnext.setAdLoadInterface(this);
                appnext.setNoAdsInterface(this);
                appnext.setPopupClickedCallback(this);
                appnext.setPopupClosedCallback(this);
                appnext.setPopupOpenedInterface(this);
                appnext.showBubble();
            }
        } else {
            // With no id the promotion still counts one view, with 0 as the second count, and is
            // reported as Succeded with PromotionResultStringInfo rather than as a failure.
            Promotion.updateViewUseCount(promotion, 1, 0);
            mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Succeded, LiPromotionResult.PromotionResultStringInfo, "No Placement Id");
        }
    }

    @Override
    public void popupOpened() {
        LiLogger.logDebug(TAG, "popupOpened");
        isShowing = true;
    }

    @Override
    public void popupClicked() {
        LiLogger.logDebug(TAG, "popupClicked");
        Promotion.updateViewUseCount(promotion, 1, 1);
        mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Succeded, LiPromotionResult.PromotionResultAppnext, "User Clicked");
        isShowing = false;
        // A stored layout is taken off its parent, and currentActivity is then dropped so the
        // manager stops referencing the host activity.
        if (mLinearLayout != null) {
            ViewGroup vg = (ViewGroup) mLinearLayout.getParent();
            vg.removeView(mLinearLayout);
        }
        currentActivity = null;
    }

    @Override
    public void popupClosed() {
        LiLogger.logDebug(TAG, "popupClosed");
        // Closing passes 0 as the second count, unlike popupClicked's 1, and reports the same
        // Succeded result and message.
        Promotion.updateViewUseCount(promotion, 1, 0);
        mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Succeded, LiPromotionResult.PromotionResultAppnext, "User Clicked");
        isShowing = false;
        if (mLinearLayout != null) {
            ViewGroup vg = (ViewGroup) mLinearLayout.getParent();
            vg.removeView(mLinearLayout);
        }
        currentActivity = null;
    }

    @Override
    public void noAds() {
        LiLogger.logDebug(TAG, "noAds");
        // Nothing was shown, so no view is counted; the caller is told there is no ad.
        if (mLiPromotionResultCallback != null)
            mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionAction.Failed, LiPromotionResult.PromotionResultAppnext, "No ads");
        // Unlike the popup callbacks, currentActivity is left as it is.
        isShowing = false;
    }

    @Override
    public void adLoaded() {
        LiLogger.logDebug(TAG, "adLoaded");
        // Only the Unity path shows on load; on the native path the bubble was already requested
        // by showBubble in show.
        if (LiConfigInner.isUnity) {
            if (!isShowing) {
                isShowing = true;
                mAppnextPlugin.showPopup();
            }
        }
    }
}
