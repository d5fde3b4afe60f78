package com.renbedor.TrialPay;

import renbedor.ZenlaNo.LiErrorHandler;

import com.renbedor.ThirdParty.LiObjThirdPartyAction;

import java.util.List;

/**
 * TrialPay rewards: the rewards are fetched through ThirdPartyManager.getTPAction, which answers
 * on this callback.
 */
public class TrialPayManager {

	/**
	 * Called with the applied reward actions and a null error, or with null actions and the error.
	 */
	public interface LiTPActionResultCallback {
		/**
		 * The list holds actions already applied, so the receiver must not apply them again.
		 */
		void onComplete(List<LiObjThirdPartyAction> actions, LiErrorHandler error);
	}
}
