/*
 * Wraps the Play billing v3 service binder. startSetup binds and checks support; queries, purchase
 * launches and consumes then use the bound service. The purchase flow ends through the activity's
 * onActivityResult, which must pass its arguments to handleActivityResult. The service sits in a
 * volatile field that disconnection and dispose clear, and each background task keeps the
 * reference it saw when it started.
 */
package com.sylelor.purchaseV3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing v3 for one-time products ("inapp"). Queries and consumes run on a
 * background thread and answer on the main thread. Purchases are not checked against a public
 * key here: the game's server checks each signature.
 */
public class GodGameIabHelper {
	/**
	 * Package-visible so that GodGameIabResult can test for success; the other codes are used only
	 * in this class.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(GodGameIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(GodGameIabResult result, GodGameInventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(GodGameIabResult result, GodGamePurchase purchase);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<GodGamePurchase> purchases, List<GodGameIabResult> results);
	}

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection mConnection;
	/**
	 * volatile because binder callbacks set and clear it while background tasks copy it. It stays
	 * null unless setup found inapp billing supported.
	 */
	private volatile IInAppBillingService mService;
	/**
	 * The request code and listener of the one purchase flow awaiting an activity result; a new
	 * launch replaces them.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Only the application context is kept, so the helper does not hold on to the activity. The
	 * key argument is not used.
	 */
	public GodGameIabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A second setup on the same helper throws. dispose clears the connection, which lets
		// setup run again.
		if (mConnection != null)
			throw new IllegalStateException("IAB helper is already set up.");
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				// Starts at error 6, so a null binder or a throwing support check reports failure.
				int response = BILLING_RESPONSE_RESULT_ERROR;
				try {
					if (service != null)
						response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
				}
				// The service is kept only when inapp billing is supported, so later calls on an
				// unsupported device find it null.
				if (response == BILLING_RESPONSE_RESULT_OK)
					mService = service;
				listener.onIabSetupFinished(new GodGameIabResult(response, service == null ? "No billing service"
						: response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "Billing unsupported"));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// setPackage limits the bind to the Play Store's billing service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false, no connection callback will come, so the listener is
		// answered here, synchronously.
		if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new GodGameIabResult(BILLING_RESPONSE_RESULT_ERROR, "No billing service"));
	}

	/** Operations here may overlap, so there is no pending operation to end. */
	public void flagEndAsync() {
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The service is read once here. A disconnect during the query does not change the
		// reference this thread uses, and a null reference ends in error 6 through the catch.
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				final GodGameInventory inventory = new GodGameInventory();
				int response;
				try {
					// A null continuation token asks for the first page of owned items.
					Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
					response = owned.getInt("RESPONSE_CODE");
					if (response == BILLING_RESPONSE_RESULT_OK) {
						List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The data list and the signature list are paired by index.
						for (int i = 0; i < data.size(); i++)
							inventory.mPurchases.add(new GodGamePurchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
					}
					// Details are requested only when the owned-items query succeeded, and the
					// details response code then replaces the result code.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						Bundle query = new Bundle();
						// A null moreSkus throws here when details are requested, and the catch
						// turns that into error 6.
						query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
						Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
						response = details.getInt("RESPONSE_CODE");
						if (response == BILLING_RESPONSE_RESULT_OK) {
							for (String json : details.getStringArrayList("DETAILS_LIST")) {
								GodGameSkuDetails sku = new GodGameSkuDetails(json);
								inventory.mSkuMap.put(sku.getSku(), sku);
							}
						}
					}
				} catch (Exception e) { // no service, remote failure or a bad answer
					// On any failure the listener still gets error 6, together with whatever the
					// inventory gathered before it.
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final GodGameIabResult result = new GodGameIabResult(response, "Inventory query");
				// The listener runs on the main thread in every case, including failure.
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the service for a buy intent and starts it for a result. On success the listener is
	 * answered later through handleActivityResult; otherwise it is answered at once with a null
	 * purchase.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		GodGameIabResult result;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				// Stored before the intent starts, so that handleActivityResult can match the
				// request code.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The three zeros are the flag mask, the flag values and the extra flags of
				// startIntentSenderForResult.
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new GodGameIabResult(response, "Unable to buy item");
		} catch (Exception e) { // no service, remote failure or the buy screen would not start
			// Clears a listener stored just before the start threw, so a later activity result is
			// not taken as this flow's.
			mPurchaseListener = null;
			result = new GodGameIabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to buy item");
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/** Hands the buy screen's answer to the purchase listener; true when requestCode is the pending purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (listener == null || requestCode != mRequestCode)
			return false;
		// Cleared first, so each flow is answered only once.
		mPurchaseListener = null;
		// A missing RESPONSE_CODE counts as success, so the outcome then rests on resultCode and
		// the two extras.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && json != null && signature != null) {
			listener.onIabPurchaseFinished(new GodGameIabResult(response, "Success"),
					new GodGamePurchase(ITEM_TYPE_INAPP, json, signature));
		} else {
			// Only an OK code is replaced. For example, RESULT_CANCELED with null data gives 1
			// (user canceled), and RESULT_OK without purchase JSON gives 6. A non-zero code from
			// the store passes through unchanged.
			if (response == BILLING_RESPONSE_RESULT_OK)
				response = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ERROR;
			listener.onIabPurchaseFinished(new GodGameIabResult(response, "Purchase failed"), null);
		}
		return true;
	}

	public void consumeAsync(List<GodGamePurchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		// Copied so that later changes to the caller's list affect neither the loop nor the list
		// handed back.
		final List<GodGamePurchase> items = new ArrayList<GodGamePurchase>(purchases);
		new Thread(new Runnable() {
			public void run() {
				final List<GodGameIabResult> results = new ArrayList<GodGameIabResult>();
				// Purchases are consumed one at a time. A failure is recorded for that item and
				// the loop continues, so results pair with items by index.
				for (GodGamePurchase purchase : items) {
					int response;
					try {
						response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
					} catch (Exception e) { // no service or remote failure
						response = BILLING_RESPONSE_RESULT_ERROR;
					}
					results.add(new GodGameIabResult(response, "Consume " + purchase.getSku()));
				}
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(items, results);
					}
				});
			}
		}).start();
	}

	public void dispose() {
		if (mConnection != null) {
			try {
				mContext.unbindService(mConnection);
			} catch (IllegalArgumentException e) { // never bound
			}
		}
		// Clearing mConnection lets startSetup run again. Background tasks already running keep
		// their own service reference.
		mConnection = null;
		mService = null;
		mPurchaseListener = null;
	}
}
