// Stand-in for the Appnext SDK's PopupClosedInterface: only the member this SDK implements.
package com.appnext.appnextsdk;

public interface PopupClosedInterface {
	void popupClosed();
}
