/*
 * Delivers a currency balance change to the subclass's onBalanceChanged by posting it on the
 * handler from LiIAPmanagerInterface, so the override runs there, not on the caller's thread.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

public abstract class LiCallbackIAPBalanceChanged {


    public void postPurchaseFinisedSuccessfully(final IAP.LiCurrency currency, final int newBalance) {
        LiIAPmanagerInterface.getHandler().post(new Runnable() {
            @Override
            public void run() {
                onBalanceChanged(currency, newBalance);
            }
        });
    }

    public abstract void onBalanceChanged(IAP.LiCurrency c, int balance);
}
