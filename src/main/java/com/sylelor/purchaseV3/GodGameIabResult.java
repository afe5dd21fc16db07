package com.sylelor.purchaseV3;

/** The outcome of a billing operation: the service's response code (0 is success) and a message. */
public class GodGameIabResult {
	private final int mResponse;
	private final String mMessage;

	public GodGameIabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == GodGameIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
