// Stand-in for the Millennial Media SDK's MMSDK: only the member this SDK calls.
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {

	public static void initialize(Context c) {
	}
}
