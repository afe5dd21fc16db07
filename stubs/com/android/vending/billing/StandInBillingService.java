// Stands in for the Play Store's in-app billing v3 service: holds no products or purchases until a test adds them.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
	private final Context mContext;
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>(); // sku -> details JSON
	private final Map<String, String[]> mPurchases = new LinkedHashMap<String, String[]>(); // token -> sku, JSON, signature

	public StandInBillingService(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String sku, String price, String currency, long micros) throws JSONException {
		mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("price_currency_code", currency).put("price_amount_micros", micros).toString());
	}

	public synchronized void addPurchase(String sku, String token, String json, String signature) {
		mPurchases.put(token, new String[] { sku, json, signature });
	}

	/**
	 * Only "inapp" counts here, so a "subs" query answers 3 (billing unavailable), where the Play
	 * service answers 0 on devices with subscription support.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku))
				details.add(mProducts.get(sku));
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mProducts.containsKey(sku))
			return response(4); // item unavailable
		for (String[] purchase : mPurchases.values()) {
			if (purchase[0].equals(sku))
				return response(7); // item already owned
		}
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * The type and continuation token are ignored: every stored purchase comes back in one page,
	 * while the Play service returns only the asked type, paged by continuation token.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : mPurchases.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mPurchases.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
