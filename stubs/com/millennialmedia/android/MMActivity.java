// Stand-in for the Millennial Media SDK's MMActivity: only named in this SDK's manifest check.
package com.millennialmedia.android;

import android.app.Activity;

public class MMActivity extends Activity {
}
