/*
 * Holds one purchase record: the constructor keeps the raw JSON and signature as given, parses the
 * JSON once, and copies its product id, purchase time, payload and token into final fields for the
 * getters.
 */
package renbedor.kit.IAP.billing.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the signed purchase JSON and its signature.
 */
public class LiPurchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final long mPurchaseTime;
	private final String mDeveloperPayload;
	private final String mToken;

	/**
	 * A string that is not a JSON object throws JSONException; a missing key yields an empty
	 * string, or 0 for purchaseTime, as the opt getters do.
	 */
	public LiPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	/** The signed data. */
	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "LiPurchase(type:" + mItemType + "):" + mOriginalJson;
	}
}
