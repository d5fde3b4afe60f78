package renbedor.kit.IAP.billing.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of an in-app product: from the store data, or as Google Play reports them.
 */
public class LiSkuDetails {
	private final String mSku;

	/**
	 * Price, title and description are not kept; only the SKU is.
	 */
	public LiSkuDetails(float price, String title, String description, String sku) {
		mSku = sku;
	}

	LiSkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		// A missing productId gives "", not null.
		mSku = o.optString("productId");
	}

	public String getSku() {
		return mSku;
	}
}
