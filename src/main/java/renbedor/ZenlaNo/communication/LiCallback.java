package renbedor.ZenlaNo.communication;

import android.graphics.Bitmap;

import renbedor.ZenlaNo.LiErrorHandler;

import com.renbedor.RenbedorManager.LiManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A base class which holds different interfaces of callbacks
 * 
 */
public class LiCallback {

	/**
	 * Registered action callbacks, by key.
	 */
	public static Map<String, LiCallbackAction> ActionCallbacks = new HashMap<>();

	/**
	 * A listeners who will be notified after an action (event) , success or failure
	 * 
	 */
	public interface LiCallbackAction {
		
		/**
		 * On complete.
		 *
		 * @param response the response
		 * @param ClassName the name of called from object name
		 * @param action the value of action (create,update,delete)
		 * @param QueueAction the queue action
		 * @param source the source object that called 
		 */
		void onComplete(LiErrorHandler.RenbedorResponse response, String ClassName,LiRequestConst.RequestAction action, String QueueAction, LiManager.LiObject source);
		
		/**
		 * On failure.
		 *
		 * @param error The error object
		 */
		void onFailure(LiErrorHandler error);
		
	}

	/**
	 * A listeners who will be notified once a local file/bitmap will get its
	 * download complete
	 * 
	 */
	public interface LiCallbackGetCachedFile {
		/**
		 * On successful receiving an inputStream of the file
		 * 
		 * @param is
		 *            The file inputStream
		 */
		void onSuccessfull(InputStream is);
		
		/**
		 * Called instead of onSuccessfull when the cached file is delivered as a bitmap.
		 */
		void onSuccessfullBitmap(Bitmap bitmap);
		
		/**
		 * Called when the file cannot be fetched or read.
		 */
		void onFailure(LiErrorHandler appException);
	}

	/**
	 * A listeners who will be notified once conflict sync triggered
	 * 
	 */
	public interface LiCallbackConflict {
		/**
		 * On received conflict.
		 *
		 * @param list the list of conflict links (pointers)
		 */
		void onReceivedConflict(List<LiRequestConst.ActionResponse> list);
	}

	/**
	 * A listeners who will be notified after an action (event) , success or failure
	 * Usually used to register / login/logout of user
	 * 
	 */
	public interface LiCallbackUser {
		
		/**
		 * On successful user action.
		 *
		 * @param action the action (Create/Update/Delete)
		 */
		void onSuccessfull(LiRequestConst.RequestAction action);
		
		/**
		 * On failure of an action.
		 *
		 * @param action the type of action (Create/Update/Delete)
		 * @param error the error
		 */
		void onFailure(LiRequestConst.RequestAction action, LiErrorHandler error);
	}
}
