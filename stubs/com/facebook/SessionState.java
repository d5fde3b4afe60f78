// Stand-in for the Facebook Android SDK 3.x SessionState: the states this SDK and the Session stand-in use, in the SDK's order.
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
