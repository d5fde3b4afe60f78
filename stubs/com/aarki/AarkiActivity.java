// Stand-in for the Aarki SDK's AarkiActivity: only named in this SDK's manifest check.
package com.aarki;

import android.app.Activity;

public class AarkiActivity extends Activity {
}
