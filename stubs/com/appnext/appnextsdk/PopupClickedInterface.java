// Stand-in for the Appnext SDK's PopupClickedInterface: only the member this SDK implements.
package com.appnext.appnextsdk;

public interface PopupClickedInterface {
	void popupClicked();
}
