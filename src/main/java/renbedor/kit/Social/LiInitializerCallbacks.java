/*
 * Groups callback interfaces for device registration, profile loading, new-user notices and online
 * and logout events; holds no state.
 */
package renbedor.kit.Social;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.communication.LiRequestConst;

public class LiInitializerCallbacks {

	public interface RegisterDeviceCallBack {
		void onSuccessfullResponse(LiRequestConst.LiObjResponse response);

		void onFailureResponse(LiRequestConst.LiObjResponse response);
	}

	public interface GetProfileCallBack {
		void onFailure(LiErrorHandler error);

		void onComplete();
	}

	public interface LiCallbackHasNewUser {
		/**
		 * Tells whether the user has a related social account
		 * 
		 * @param action
		 * @param hasExtention
		 */
		void hasNewUser(LiRequestConst.RequestAction action, boolean hasExtention);
	}

	/**
	 * Protected, so only this package and subclasses of the outer class can use it.
	 */
	protected interface LiCallbackManage {

		void onReturnToOnline();

		void onLogout(LiRequestConst.RequestAction request);
	}
}
