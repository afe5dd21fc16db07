/*
 * Wraps an in-app billing helper for the game, covering setup, finding unconsumed purchases,
 * launching a purchase, consuming purchases and looking up SKU prices. Results go out in two ways:
 * as PURCHASE_GOOGLE_IAB_RESULT messages to GameInstance's handler (arg1 is 1 on success, 0 with a
 * text on failure), or as ProfileData notifications posted on the GL thread. One shared instance
 * holds the helper, a V3 flag set only by a successful setup, and two parallel JSON arrays of
 * original JSON and signatures. The generatePurchaseArray methods append to those arrays, and the
 * consume listener resets them. A saved pending-purchase string in GameInstance blocks new
 * purchases until a successful consume clears it.
 */
package com.sylelor.teenpatti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylelor.android.teenpatti.R;
import com.sylelor.purchase.GodGameBillingService;
import com.sylelor.purchase.GodGamePurchaseConsts;
import com.sylelor.purchase.GodGamePurchaseObserver;
import com.sylelor.purchaseV3.GodGameIabHelper;
import com.sylelor.purchaseV3.GodGameIabResult;
import com.sylelor.purchaseV3.GodGameInventory;
import com.sylelor.purchaseV3.GodGamePurchase;
import com.sylelor.purchaseV3.GodGameSkuDetails;
import com.sylelor.teenpatti.Data.ProfileData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseIabHelper {
	/**
	 * Created lazily by getInstance; later calls return it whatever context they pass.
	 */
	private static PurchaseIabHelper instance_;
	/**
	 * Gates the private Log helper; it is false unless something sets it.
	 */
	private static boolean isDebug;
	/**
	 * Static and rebuilt by each construction; it is non-cancelable, so the dialogs it creates
	 * close only through their button.
	 */
	private static AlertDialog.Builder alertDialogBuilder_;

	// Fields
	private GodGameIabHelper mHelper;
	private GodGameBillingService mBillingService;
	private PurchaseObserver mPurchaseObserver;
	private Context mContext;
	/**
	 * Becomes true only inside the setup callback on success; buyItem and generateIabPurchase
	 * branch on it.
	 */
	private boolean isV3Enable = false;
	
	/**
	 * Index i here pairs with index i of mOriginalArray; both grow through generatePurchaseArray
	 * and are replaced with empty arrays only after a consume with no failures.
	 */
	private JSONArray mSignatureArray = new JSONArray();
	private JSONArray mOriginalArray = new JSONArray();

	protected PurchaseIabHelper(Context context) {
		mContext = context;

		alertDialogBuilder_ = new AlertDialog.Builder(context);
		alertDialogBuilder_.setCancelable(false);
	}

	/**
	 * The first context passed is the one kept for dialogs, string lookups and the Activity cast
	 * in buyItem.
	 */
	public static PurchaseIabHelper getInstance(Context context) {
		if (instance_ == null) {
			instance_ = new PurchaseIabHelper(context);
		}
		return instance_;
	}
	
	public boolean getV3Enable(){
		return isV3Enable;
	}
	public GodGameIabHelper getIabHelper(){
		return mHelper;
	}

	// Google IAB V3 setup.
	public void setup() {
		
		mHelper = new GodGameIabHelper(mContext, "");

		try {
			// If startSetup throws, the exception is only printed and isV3Enable stays false, so
			// buyItem will not launch anything.
			mHelper.startSetup(new GodGameIabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(GodGameIabResult result) {
					// release may have disposed and cleared mHelper before this callback arrives,
					// so a late result is dropped.
					if (mHelper == null)
						return;

					if (!result.isSuccess()) {
						isV3Enable = false;
					} else {
						Log(Log.DEBUG, "Setup sucessed");
						// The old-purchase query is started before the flag is set, so isV3Enable
						// is still false while the query is being issued.
						checkOldPurchase();
						isV3Enable = true;
					}
				}
			});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
	}

	private void checkOldPurchase() {

		if (mHelper != null) {
			mHelper.flagEndAsync();

			try {
				// The result arrives in mGotInventoryListener, which posts any unconsumed
				// purchases to the game.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saved pending-purchase data means an earlier purchase is not yet consumed, so a dialog is
	 * shown instead of a new purchase. With no pending data and V3 not enabled, the call does
	 * nothing.
	 */
	public void buyItem(String sku, String developerPayload) {
		String purchaseData = GameInstance.getSharedInstance()
				.loadPurchaseData();
		if (purchaseData == null) {
			if (isV3Enable) {
				try {
					// mContext must be an Activity here, or the cast throws ClassCastException.
					mHelper.launchPurchaseFlow((Activity) mContext, sku, 53551106, mPurchaseFinishedListener, developerPayload);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		} else {
			AlertDialog dialog = alertDialogBuilder_.create();
			dialog.setTitle(R.string.godgame_purchase_message_title);
			dialog.setMessage(mContext
					.getString(R.string.godgame_purchase_has_unfinished));
			// The button carries a null message, so pressing it only dismisses the dialog.
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					mContext.getString(android.R.string.ok), (Message) null);
			dialog.show();
		}
	}

	/**
	 * Expects a JSON array of [token, sku] pairs; for example, [["t1","s1"],["t2","s2"]] builds
	 * two "inapp" purchases with empty JSON and signature. If any pair is malformed, the
	 * JSONException skips consumption of the whole batch.
	 */
	public void consumeItem(String itemArray) {
		try {
			JSONArray purchaseArray = new JSONArray(itemArray);
			List<GodGamePurchase> itemList = new ArrayList<GodGamePurchase>();

			for (int i = 0; i < purchaseArray.length(); i++) {
				JSONArray itemArray_ = purchaseArray.getJSONArray(i);

				GodGamePurchase purchase = new GodGamePurchase("inapp", "",
						"");
				purchase.setToken(itemArray_.getString(0));
				purchase.setSku(itemArray_.getString(1));
				itemList.add(purchase);
			}

			// An empty list or a released helper means no consume request is sent.
			if (itemList.size() > 0 && mHelper != null) {
				mHelper.flagEndAsync();
				mHelper.consumeAsync(itemList, mConsumeMultiFinishedListener);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Requires setup to have created mHelper. The single purchase goes through the same
	 * multi-consume listener as the batch form.
	 */
	public void consumeItem(GodGamePurchase purchaseIab) {

			List<GodGamePurchase> itemList = new ArrayList<GodGamePurchase>();
			itemList.add(purchaseIab);
			try {
				mHelper.consumeAsync(itemList, mConsumeMultiFinishedListener);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
	}
	/**
	 * Posts NotifySkuDetailFinish with one entry per requested SKU, in request order. Each entry
	 * holds productId, currency, amountMicro and price, or is null if the inventory lacks that
	 * SKU. For example, ["a","b"] with b unknown gives [{...a...},null]. A failed query posts
	 * nothing.
	 */
	public void requestSku(final List<String> skuList) {

		try {
			mHelper.queryInventoryAsync(true, skuList,
					new GodGameIabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(
								GodGameIabResult result, GodGameInventory inventory) {
							if (mHelper == null)
								return;
							if (result.isFailure()) {
								return;
							} else {
								JSONArray array = new JSONArray();

								for(int i = 0; i < skuList.size(); ++i){
									GodGameSkuDetails sku = inventory.getSkuDetails(skuList.get(i));
									
									JSONObject chargeObject = null;
									if(sku != null){
										chargeObject = new JSONObject();
										try {
											chargeObject.put("productId", sku.getSku());
											chargeObject.put("currency", sku.getCurrency());
											chargeObject.put("amountMicro", sku.getAmountMicro());
											chargeObject.put("price", sku.getPrice());
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									array.put(chargeObject);
								}
								
								// Every SKU adds one element, null ones included, so this is false
								// only for an empty skuList.
								if (array.length() > 0) {
									
									// Notifications to ProfileData are always posted through
									// runOnGLThread, so they run on the game's rendering thread
									// rather than the billing callback thread.
									GameInstance.getSharedInstance().runOnGLThread(
											new Runnable() {
												@Override
												public void run() {
													ProfileData
															.postNotificationMessageWithValue(
																	"NotifySkuDetailFinish",
																	array
																			.toString());
												}
											});
								}
							}
						}
					});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		
	}

	/**
	 * Only disposes when setup succeeded. Afterwards the listeners' null checks drop late
	 * callbacks, and the methods that call mHelper need a new setup.
	 */
	public void release() {
		if (isV3Enable) {
			if (mHelper != null) {
				mHelper.dispose();
				mHelper = null;
			}
		}
	}

	// Google IAB V3 event.
	GodGameIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new GodGameIabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(GodGameIabResult result,
				GodGameInventory inventory) {
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				Log(Log.DEBUG, "failed to query inventory");
			} else {
				if (inventory.getAllPurchases().size() != 0) {
					List<GodGamePurchase> list = inventory.getAllPurchases();
					
					// Appends to the shared arrays, so entries left over from earlier, unreset
					// calls are included too.
					final JSONArray jAllArray = generatePurchaseArray(list);
					GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						public void run() {
							ProfileData.postNotificationMessageWithValue("NotifyHaveOldPurchase","iapp_bill_consume " + jAllArray.toString());
						}
					});
				} else {
					Log(Log.DEBUG, "all consume");
				}
			}
		}
	};

	/**
	 * On success, it saves the pending-purchase string, which blocks buyItem until a consume
	 * succeeds. It then sends arg1=1 with the purchase object and posts NotifyPurchaseFinish with
	 * the accumulated arrays.
	 */
	GodGameIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new GodGameIabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(GodGameIabResult result,
				GodGamePurchase purchase) {
			if (mHelper == null)
				return;

			Log(Log.DEBUG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			// Each of the four listed codes sends its own localized text with arg1=0; any other
			// code sends the result's own message instead.
			if (result.isFailure()) {
				// Billing response codes: 4 item unavailable, 1 user canceled,
				// 3 billing unavailable, 7 item already owned.
				if (result.getResponse() == 4) {
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT
											.ordinal(), 0, 0,
									mContext.getString(R.string.godgame_purchase_google_item_unavailable))
							.sendToTarget();
				}else if(result.getResponse() == 1){
					GameInstance
					.getSharedInstance()
					.getHandler()
					.obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT
									.ordinal(), 0, 0,
									mContext.getString(R.string.godgame_purchase_google_cancel))
									.sendToTarget();
				}else if(result.getResponse() == 3){
					GameInstance
					.getSharedInstance()
					.getHandler()
					.obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT
									.ordinal(), 0, 0,
									mContext.getString(R.string.godgame_purchase_google_unavailable))
									.sendToTarget();
				}else if(result.getResponse() == 7){
					GameInstance
					.getSharedInstance()
					.getHandler()
					.obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT
									.ordinal(), 0, 0,
									mContext.getString(R.string.godgame_purchase_has_unfinished))
									.sendToTarget();
				}
				else {
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
									result.getMessage()).sendToTarget();

					return;
				}

			} else {
				// generateIabPurchase takes its V3 branch here because isV3Enable is true, giving
				// "signedData=...&signature=..." without a URL prefix.
				GameInstance
						.getSharedInstance()
						.savePurchaseData(
								generateIabPurchase(purchase.getOriginalJson(),
										purchase.getSignature()));

				final JSONArray jAllArray = generatePurchaseArray(purchase);
				GameInstance
						.getSharedInstance()
						.getHandler()
						.obtainMessage(
								GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT
										.ordinal(), 1, 0, purchase)
						.sendToTarget();
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					public void run() {
						ProfileData.postNotificationMessageWithValue(
								"NotifyPurchaseFinish", "iapp_bill_consume "
										+ jAllArray.toString());
					}
				});
			}
		}
	};

	/**
	 * results is read by the same index as purchases. Each success clears the pending data and
	 * posts its own NotifyPurchaseSuccess; failures are gathered locally. For example, with three
	 * purchases where the second fails, the game gets two success notifications and one
	 * NotifyPurchaseFailed carrying [[orig2],[sig2]].
	 */
	GodGameIabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new GodGameIabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<GodGamePurchase> purchases,
				List<GodGameIabResult> results) {
			if (mHelper == null)
				return;
			JSONArray jAllArray = new JSONArray();
			JSONArray jOriginalArray = new JSONArray();
			JSONArray jSignatureArray = new JSONArray();
			for (int i = 0; i < purchases.size(); ++i) {
				GodGameIabResult result = results.get(i);
				GodGamePurchase purchase = purchases.get(i);
				if (result.isSuccess()) {
					GameInstance.getSharedInstance().savePurchaseData(null);

					GameInstance.getSharedInstance().runOnGLThread(
							new Runnable() {
								public void run() {
									ProfileData
											.postNotificationMessage("NotifyPurchaseSuccess");
								}
							});
				} else {
					jOriginalArray.put(purchase.getOriginalJson());
					jSignatureArray.put(purchase.getSignature());
				}
			}
			// The shared arrays are reset only when nothing failed, so after a failure they keep
			// their entries for the next generatePurchaseArray call.
			if (jOriginalArray.length() > 0 && jSignatureArray.length() > 0) {
				jAllArray.put(jOriginalArray);
				jAllArray.put(jSignatureArray);
				GameInstance.getSharedInstance().runOnGLThread(
						new Runnable() {
							public void run() {
								ProfileData.postNotificationMessageWithValue(
										"NotifyPurchaseFailed",
										"iapp_bill_consume "
												+ jAllArray.toString());
							}
						});
			} else {
				mSignatureArray = new JSONArray();
				mOriginalArray = new JSONArray();
			}
		}
	};

	// Google IAB V2 event.
	private final class PurchaseObserver extends GodGamePurchaseObserver {
		public PurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
		}

		@Override
		public void onPurchaseStateChange(String signedData, String signature) {
			// Unlike the V3 listener, the success message's obj is the generated string, not a
			// purchase object.
			String purchaseData = generateIabPurchase(signedData, signature);
			GameInstance.getSharedInstance().savePurchaseData(purchaseData);
			GameInstance
					.getSharedInstance()
					.getHandler()
					.obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT
									.ordinal(), 1, 0, purchaseData)
					.sendToTarget();
		}

		@Override
		public void onPurchaseStateChange(
				GodGamePurchaseConsts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
		}

		@Override
		public void onRequestPurchaseResponse(
				GodGameBillingService.RequestPurchase request,
				GodGamePurchaseConsts.ResponseCode responseCode) {
			// Maps response codes to the same localized texts the V3 listener uses. RESULT_OK
			// sends nothing, because success arrives through onPurchaseStateChange, and unlisted
			// codes send the enum name.
			switch (responseCode) {
			case RESULT_OK:
				break;
			case RESULT_USER_CANCELED:
				GameInstance
						.getSharedInstance()
						.getHandler()
						.obtainMessage(
								GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT
										.ordinal(), 0, 0,
								mContext.getString(R.string.godgame_purchase_google_cancel))
						.sendToTarget();
				break;
			case RESULT_BILLING_UNAVAILABLE:
			case RESULT_SERVICE_UNAVAILABLE:
				GameInstance
						.getSharedInstance()
						.getHandler()
						.obtainMessage(
								GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT
										.ordinal(), 0, 0,
								mContext.getString(R.string.godgame_purchase_google_unavailable))
						.sendToTarget();
				break;
			case RESULT_ITEM_UNAVAILABLE:
				GameInstance
						.getSharedInstance()
						.getHandler()
						.obtainMessage(
								GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT
										.ordinal(), 0, 0,
								mContext.getString(R.string.godgame_purchase_google_item_unavailable))
						.sendToTarget();
				break;
			default:
				GameInstance.getSharedInstance().getHandler()
						.obtainMessage(GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
								responseCode.name()).sendToTarget();
				break;
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				GodGameBillingService.RestoreTransactions request,
				GodGamePurchaseConsts.ResponseCode responseCode) {
		}
	}
	
	/**
	 * Returns [mOriginalArray, mSignatureArray] wrapping the shared arrays themselves, so later
	 * appends also show up in a previously returned array.
	 */
	private JSONArray generatePurchaseArray(GodGamePurchase purchase) {
		mOriginalArray.put(purchase.getOriginalJson());
		mSignatureArray.put(purchase.getSignature());
		JSONArray jArray = new JSONArray();
		jArray.put(mOriginalArray);
		jArray.put(mSignatureArray);
		return jArray;
	}
	
	/**
	 * Appends every purchase in list order, keeping the two arrays index-aligned, then wraps them
	 * as the single-purchase form does.
	 */
	private JSONArray generatePurchaseArray(List<GodGamePurchase> list) {
		for(int i = 0; i < list.size(); ++i){
			GodGamePurchase purchase = list.get(i);
			mOriginalArray.put(purchase.getOriginalJson());
			mSignatureArray.put(purchase.getSignature());
		}
		JSONArray jArray = new JSONArray();
		jArray.put(mOriginalArray);
		jArray.put(mSignatureArray);
		return jArray;
	}
	
	/**
	 * In V3 mode it returns URL-encoded "signedData=...&signature=...". Otherwise it parses
	 * signedData and takes the first order's developerPayload, dropping everything up to and
	 * including the first 'G'. For example, payload "abcGpath" gives
	 * "path?signedData=...&signature=...". It returns null when there are no orders, no payload,
	 * or the JSON is invalid. A 'G' as the last character leaves an empty prefix, not an
	 * exception.
	 */
	public String generateIabPurchase(String signedData, String signature) {
		String isoSignedData = null;
		try {
			if (!isV3Enable) {
				String payload = null;

				JSONObject responseObject = new JSONObject(signedData);
				JSONArray orderArray = responseObject.optJSONArray("orders");
				if (orderArray != null && orderArray.length() > 0) {
					JSONObject purchaseObject = orderArray.optJSONObject(0);
					if (purchaseObject != null) {
						payload = purchaseObject.optString("developerPayload",
								null);

						if (payload != null) {
							// The payload part after the first 'G' is the URL prefix.
							int iIndex = payload.indexOf('G');
							if (iIndex >= 0) {
								try {
									payload = payload.substring(iIndex + 1);
								} catch (IndexOutOfBoundsException e) {
								}
							}

							isoSignedData = String
									.format("%s?signedData=%s&signature=%s",
											payload,
											URLEncoder.encode(signedData),
											URLEncoder.encode(signature));
						}
					}
				} else {
					isoSignedData = null;
				}
			} else {
				isoSignedData = String.format("signedData=%s&signature=%s",
						URLEncoder.encode(signedData),
						URLEncoder.encode(signature));
			}
		} catch (JSONException e) {
		}
		return isoSignedData;
	}

	/**
	 * Prints under the tag "PurchaseIabHelper" only when isDebug is true; otherwise the message is
	 * discarded.
	 */
	private static void Log(int priority, String message) {
		if (isDebug) {
			Log.println(priority, "PurchaseIabHelper", message);
		}
	}

}
