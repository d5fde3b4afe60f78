// Stand-in for the Facebook Android SDK 3.x Settings: only the member this SDK calls.
package com.facebook;

public final class Settings {

	/**
	 * Does nothing here; the Facebook SDK turns that logging on.
	 */
	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
