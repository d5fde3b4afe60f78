package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

import com.renbedor.VirtualGood.VirtualGood;

/**
 *This class defines the callback method for IAP virtual good purchase
 */
public abstract class LiCallbackIAPVirtualGoodPurchase {
    /**
     * Captured at construction; every post from this instance goes to this handler.
     */
    private final Handler mHandler;

    public LiCallbackIAPVirtualGoodPurchase() {
        mHandler = LiIAPmanagerInterface.getHandler();
    }

    /**
     This event is sent when purchase process is finished.
     @parameters action @see {@link renbedor.kit.IAP.IAP.LiIapAction}
     @parameter virtualGood  the purchased virtual good
     */
    public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood virtualGood);

    /**
     This event is sent when purchase fails.
     @parameters action @see {@link renbedor.kit.IAP.IAP.LiIapAction}
     @parameters virtualGood  the virtual good whose purchase failed
     @parameters errors error occurred while action processing
     */
    public abstract void onActionFailed(IAP.LiIapAction action, VirtualGood virtualGood, LiErrorHandler errors);

    /**
     * Posts the failure to the handler so onActionFailed never runs on the calling thread.
     */
    public void postActionFailed(final IAP.LiIapAction action, final VirtualGood virtualGood, final LiErrorHandler errors) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFailed(action,virtualGood,errors);
            }
        });
    }

    /**
     * Posts the success so onActionFinisedSuccessfully runs on the handler's thread, after the
     * caller returns.
     */
    public void postActionFinisedSuccessfully(final IAP.LiIapAction action, final VirtualGood virtualGood) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                onActionFinisedSuccessfully(action,virtualGood);
            }
        });
    }

}
