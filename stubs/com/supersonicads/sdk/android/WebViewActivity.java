// Stand-in for the Supersonic Ads SDK's WebViewActivity: only named in this SDK's manifest check.
package com.supersonicads.sdk.android;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
