// Stand-in for the Google Play in-app billing (v3) service, in process. It answers unpaid and owns
// nothing: billing is supported, no purchase is reported, SKU details are made from the SKUs asked
// for, consuming reports the item not owned, and a buy intent leads to no purchase (the result the
// app gets back carries no purchase data, which LiIabHelper reads as cancelled / failed).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;

	public InAppBillingServiceStandIn(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always OK whatever the version or type, where the Play service answers billing
		// unavailable for ones it does not support.
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			try {
				// Each detail holds only productId, where the Play service also gives type, price,
				// title and description.
				details.add(new JSONObject().put("productId", sku).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// A purchase screen that never pays: nothing answers this intent with purchase data.
		Intent intent = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku);
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		// No INAPP_PURCHASE_ITEM_LIST is put, though the Play service returns it beside the data
		// and signature lists.
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}
}
