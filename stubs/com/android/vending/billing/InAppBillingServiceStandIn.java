// Stand-in for the Google Play in-app billing (v3) service, in process. It answers unpaid:
// billing is supported, nothing is owned, SKU details are made from the SKUs asked for, and a buy
// intent leads to no purchase (the result the app gets back carries no purchase data, which
// LiIabHelper reads as cancelled / failed). Only a test's own call to recordPurchaseForTest puts an
// owned purchase in place, with the data and signature the test gives; no key is made here, so
// LiIabHelper's signature check against the configured Google Play public key still decides.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	private static final List<String[]> purchases = new ArrayList<String[]>();

	private final Context context;

	public InAppBillingServiceStandIn(Context context) {
		this.context = context;
	}

	/** For tests only: makes the service report an owned purchase (sku, purchase JSON, signature). */
	public static void recordPurchaseForTest(String sku, String purchaseData, String signature) {
		synchronized (purchases) {
			purchases.add(new String[] { sku, purchaseData, signature });
		}
	}

	/** For tests only: forgets every recorded purchase. */
	public static void clearPurchasesForTest() {
		synchronized (purchases) {
			purchases.clear();
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null) {
			for (String sku : skus) {
				try {
					details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku)
							.put("description", "").put("price", "").toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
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
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (purchases) {
			for (String[] p : purchases) {
				skus.add(p[0]);
				data.add(p[1]);
				signatures.add(p[2]);
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (purchases) {
			Iterator<String[]> it = purchases.iterator();
			while (it.hasNext()) {
				String token;
				try {
					token = new JSONObject(it.next()[1]).optString("purchaseToken");
				} catch (JSONException e) {
					continue;
				}
				if (token.equals(purchaseToken)) {
					it.remove();
					return RESULT_OK;
				}
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
