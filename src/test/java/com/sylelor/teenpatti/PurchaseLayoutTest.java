/*
 * Drives PurchaseLayout's web view the way the game and the page would: open places the view,
 * loads a page and fires onPageStarted, js calls the page's godgame bridge, and playAnswers passes
 * Play's reply through onActivityResult. The tests check where each page command ends up: native
 * game calls, the web view's loaded URLs, started intents, alerts, and the test server, which
 * receives the page's ok and fail callbacks. The bridge follows the origin of the last started
 * page, so pageStarted with another URL cuts it off until the purchase callback page starts.
 */
package com.sylelor.teenpatti;

import static com.sylelor.teenpatti.GameInstance.GodGameMessages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.sylelor.android.teenpatti.R;

import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class PurchaseLayoutTest extends GameTestBase {
    private static final String JSON = "{\"productId\":\"gold_100\",\"purchaseToken\":\"tok1\"}";
    /**
     * Set by open: the layout is the first child of the content view, and the web view is its
     * first child.
     */
    private PurchaseLayout layout;
    private GSWebView web;

    /** Starts the game again with the Play billing stand-in answering its bind, selling gold_100. */
    private void startWithBilling() throws Exception {
        registerBilling();
        relaunch();
        billing.addProduct("gold_100", "$0.99", "USD", 990000);
    }

    /** The game's part: places, shows and loads the purchase page; then the web view starts it. */
    private void open(String url) throws Exception {
        layout = (PurchaseLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        layout.setWebViewMargins(10, 20, 30, 40);
        web = (GSWebView) layout.getChildAt(0);
        // 0 shows the layout and 1 hides it, as the first test checks.
        layout.setIsVisible(0);
        layout.webViewLoadURL(url, 0);
        // The shadow web view does not call its client when loading, so the page start is reported
        // here; the bridge's origin check depends on it.
        pageStarted(url);
    }

    private void pageStarted(String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    /** The page's part: godgame.runOnAndroidJavaScript(json). */
    private void js(String json) throws Exception {
        Object godgame = shadowOf(web).getJavascriptInterface("godgame");
        // The bridge object is found by its JavaScript name and its method called by name, the way
        // the page would reach it.
        call(godgame.getClass(), godgame, "runOnAndroidJavaScript", json);
        idle();
    }

    private static String pay() throws Exception {
        // The page sends single-quoted, lenient JSON; both callbacks point at the test server so
        // they show up in requests().
        return "{cmd:'android_payment',productId:'gold_100',payload:'p1',ret_url:'" + serverUrl("ok") + "',fail_url:'" + serverUrl("fail?") + "'}";
    }

    /** The buy screen's answer, as Android hands it to the activity. */
    private void playAnswers(int resultCode, int response, String json) throws Exception {
        Intent data = new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig1");
        // The same request code the helper uses for purchases.
        call(GameInstance.class, activity, "onActivityResult", 53551106, resultCode, data);
        idle();
    }

    private void send(GameInstance.GodGameMessages what) throws Exception {
        activity.getHandler().obtainMessage(what.ordinal()).sendToTarget();
        idle();
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Gives the message of the most recent entry for the tag.
        return logs.get(logs.size() - 1).msg;
    }

    private ViewGroup popup(WebChromeClient chrome) {
        // A page asks for a popup with a WebViewTransport message; the layout adds the popup as
        // its last child, which is what is returned here.
        chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport()));
        return (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
    }

    @Test
    public void webViewShowsPagesAndPopups() throws Exception {
        // A purchase is saved first so that its resend can be seen when the first load completes.
        activity.savePurchaseData("signedData=d&signature=s");
        open(serverUrl("shop"));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
        // The margins reach the web view's layout params in left, top, right, bottom order.
        assertEquals("10 20 30 40", lp.leftMargin + " " + lp.topMargin + " " + lp.rightMargin + " " + lp.bottomMargin);
        assertTrue(layout.getIsVisible());
        assertEquals(serverUrl("shop"), shadowOf(web).getLastLoadedUrl());

        // first page load: progress while loading; when done the saved purchase is resent (fault c)
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onProgressChanged(web, 50);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        chrome.onProgressChanged(web, 100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(calls().contains("GSSylelorSDK.sendRetrievePaymentSocket()"));

        // the back key goes back in the page, but not while a popup is open
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        shadowOf(web).setCanGoBack(true);
        // The key is consumed, and the page goes back once.
        assertTrue(web.dispatchKeyEvent(back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        ViewGroup popup = popup(chrome);
        // With a popup open, the main web view does not consume the back key.
        assertFalse(web.dispatchKeyEvent(back));
        // The popup's second child closes it, and the layout removes it.
        popup.getChildAt(1).performClick();
        assertEquals(-1, layout.indexOfChild(popup));
        popup = popup(chrome);
        WebView popupWeb = (WebView) popup.getChildAt(0);
        // A page closing its own window removes the popup in the same way.
        shadowOf(popupWeb).getWebChromeClient().onCloseWindow(popupWeb);
        assertEquals(-1, layout.indexOfChild(popup));
        assertTrue(web.dispatchKeyEvent(back));

        send(PURCHASE_OPEN_TEACHWINDOW);
        popup = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
        // The help popup's URL carries the session key and the bundle id.
        assertTrue(shadowOf((WebView) popup.getChildAt(0)).getLastLoadedUrl().startsWith(
                "https://www.purchase-host.example/app/bill_explanation/help_index.php?game=36&PSKEY=sk1&bundleID=com.sylelor.android.teenpatti&"));
        send(PURCHASE_CLOSE_POPWINDOW);
        assertEquals(-1, layout.indexOfChild(popup));

        layout.webviewGoHome();
        // Going home loads an empty URL.
        assertEquals("", shadowOf(web).getLastLoadedUrl());
        layout.setIsVisible(1);
        assertFalse(layout.getIsVisible());
    }

    @Test
    public void pageCommandsReachGameAndAndroid() throws Exception {
        startWithBilling();
        open(serverUrl("shop"));
        js("{cmd:'browser',url:'" + serverUrl("b?q=1") + "'}");
        // A URL that already has a query gets PSKEY and rand appended with '&'.
        assertTrue(shadowOf(web).getLastLoadedUrl().matches(".*/b\\?q=1&PSKEY=sk1&rand=\\d+"));
        // the session key goes only to the origin of the page that the game opened
        js("{cmd:'browser',url:'https://other.example/b?q=1'}");
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("https://other\\.example/b\\?q=1&PSKEY=&rand=\\d+"));

        calls();
        // The amount is trimmed and parsed before the game's money is set, and a session status is
        // sent as well.
        js("{cmd:'set_gmoney',gmoney:' 1200 '}");
        String calls = calls();
        assertTrue(calls, calls.contains("ProfileData.setTMoney(1200)") && calls.contains("DataProcess.sendString(session_status [1])"));
        js("{cmd:'set_gmoney',gmoney:'abc'}");
        // A value that is not a number reaches the game as nothing and is only logged.
        assertEquals("", calls());
        assertTrue(lastLog("DebugLog").endsWith("setmoney = abc"));

        // android_payment buys its product with its payload (fault a), consume_purchase consumes its token (fault b)
        js(pay());
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(53551106, buy.requestCode);
        // Firing the request shows which screen was started; its payload extra proves the page's
        // payload reached Play.
        buy.send();
        assertEquals("p1", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("developerPayload"));
        billing.addPurchase("gold_100", "tok1", JSON, "sig1");
        js("{cmd:'consume_purchase',token:'tok1',productId:'gold_100'}");
        String success = "ProfileData.postNotificationMessage(NotifyPurchaseSuccess)";
        // Consumption answers from the billing thread, hence await.
        assertTrue(await(success).contains(success));

        activity.savePurchaseData("signedData=d&signature=s");
        js("{cmd:'del_purchase'}");
        assertNull(activity.loadPurchaseData());
        // Deleting the saved purchase also asks the game to retrieve payments.
        assertEquals("GSSylelorSDK.sendRetrievePaymentSocket()\n", calls());

        js("{cmd:'finish_bill',success:1,send_back:'bill 7'}");
        // Success sends send_back to the server, closes the web view and reports success, in that
        // order.
        assertEquals("DataProcess.sendString(finish_bill [bill 7])\n"
                + "ProfileData.postNotificationMessage(NotifyRemovePurchaseWebView)\n"
                + "ProfileData.postNotificationMessage(NotifyPurchaseSuccess)\n", calls());
        js("{cmd:'finish_bill',success:0,reason:'Card declined'}");
        // Failure shows the page's reason and only closes the web view.
        assertEquals("Card declined", alert());
        assertEquals("ProfileData.postNotificationMessage(NotifyRemovePurchaseWebView)\n", calls());

        js("{cmd:'go_play'}");
        assertEquals("GameInstance.setNeedRefreshLobby(2)\nProfileData.goQuickPlay()\n", calls());
        // a page on another origin has no bridge; the purchase callback page, over https, has it
        pageStarted("https://other.example/shop");
        js("{cmd:'go_play'}");
        // The bridge stayed silent for the other origin, so no call reached the game.
        assertEquals("", calls());
        // A URL in the package's own scheme is taken over, rewritten to the https purchase host
        // with the session key, and loaded.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, activity.getPackageName() + "://pay/done/ok.php"));
        String callback = shadowOf(web).getLastLoadedUrl();
        assertTrue(callback, callback.matches("https://india\\.purchase-host\\.example/ok\\.php&PSKEY=sk1&rand=\\d+"));
        pageStarted(callback);
        calls();
        js("{cmd:'go_play'}");
        // Once the callback page has started, the bridge answers again.
        assertEquals("GameInstance.setNeedRefreshLobby(2)\nProfileData.goQuickPlay()\n", calls());

        js("{cmd:'smsapp',body:'PAY 5',phone:'12345'}");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The SMS intent uses an smsto URI for the phone number and carries the body as sms_body.
        assertEquals("smsto:12345 PAY 5", sms.getData() + " " + sms.getStringExtra("sms_body"));
        // Starting an activity with no handler now fails, so the command falls back to the
        // not-supported alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        js("{cmd:'smsapp',body:'PAY 5',phone:'12345'}");
        assertEquals(activity.getString(R.string.godgame_purchase_sms_not_support), alert());
    }

    @Test
    public void purchaseResultsGoToPageCallbacks() throws Exception {
        startWithBilling();
        open(serverUrl("shop"));
        js(pay());
        playAnswers(Activity.RESULT_CANCELED, 1, null);
        assertEquals(activity.getString(R.string.godgame_purchase_google_cancel), alert());
        // A cancel shows the alert and sends success=0 with the message to the fail callback.
        assertTrue(awaitRequests(1).get(0).matches("GET /fail\\?success=0&msg=The\\+purchase\\+was\\+cancelled\\.&rnd=\\d+"));

        // the page's callbacks stay (fault a); the v3 purchase data comes from generateIabPurchase (fault e)
        js("{cmd:'collect_ga',productId:'x.tmoney_1000_499_USD_y'}");
        js(pay());
        // collect_ga stored the product id; after a successful answer the ok callback gets the
        // signed data, signature, session key, rnd and the purchase token.
        playAnswers(Activity.RESULT_OK, 0, JSON);
        assertTrue(awaitRequests(2).get(1).matches("GET /ok\\?signedData=" + Pattern.quote(URLEncoder.encode(JSON, "UTF-8"))
                + "&signature=sig1&PSKEY=sk1&rnd=\\d+&token=tok1"));
        String screen = lastLog("GAv4");
        // The analytics hit is derived from the product id x.tmoney_1000_499_USD_y: 1000 becomes
        // the item id, USD its name, and 499 hundredths the revenue 4.99.
        assertTrue(screen, screen.contains("&cd=PurchaseSuccess") && screen.contains("&pr1id=1000, &pr1nm=USD")
                && screen.contains("&tr=4.99"));
    }

    @Test
    public void savedPurchaseResentToPageCallbackAsItIs() throws Exception {
        // fault d: once the page has set its callbacks, a saved purchase resent on a page load is the purchase data
        startWithBilling();
        open(serverUrl("shop"));
        js(pay());
        // Saved after the page has set its callbacks, so the resend goes to the ok callback.
        activity.savePurchaseData("signedData=d&signature=s");
        layout.webViewLoadURL(serverUrl("shop2"), 0);
        // Completing the new load resends the saved string unchanged, with an empty token.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(awaitRequests(1).get(0).matches("GET /ok\\?signedData=d&signature=s&PSKEY=sk1&rnd=\\d+&token="));
    }
}
