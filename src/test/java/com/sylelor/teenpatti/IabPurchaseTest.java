package com.sylelor.teenpatti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.sylelor.android.teenpatti.R;
import com.sylelor.teenpatti.GameInstance.GodGameMessages;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

public class IabPurchaseTest extends GameTestBase {
    private static final int BUY = 53551106; // PurchaseIabHelper's purchase request code
    /**
     * Serves both as the data Play returns and as what the game must pass back; it has no orders
     * array, which the last test relies on.
     */
    private static final String JSON = "{\"productId\":\"gold_100\",\"purchaseToken\":\"tok1\"}";

    private void send(GodGameMessages what, Object obj) {
        // The handler dispatches on what, which is the enum constant's ordinal.
        activity.getHandler().obtainMessage(what.ordinal(), obj).sendToTarget();
    }

    /** The game's buy message; returns the buy screen launched last. */
    private IntentSenderRequest buy() throws Exception {
        // The message body is a JSON array whose second entry is the product id.
        send(GodGameMessages.PURCHASE_GOOGLE_IAB_START, "[\"x\",\"gold_100\",\"payloadG" + serverUrl("cb") + "\"]");
        idle();
        // Null when no buy screen was ever launched, and the same object as before when this buy
        // launched none, which the assertSame checks rely on.
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    /** The buy screen's answer, as Android hands it to the activity. */
    private void result(int resultCode, Intent data) throws Exception {
        // onActivityResult is not public, so it is called by reflection with the helper's request
        // code.
        call(GameInstance.class, activity, "onActivityResult", BUY, resultCode, data);
        idle();
    }

    private static Intent answer(int response) {
        return new Intent().putExtra("RESPONSE_CODE", response);
    }

    private String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must still be showing, not merely have been created.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void buyThenConsume() throws Exception {
        registerBilling();
        relaunch();
        billing.addProduct("gold_100", "$0.99", "USD", 990000);
        assertTrue(PurchaseIabHelper.getInstance(activity).getV3Enable());

        assertEquals(BUY, buy().requestCode);
        result(Activity.RESULT_CANCELED, answer(1));
        assertEquals(activity.getString(R.string.godgame_purchase_google_cancel), alert());

        IntentSenderRequest request = buy();
        billing.addPurchase("gold_100", "tok1", JSON, "sig1");
        // Drains earlier calls so the checks below see only what the result produced.
        calls();
        result(Activity.RESULT_OK, answer(0).putExtra("INAPP_PURCHASE_DATA", JSON).putExtra("INAPP_DATA_SIGNATURE", "sig1"));
        // The successful answer is saved as URL-encoded signed data plus signature before anything
        // is consumed.
        assertEquals("signedData=" + URLEncoder.encode(JSON, "UTF-8") + "&signature=sig1", activity.loadPurchaseData());
        String calls = calls();
        assertTrue(calls, calls.contains("ProfileData.postNotificationMessageWithValue(NotifyPurchaseFinish,iapp_bill_consume [["
                + JSONObject.quote(JSON) + "],[\"sig1\"]])"));
        assertTrue(calls, calls.contains("GSSylelorSDK.sendRetrievePaymentSocket()"));

        // While a purchase is unconsumed, a new buy launches no screen and shows the
        // unfinished-purchase alert instead.
        assertSame(request, buy());
        assertEquals(activity.getString(R.string.godgame_purchase_has_unfinished), alert());

        send(GodGameMessages.PURCHASE_GOOGLE_IAB_CONSUME, "[[\"tok1\",\"gold_100\"]]");
        // Consuming answers from the billing thread, hence await; success also clears the saved
        // data.
        assertTrue(await("NotifyPurchase").contains("ProfileData.postNotificationMessage(NotifyPurchaseSuccess)"));
        assertNull(activity.loadPurchaseData());
        send(GodGameMessages.PURCHASE_GOOGLE_IAB_CONSUME, "[[\"tok1\",\"gold_100\"]]");
        // Consuming the same token again fails, with empty data and signature arrays.
        assertTrue(await("NotifyPurchase").contains("(NotifyPurchaseFailed,iapp_bill_consume [[\"\"],[\"\"]])"));
    }

    @Test
    public void ownedPurchaseAtSetupAndSkuDetails() throws Exception {
        registerBilling();
        // The purchase is owned before launch, so the setup query at start reports it as an old
        // purchase.
        billing.addPurchase("gold_100", "tok1", JSON, "sig1");
        billing.addProduct("gold_100", "$0.99", "USD", 990000);
        relaunch();
        assertTrue(await("NotifyHaveOldPurchase").contains("ProfileData.postNotificationMessageWithValue(NotifyHaveOldPurchase,"
                + "iapp_bill_consume [[" + JSONObject.quote(JSON) + "],[\"sig1\"]])"));

        send(GodGameMessages.PURCHASE_SKUDETAIL_REQUEST, new String[] {"gold_100", "gold_500"});
        // Results follow the order of the request, and an unknown sku gives null in its place.
        assertTrue(await("NotifySkuDetailFinish").contains("(NotifySkuDetailFinish,[{\"productId\":\"gold_100\","
                + "\"currency\":\"USD\",\"amountMicro\":990000,\"price\":\"$0.99\"},null])"));
    }

    @Test
    public void failedPurchasesShowAlerts() throws Exception {
        registerBilling();
        relaunch();
        // With no product on sale, no buy screen is launched and only the unavailable alert
        // appears.
        assertNull(buy());
        assertEquals(activity.getString(R.string.godgame_purchase_google_item_unavailable), alert());

        billing.addProduct("gold_100", "$0.99", "USD", 990000);
        buy();
        result(Activity.RESULT_OK, answer(3));
        assertEquals(activity.getString(R.string.godgame_purchase_google_unavailable), alert());
        buy();
        // Each response code in the answer picks its own alert; the second one uses a fixed text
        // rather than a resource.
        result(Activity.RESULT_OK, answer(5));
        assertEquals("Purchase failed", alert());

        billing.addPurchase("gold_100", "tok1", JSON, "sig1");
        // Captured before buy(), so assertSame shows that the blocked buy started no new screen.
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertSame(request, buy());
        assertEquals(activity.getString(R.string.godgame_purchase_has_unfinished), alert());
        // The blocked buy saves no purchase data.
        assertNull(activity.loadPurchaseData());
    }

    @Test
    public void withoutBillingServiceBuyingDoesNothing() throws Exception {
        // Without registerBilling nothing answers the bind, so v3 stays off and a buy neither
        // launches a screen nor shows an alert.
        assertFalse(PurchaseIabHelper.getInstance(activity).getV3Enable());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(buy());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // purchase data with no orders array gives no callback part
        assertNull(PurchaseIabHelper.getInstance(activity).generateIabPurchase(JSON, "sig1"));
        // PurchaseLayout's static builder gives null for the same input.
        assertNull(call(PurchaseLayout.class, null, "generateGooglePurchaseData", JSON, "sig1"));
    }
}
