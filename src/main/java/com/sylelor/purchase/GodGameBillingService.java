package com.sylelor.purchase;

/** Billing v2's service and its requests, as named by the v2 observer; no v2 flow is served. */
public class GodGameBillingService {
	public static class RequestPurchase {
	}

	public static class RestoreTransactions {
	}
}
