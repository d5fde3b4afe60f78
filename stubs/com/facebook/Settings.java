// Stand-in for the Facebook Android SDK 3.x Settings: only the member this SDK calls.
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {

	private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
		loggingBehaviors.add(behavior);
	}
}
