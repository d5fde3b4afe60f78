// Stand-in for the Appnext SDK's PopupOpenedInterface: only the member this SDK implements.
package com.appnext.appnextsdk;

public interface PopupOpenedInterface {
	void popupOpened();
}
