// Stand-in for the SponsorPay SDK's SPBrandEngageActivity: only named in this SDK's manifest check and intents.
package com.sponsorpay.sdk.android.publisher.mbe;

import android.app.Activity;

public class SPBrandEngageActivity extends Activity {
}
