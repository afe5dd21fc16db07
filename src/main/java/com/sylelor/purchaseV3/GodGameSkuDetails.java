/*
 * Reads a product's id, display price, currency code and micro-unit amount from the SKU details
 * JSON once, at construction, and never changes them.
 */
package com.sylelor.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details from the billing service's SKU details JSON. */
public class GodGameSkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mCurrency;
	private final long mAmountMicro;

	public GodGameSkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mCurrency = o.optString("price_currency_code");
		// optLong gives 0 when the field is absent. The amount is in millionths of the currency,
		// so 1990000 means 1.99.
		mAmountMicro = o.optLong("price_amount_micros");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public long getAmountMicro() {
		return mAmountMicro;
	}
}
