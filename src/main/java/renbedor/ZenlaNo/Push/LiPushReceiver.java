package renbedor.ZenlaNo.Push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM's REGISTRATION and RECEIVE broadcasts and hands them to LiPushIntentService, which
 * handles them on its worker thread.
 */
public final class LiPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action is dropped without starting the service.
		if (LiPushManager.PUSH_REGISTRATION.equals(action) || LiPushManager.PUSH_RECEIVE.equals(action)) {
			LiPushManager pushManager = new LiPushManager(intent);
			// The other settings are static; the package name a custom sound is read from is not.
			pushManager.setPackageName(context.getPackageName());
			// onReceive runs on the main thread, so the work is handed to the service.
			LiPushIntentService.runIntentInService(context, intent, pushManager);
		}
	}
}
