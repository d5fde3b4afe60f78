package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

import com.renbedor.VirtualGood.VirtualGood;

/**
 This class defines the callback method for IAP virtual good request
 */
public abstract class LiCallbackVirtualGoodRequest {
    /**
     * Bound at construction; all callbacks from this object run where this handler runs.
     */
    private final Handler mHandler;
    
    public LiCallbackVirtualGoodRequest() {
        mHandler = LiIAPmanagerInterface.getHandler();
    }

    /** This event is sent when virtual good request process is finished
     @parameters action @see {@link renbedor.kit.IAP.IAP.LiIapAction}
     @parameter virtualGood  virtual good requested
     */
    public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood virtualGood);

    /**
     This event is sent when virtual good request fails
     @parameters action @see {@link renbedor.kit.IAP.IAP.LiIapAction}
     @parameter virtualGood  virtual good requested
     @parameter errors has the errors occurred while requesting virtual good
     */
    public abstract void onActionFailed(IAP.LiIapAction action, VirtualGood virtualGood, LiErrorHandler errors);

    /**
     * Defers onActionFailed to the handler thread instead of calling it directly.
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
     * Defers onActionFinisedSuccessfully to the handler thread.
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
