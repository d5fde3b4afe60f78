// Stand-in for the Supersonic Ads SDK's BrandConnectParameters: only a callback parameter type in this SDK.
package com.supersonicads.sdk.android;

public class BrandConnectParameters {
}
