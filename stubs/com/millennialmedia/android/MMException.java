// Stand-in for the Millennial Media SDK's MMException: only a callback parameter type in this SDK.
package com.millennialmedia.android;

public class MMException extends Exception {

	public MMException(String message) {
		super(message);
	}
}
