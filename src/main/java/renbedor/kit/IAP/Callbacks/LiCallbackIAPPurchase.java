package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;
import renbedor.kit.IAP.Data.VirtualItem;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

/**
 *This class defines the callback method for IAP purchase
 */
public abstract class LiCallbackIAPPurchase {
    /**
     * The handler is taken once at construction, so callbacks go to the handler current when this
     * object was made.
     */
    private final Handler mHandler;

    public LiCallbackIAPPurchase() {
        mHandler = LiIAPmanagerInterface.getHandler();
    }

    /**
     * This event is sent when purchase process is finished.
     *
     * @parameter action @see {@link renbedor.kit.IAP.IAP.LiIapAction}
     * @parameter item  the purchased virtual item
     */
    public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualItem item);

    /**
     * This event is sent when  purchase fails.
     *
     * @parameter action @see {@link renbedor.kit.IAP.IAP.LiIapAction}
     * @parameters item  the virtual item whose purchase failed
     * @parameters errors error occurred while action processing
     */
    public abstract void onActionFailed(IAP.LiIapAction action, final VirtualItem item, LiErrorHandler errors);

    /**
     * Logs and delivers the failure on the handler thread. The item must hold either a currency or
     * a good. When vcItem is null, vgItem is read without a check.
     */
    public void postActionFailed(final IAP.LiIapAction action, final VirtualItem item, final LiErrorHandler errors) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A currency item is logged by its currency id, any other item by its good id.
                String objectID = item.vcItem == null ? item.vgItem.VirtualGoodID : item.vcItem.VirtualCurrencyID;
                LiLogger.logError(LiCallbackIAPPurchase.class.getSimpleName(), objectID);
                onActionFailed(action, item, errors);
            }
        });
    }

    /**
     * Delivers success asynchronously on the handler captured at construction.
     */
    public void postActionFinisedSuccessfully(final IAP.LiIapAction action, final VirtualItem item) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFinisedSuccessfully(action, item);
            }
        });
    }

}
