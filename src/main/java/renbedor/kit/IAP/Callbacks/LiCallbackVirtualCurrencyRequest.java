package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

/**
 This class defines the callback method for virtual currency blance request
 */

public abstract class LiCallbackVirtualCurrencyRequest {
    /**
     * Taken from the IAP manager when this object is built. Later changes to the manager's handler
     * do not affect this instance.
     */
    private final Handler mHandler;
    
    public LiCallbackVirtualCurrencyRequest() {
        mHandler = LiIAPmanagerInterface.getHandler();
    }

    /**
     This event is sent when balance request process is finished
     @parameters action @see {@link renbedor.kit.IAP.IAP.LiIapAction}
     @parameter coinBalance  balance of virtual currency
     */
    public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, int coinBalance, IAP.LiCurrency currency);

    /**
     This event is sent when balance request fails.
     @parameters action @see {@link renbedor.kit.IAP.IAP.LiIapAction}
     @parameter coinBalance  amount of virtual currency involved in the request
     @parameter errors has the errors occurred while requesting balance
     */
    public abstract void onActionFailed(IAP.LiIapAction action, int coinBalance, IAP.LiCurrency currency, LiErrorHandler errors);

    /**
     * Hands the failure, with balance and currency, to the handler thread.
     */
    public void postActionFailed(final IAP.LiIapAction action, final int coinBalance, final IAP.LiCurrency currency, final LiErrorHandler errors) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFailed(action,coinBalance,currency,errors);
            }
        });
    }

    /**
     * Hands the balance result to the handler thread. The arguments are final so the posted
     * Runnable can capture them.
     */
    public void postActionFinisedSuccessfully(final IAP.LiIapAction action, final int coinBalance, final IAP.LiCurrency currency) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFinisedSuccessfully(action,coinBalance,currency);
            }
        });
    }

}
