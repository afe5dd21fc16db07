/*
 * The callback shape of a billing v2 purchase observer: abstract methods for billing support,
 * purchase state changes and request responses. The constructor ignores its activity and handler
 * and keeps nothing, and this class itself never invokes the callbacks.
 */
package com.sylelor.purchase;

import android.app.Activity;
import android.os.Handler;

/** Billing v2's purchase observer. Only its shape remains: nothing drives a v2 purchase. */
public abstract class GodGamePurchaseObserver {
	public GodGamePurchaseObserver(Activity activity, Handler handler) {
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(String signedData, String signature);

	public abstract void onPurchaseStateChange(GodGamePurchaseConsts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(GodGameBillingService.RequestPurchase request,
			GodGamePurchaseConsts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(GodGameBillingService.RestoreTransactions request,
			GodGamePurchaseConsts.ResponseCode responseCode);
}
