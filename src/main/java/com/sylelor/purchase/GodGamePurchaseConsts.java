package com.sylelor.purchase;

/** Billing v2's states and response codes (each response code's ordinal is its v2 value). */
public class GodGamePurchaseConsts {
	public enum PurchaseState {
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE
	}
}
