/*
 * Abstract receiver for an IAP action and the errors it raised.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.kit.IAP.IAP;

public abstract class LiCallbackIAPErrors {

    public abstract void errorReceiver(IAP.LiIapAction action, LiErrorHandler errors);

}
