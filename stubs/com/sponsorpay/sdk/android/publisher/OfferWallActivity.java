// Stand-in for the SponsorPay SDK's OfferWallActivity: only named in this SDK's manifest check and intents.
package com.sponsorpay.sdk.android.publisher;

import android.app.Activity;

public class OfferWallActivity extends Activity {
}
