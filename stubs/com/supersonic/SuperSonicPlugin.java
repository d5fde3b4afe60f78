// Stand-in for the Supersonic Unity plug-in class SuperSonicPlugin: only the members this SDK calls.
package com.supersonic;

public class SuperSonicPlugin {

	private static SuperSonicPlugin sharedInstance;

	private boolean brandConnectShowing;

	public static SuperSonicPlugin instance() {
		if (sharedInstance == null)
			sharedInstance = new SuperSonicPlugin();
		return sharedInstance;
	}

	// The plug-in hands its events to Unity, not to a Java listener.
	public void showBrandConnect() {
		brandConnectShowing = true;
	}

	public void release() {
		brandConnectShowing = false;
	}
}
