/*
 * Runs on the thread LiIabSetupListener starts and posts empty message 2 to LiIAPmanager.handler.
 */
package renbedor.kit.IAP.managers;

class LiSendEmptyMessageRunnable implements Runnable {

	final LiIabSetupListener outer;

	LiSendEmptyMessageRunnable(LiIabSetupListener outer) {
		this.outer = outer;
	}

	public void run() {
		LiIAPmanager.handler.sendEmptyMessage(2);
	}
}
