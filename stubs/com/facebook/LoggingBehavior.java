// Stand-in for the Facebook Android SDK 3.x LoggingBehavior: only the constant this SDK uses.
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_RAW_RESPONSES
}
