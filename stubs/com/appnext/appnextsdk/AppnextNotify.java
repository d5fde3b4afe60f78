// Stand-in for the Appnext SDK's AppnextNotify: only the member this SDK probes for.
package com.appnext.appnextsdk;

import android.content.Context;

public class AppnextNotify {

	public static void post(Context c) {
	}
}
