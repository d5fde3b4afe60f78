package renbedor.ZenlaNo.promotion.sessions;

import com.renbedor.Promotion.Promotion;

import java.util.List;

/**
 * 
 * Callback for showing promotions once they become available <br>
 * Make sure to call LiEventManager.setPromoCallback()
 */
public abstract class LiPromotionCallback {

    /**
     * The result values come in pairs for main and secondary currency, so a handler must cover
     * both of each kind.
     */
    public enum LiPromotionResult {
        PromotionResultLinkOpened,
        PromotionResultStringInfo,
        PromotionResultGiveMainCurrencyVirtualCurrency,
        PromotionResultGiveSeconedaryCurrencyVirtualCurrency,
        PromotionResultGiveVirtualGood,
        PromotionResultDealMainVirtualCurrency,
        PromotionResultDealSeconedaryVirtualCurrency,
        PromotionResultDealVirtualGood,
        PromotionResultNothing,
        PromotionResultTrialPay,
        PromotionResultSuperSonic,
        PromotionResultSponorPay,
        PromotionResultAppnext,
        PromotionResultMMedia,
        PromotionResultChartboost,
        PromotionResultAarki
    }

    /**
     * Reported to LiPromotionResultCallback together with a LiPromotionResult describing what the
     * promotion did.
     */
    public enum LiPromotionAction {
        Cancelled,
        Succeded,
        Failed
    }

    public interface LiPromotionResultCallback {

        /**
         * Post when recieved results
         *
         * @param Action
         *            - what was the result of the action
         * @param Result
         *            - the result type
         * @param data
         *            - data object
         */
        public void onPromotionResultCallback(LiPromotionAction Action, LiPromotionResult Result, Object data);
    }
    
    /**
     * Called when LiPromotion is available.
     *
     * @param promotions
     */
    public abstract void onHasPromotionToDisplay(List<Promotion> promotions);

    /**
     * Post the available promotions on the main thread
     *
     * @param promotions
     */
    synchronized void postHasPromotionToDisplay(final List<Promotion>promotions) {
        // The post goes to the main looper, so onHasPromotionToDisplay always runs on the main
        // thread whichever thread fired the event.
        LiEventManager.mHandler.post(new Runnable() {

            @Override
            public void run() {
                onHasPromotionToDisplay(promotions);
            }
        });
    }
}
