package com.sylelor.purchaseV3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The owned purchases and the product details that a query found. */
public class GodGameInventory {
	final Map<String, GodGameSkuDetails> mSkuMap = new HashMap<String, GodGameSkuDetails>();
	final List<GodGamePurchase> mPurchases = new ArrayList<GodGamePurchase>();

	public GodGameSkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<GodGamePurchase> getAllPurchases() {
		return new ArrayList<GodGamePurchase>(mPurchases);
	}
}
