package com.sylelor.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service reports it: its JSON data and the store's signature of it. */
public class GodGamePurchase {
	private final String mOriginalJson;
	private final String mSignature;
	private String mSku;
	private String mToken;

	public GodGamePurchase(String itemType, String json, String signature) {
		mOriginalJson = json;
		mSignature = signature;
		JSONObject o;
		try {
			o = new JSONObject(json);
		} catch (JSONException e) {
			o = new JSONObject(); // e.g. "" for a purchase known only by token and sku
		}
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSku() {
		return mSku;
	}

	public void setSku(String sku) {
		mSku = sku;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}
}
