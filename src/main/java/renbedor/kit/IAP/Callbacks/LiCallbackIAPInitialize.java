/*
 * Abstract hooks for the outcome of initialization: success, or errors tied to an item id.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.ZenlaNo.LiErrorHandler;

public abstract class LiCallbackIAPInitialize {

    public abstract void errorReceiver(String itemID, LiErrorHandler errors);
    public abstract void onSuccessfullyInit();

}
