package com.renbedor.RenbedorManager;

import renbedor.ZenlaNo.LiErrorHandler;

import com.renbedor.User.User;

/**
 * Holds the callback interfaces of the model classes' queries.
 */
public class LiCallbackQuery {

	/**
	 * Answer of User.getByID, on the main thread.
	 */
	public interface LiUserGetByIDCallback {
		void onGetUserComplete(User user);

		/**
		 * Called instead of onGetUserComplete, with the request's error or RESPONSE_ACCESS_NO_DATA
		 * when no row matched.
		 */
		void onGetUserFailure(LiErrorHandler error);
	}
}
