package renbedor.kit.IAP.billing.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of an in-app product: from the store data, or as Google Play reports them.
 */
public class LiSkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mTitle;

	public LiSkuDetails(float price, String title, String description, String sku) {
		mPrice = String.valueOf(price);
		mTitle = title;
		mSku = sku;
	}

	LiSkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
	}

	public String getSku() {
		return mSku;
	}
}
