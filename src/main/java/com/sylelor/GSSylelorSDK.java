/*
 * Builds the purchase record for the data client. The purchase JSON is extended with context
 * values that native code supplies, and the result is passed on.
 */
package com.sylelor;

import com.sylelor.sdk.GSDataClientNative;
import com.sylelor.sdk.misc.Utils;

import java.util.Map;

public class GSSylelorSDK
{

	public static native String getOnResumeJSON();
	public static native String getOnPauseJSON();
	/**
	 * The input must decode to a JSON object. Four native-supplied fields are added and "cmd" is
	 * removed before the map is re-encoded and forwarded.
	 */
	public static void setPurchase(String jsonPurchase) {
		Map<String, Object> purchaseMap = (Map<String, Object>)Utils.JSONDecode(jsonPurchase);
		purchaseMap.put("events_before_purchase", getEventsBeforePurchase());
		purchaseMap.put("trigger", getEventsTriggerPurchase());
		purchaseMap.put("level", getLevel());
		purchaseMap.put("decision_duration", getDecisionDuration());
		purchaseMap.remove("cmd");
		GSDataClientNative.setPurchase(Utils.JSONEncode(purchaseMap));
	}
	public static native void sendRetrievePaymentSocket();
	public static native String getEventsBeforePurchase();
	public static native String getEventsTriggerPurchase();
	public static native int getLevel();
	public static native int getDecisionDuration();

}
