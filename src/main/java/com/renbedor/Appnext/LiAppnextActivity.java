/*
 * Shows an Appnext popup through the shared plugin inside its own activity, reading the placement
 * id, promotion and result callback from static fields of LiAppnextManager. onCreate initialises
 * the plugin and asks for the popup at once. The click, close and no-ad callbacks report to the
 * stored callback and finish the activity. onDestroy then resets the shared fields it uses, so the
 * next show starts from empty state.
 */
package com.renbedor.Appnext;

import android.app.Activity;
import android.os.Bundle;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;

import com.renbedor.Promotion.Promotion;
import com.appnext.AppnextPlugin;
import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.appnext.appnextsdk.PopupClickedInterface;
import com.appnext.appnextsdk.PopupClosedInterface;
import com.appnext.appnextsdk.PopupOpenedInterface;

public class LiAppnextActivity extends Activity implements OnAdLoadInterface, NoAdsInterface, PopupClosedInterface, PopupClickedInterface, PopupOpenedInterface {

    private static String TAG = "LiSponsorPay";

    AppnextPlugin mAppnextPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppnextPlugin = AppnextPlugin.instance();
        LiLogger.logDebug(TAG, "Displaying Appnext using unity plugin for PID = " + LiAppnextManager.appNextPlacementID);
        mAppnextPlugin.init(LiAppnextManager.appNextPlacementID);
        LiLogger.logDebug(TAG, "Calling showPopup()");
        // The view is counted in popupClicked or popupClosed, not on request.
        mAppnextPlugin.showPopup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LiAppnextManager.isShowingActivity = false;
        LiAppnextManager.appNextPlacementID = null;
        LiAppnextManager.promotion = null;
        LiAppnextManager.isShowing = false;
        LiAppnextManager.mLiPromotionResultCallback = null;

    }


    @Override
    public void popupOpened() {
        LiLogger.logDebug(TAG, "popupOpened");
        LiAppnextManager.isShowing = true;
    }

    @Override
    public void popupClicked() {
        LiLogger.logDebug(TAG, "popupClicked");
        // A click passes 1 for both counts, while popupClosed passes 0 as the second one.
        Promotion.updateViewUseCount(LiAppnextManager.promotion, 1, 1);
        // This call has no null check, unlike the one in noAds, so the callback must still be set
        // when the popup is clicked.
        LiAppnextManager.mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Succeded, LiPromotionCallback.LiPromotionResult.PromotionResultAppnext, "User Clicked");
        LiAppnextManager.isShowing = false;
        this.finish();
    }

    @Override
    public void popupClosed() {
        LiLogger.logDebug(TAG, "popupClosed");
        Promotion.updateViewUseCount(LiAppnextManager.promotion, 1, 0);
        LiAppnextManager.mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Succeded, LiPromotionCallback.LiPromotionResult.PromotionResultAppnext, "User Clicked");
        LiAppnextManager.isShowing = false;
        this.finish();
    }

    @Override
    public void noAds() {
        LiLogger.logDebug(TAG, "noAds");
        // Nothing was shown, so no view is counted; the caller is told there is no ad.
        if (LiAppnextManager.mLiPromotionResultCallback != null)
            LiAppnextManager.mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Failed, LiPromotionCallback.LiPromotionResult.PromotionResultAppnext, "No ads");
        LiAppnextManager.isShowing = false;
        this.finish();
    }

    @Override
    public void adLoaded() {
        LiLogger.logDebug(TAG, "adLoaded");
        if (LiConfigInner.isUnity) {
            // isShowing is set before showPopup so a second adLoaded while the popup is up does
            // not request another one.
            if (!LiAppnextManager.isShowing) {
                LiAppnextManager.isShowing = true;
                mAppnextPlugin.showPopup();
            }
        }
    }
}
