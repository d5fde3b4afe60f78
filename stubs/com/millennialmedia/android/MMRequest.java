// Stand-in for the Millennial Media SDK's MMRequest: this SDK only creates one and hands it to MMInterstitial.
package com.millennialmedia.android;

public class MMRequest {
}
