/*
 * Handles the end of billing setup. It always logs completion and additionally logs the failure
 * message if setup did not succeed. In both cases it then starts a thread running
 * LiSendEmptyMessageRunnable.
 */
package renbedor.kit.IAP.managers;

import renbedor.ZenlaNo.LiLogger;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiIabResult;

class LiIabSetupListener implements LiIabHelper.OnIabSetupFinishedListener {
	@Override
	public void onIabSetupFinished(LiIabResult result) {

		LiLogger.logDebug(LiIAPmanager.TAG, "LiIabHelper Setup finished.");
		if (!result.isSuccess()) {
			LiLogger.logError("LiIAPmanager", "Failed starting IAB servies");
			LiLogger.logError("LiIAPmanager", result.getMessage());
		}

		new Thread(new LiSendEmptyMessageRunnable(this)).start();
	}
}
