// Stand-in for the Supersonic Unity plug-in class SuperSonicPlugin: only the members this SDK calls.
package com.supersonic;

public class SuperSonicPlugin {

	private static SuperSonicPlugin sharedInstance;

	public static SuperSonicPlugin instance() {
		if (sharedInstance == null)
			sharedInstance = new SuperSonicPlugin();
		return sharedInstance;
	}

	// The plug-in hands its events to Unity, not to a Java listener.
	public void showBrandConnect() {
	}

	public void release() {
	}
}
