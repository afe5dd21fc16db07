/*
 * Hosts an in-game purchase web page in a WebView and turns commands from that page into native
 * billing, SMS, browser navigation and game-state actions. Page JavaScript calls the "godgame"
 * bridge, which only parses JSON and posts messages to the game's shared Handler; handleMessage
 * then does the dialog, WebView and billing work, and pushes game-state changes to the GL thread
 * through runOnGLThread. Trust is held in two volatile fields: webViewLoadURL records the origin
 * of the page the game opened, and onPageStarted decides for each new page whether the bridge may
 * act. Billing callback URLs are stored when a purchase starts and read when its result arrives.
 * setWebViewMargins is the only shown path that creates the WebView, so it must run before loading
 * URLs or changing WebView settings.
 */
package com.sylelor.teenpatti;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSSylelorSDK;
import com.sylelor.GSGoogleAnalytics;
import com.sylelor.GSWebViewPopupLayout;
import com.sylelor.purchaseV3.GodGamePurchase;
import com.sylelor.teenpatti.Communication.DataProcess;
import com.sylelor.teenpatti.Data.ProfileData;
import com.sylelor.teenpatti.GameInstance.GodGameMessages;
import com.godgame.ToolBox.CodeUtility;
import com.godgame.ToolBox.DebugLog;
import com.godgame.ToolBox.GameRandom;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCancelListener so the progress dialog built in initialize reports cancellation
 * here; the layout starts hidden and is shown through setIsVisible.
 */
public class PurchaseLayout extends RelativeLayout implements DialogInterface.OnCancelListener {
    private static final String TAG = "TAG_PurchaseLayout";
    /**
     * While false, the private Log helper drops every message, so the Log(type, text) calls in
     * this class print nothing.
     */
    private static final boolean DEBUG_LOG_OF_PURCHASE = false;

    /**
     * Prefix used to build callback URLs from package-scheme links, and also accepted by
     * isTrustedUrl as trusted whatever origin the game opened.
     */
    private static final String PURCHASE_CALLBACK_HOST = "https://india.purchase-host.example/";

    private RelativeLayout mContentView = null;
    private ProgressDialog mProgressDialog;
    private AlertDialog.Builder mAlertDialogBuilder;
    private GSWebViewPopupLayout mWebViewPopupLayout;
    /**
     * Pixel padding for both popup kinds, applied in full left and right and halved top and
     * bottom.
     */
    private int mWebViewPopupPadding;

    private GSWebView mWebView = null;
    private Context mContext = null;
    private GSWebViewPopupLayout mTeachWebViewPopupLayout = null;
    private String mDeviceReferenceToken = null;
    /**
     * Callback URLs for the current Google billing flow, set by PURCHASE_GOOGLE_IAB_START and read
     * by PURCHASE_GOOGLE_IAB_RESULT; an empty string means no callback request is sent for that
     * outcome.
     */
    private String mGoogleBillingFailCallback = "";
    private String mGoogleBillingSuccessCallback = "";

    /**
     * Set on every load that passes the guard in webViewLoadURL and cleared when that page first
     * reaches 100 percent, so a saved purchase is replayed once per load.
     */
    private boolean mIsFirstInWeb = false;
    /**
     * True until the first webViewLoadURL; while true even an empty URL is loaded, which is how
     * webviewGoHome forces a load.
     */
    private boolean mIsFirstWebLoad = true;
    /**
     * Stays null until a non-empty URL is loaded; compared as a whole string by isTrustedUrl.
     */
    private volatile String mTrustedOrigin = null;  // origin of the page that the game opened
    /**
     * Recomputed in onPageStarted for every page and read by the bridge before each command;
     * volatile because bridge calls arrive on a different thread from the WebView client
     * callbacks.
     */
    private volatile boolean mIsTrustedPage = false;  // the page shown may use the bridge

    /* Constructor */
    public PurchaseLayout(Context context, AttributeSet attrs, int defStyle) {
        // All three constructors go through initialize, so inflation, dialogs and the hidden start
        // state are the same whether the view comes from XML or code.
        super(context, attrs, defStyle);
        initialize(context);
    }

    public PurchaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PurchaseLayout(Context context) {
        super(context);
        initialize(context);
    }

    /* Methods */
    private void initialize(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the web layout as children of this view; the WebView itself is not created here
        // but in recreateWebView.
        layoutInflater.inflate(com.sylelor.android.teenpatti.R.layout.sylelor_cocos2d_web_layout, this);
        mContext = context;
        // Popups and the WebView are added to this layout through mContentView.
        mContentView = this;
        // Converts 40 dp to pixels for the current screen; at density 2.0 this gives 80, so popups
        // get 80 px left and right and 40 px top and bottom.
        mWebViewPopupPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, getResources().getDisplayMetrics());

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(context.getString(com.sylelor.android.teenpatti.R.string.godgame_purchase_loading_content));
        // Cancelling the spinner with the back key is delivered to onCancel of this layout.
        mProgressDialog.setOnCancelListener(this);

        mAlertDialogBuilder = new AlertDialog.Builder(context);
        // Alerts created from this builder cannot be dismissed by back or outside taps, only by
        // the OK button each case adds.
        mAlertDialogBuilder.setCancelable(false);

        mDeviceReferenceToken = null;

        // Starts hidden; while hidden, onProgressChanged dismisses the spinner instead of showing
        // it.
        this.setVisibility(View.GONE);
    }

    /**
     * Any positive code hides the layout; zero or a negative code shows it, so 1 hides and 0
     * shows.
     */
    public void setIsVisible(int hideCode) {  // > 0 : 隐藏 ; 其他 : 显示
        if (hideCode > 0) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }
    }

    public boolean getIsVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    /**
     * Creates the WebView on first call. Float margins are truncated to int pixels, so 12.9
     * becomes 12, and any open popup is closed afterwards.
     */
    public void setWebViewMargins(float left, float top, float right, float bottom) {
        if (mWebView == null)
            recreateWebView();
        // The cast holds because recreateWebView adds the WebView to this RelativeLayout without
        // explicit params, so it receives RelativeLayout default params.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
        lp.setMargins((int)left, (int)top, (int)right, (int)bottom);
        mWebView.setLayoutParams(lp);
        closePopupWebView();
    }

    public void onResume() {
        try {
            if (mTeachWebViewPopupLayout != null) {
                mTeachWebViewPopupLayout.onResume();
            }
            // WebView.onResume is invoked by reflection; any failure, including a null mWebView,
            // which makes invoke throw, is swallowed so lifecycle calls never throw.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);

        } catch (Exception e) {
        }
    }

    public void onPause() {
        try {
            if (mTeachWebViewPopupLayout != null) {
                mTeachWebViewPopupLayout.onPause();
            }
            // Same reflective pattern as onResume, pausing the teach popup first and then the main
            // WebView.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);

        } catch (Exception e) {
        }
    }

    public void onDestroy() {
        // Releases the shared billing helper; the WebView itself is destroyed separately in
        // onDetachedFromWindow.
        PurchaseIabHelper.getInstance(mContext).release();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mWebView != null)
            mWebView.destroy();
    }

    public void setUseWideViewPort( boolean b){
        // Needs the WebView created by setWebViewMargins first, since mWebView is used without a
        // null check.
        mWebView.getSettings().setUseWideViewPort(b);
    }


    @SuppressWarnings("UnusedDeclaration")
    private final class GSPurchaseJSInterface {
        @SuppressWarnings("UnusedDeclaration")
        @JavascriptInterface
        public void runOnAndroidJavaScript(String json) {
            // Every command is dropped while the current page failed the trust check in
            // onPageStarted.
            if (!mIsTrustedPage)
                return;
            try {
                JSONObject obj = new JSONObject(json);
                String cmd = obj.getString("cmd");
                if (cmd.equals("browser")) {
                    String url = obj.getString("url");
                    // The session key is appended only when the target URL is itself trusted;
                    // otherwise PSKEY is empty. The URL should already carry a query, since the
                    // added parameters start with "&", e.g. "…?a=1" becomes
                    // "…?a=1&PSKEY=key&rand=417".
                    String psKey = isTrustedUrl(url) ? ProfileData.getSessionKey() : "";
                    String finalURL = String.format(Locale.ENGLISH, "%s&PSKEY=%s&rand=%d",
                            url, psKey, GameRandom.getIntRandomZeroTo(50000));
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GodGameMessages.PURCHASE_JSCMD_BROWSER.ordinal(), finalURL).sendToTarget();
                } else if (cmd.equals("set_gmoney")) {
                    // The trimmed string is parsed in handleMessage, where a non-numeric value is
                    // reported through DebugLog and changes nothing.
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GodGameMessages.PURCHASE_JSCMD_SET_MONEY.ordinal(), obj.getString("gmoney").trim()).sendToTarget();
                } else if (cmd.equals("smsapp")) {
                    String smsBody = obj.getString("body");
                    String phoneNumber = obj.getString("phone");
                    // Builds an smsto URI, e.g. phone "12345" gives "smsto:12345"; the intent is
                    // started on the Handler thread, which shows an alert if no app can handle it.
                    String finalPhoneNumber = String.format(Locale.ENGLISH, "smsto:%s", phoneNumber);

                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(finalPhoneNumber));
                    smsIntent.putExtra("sms_body", smsBody).putExtra("compose_mode", true);
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GodGameMessages.PURCHASE_JSCMD_SMSAPP.ordinal(), smsIntent).sendToTarget();
                } else if (cmd.equals("android_payment")) {
                    String successUrl =  obj.getString("ret_url");
                    String errorUrl = obj.getString("fail_url");
                    String productId = obj.getString("productId");
                    String payLoad = obj.getString("payload");

                    // Passing an AndroidPaymentParam lets the START case use the fields directly
                    // instead of reparsing JSON.
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GodGameMessages.PURCHASE_GOOGLE_IAB_START.ordinal(), new AndroidPaymentParam(successUrl, errorUrl, productId, payLoad)).sendToTarget();
                } else if (cmd.equals("del_purchase")) {
                    // Clears the saved purchase through the Handler, then asks the server for
                    // payments on the GL thread.
                    GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GodGameMessages.PURCHASE_JSCMD_DEL_PURCHASE.ordinal());

                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GSSylelorSDK.sendRetrievePaymentSocket();
                        }
                    });
                } else if (cmd.equals("consume_purchase")) {
                    Log(Log.ERROR, "consume_purchase");

                    String token = obj.getString("token");
                    String productId = obj.getString("productId");

                    // Rebuilds a purchase holding only the sku and token, which is what the
                    // consume call receives.
                    GodGamePurchase tempPurchase = new GodGamePurchase("inapp", "", "");
                    tempPurchase.setSku(productId);
                    tempPurchase.setToken(token);

                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GodGameMessages.PURCHASE_GOOGLE_IAB_CONSUME.ordinal(), tempPurchase).sendToTarget();
                } else if (cmd.equals("finish_bill")) {
                    String msg;
                    // getInt throws when "success" is missing, and the outer catch then drops the
                    // whole command.
                    int ret = obj.getInt("success");
                    // Any value other than 1 is a failure whose reason is shown in an alert; on
                    // success send_back is optional, and a missing one becomes an empty string so
                    // nothing is sent, while "abc" sends "finish_bill [abc]".
                    if (ret != 1) {
                        msg = obj.getString("reason");
                    } else {
                        try {
                            msg = obj.getString("send_back");
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg = "";
                        }

                        if (msg.length() > 0)
                            DataProcess.sendString("finish_bill [" + msg + "]");
                    }

                    // arg1 carries the success flag; handleMessage treats only 1 as success.
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GodGameMessages.PURCHASE_JSCMD_WEB_PURCHASE_RESULT.ordinal(), ret, 0, msg).sendToTarget();
                } else if (cmd.equals("request_drt")) {
                    String drtStr = obj.getString("return");
                    Handler handler = GameInstance.getSharedInstance().getHandler();
                    Message msg = handler.obtainMessage(GodGameMessages.PURCHASE_JSCMD_REQUEST_DRT.ordinal(), drtStr);
                    // The show-progress message is sent at once and the DRT message 500 ms later,
                    // so the spinner is up before the DRT value is handled.
                    handler.sendMessage(handler.obtainMessage(GodGameMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 1, 0));
                    handler.sendMessageDelayed(msg, 500);
                } else if (cmd.equals("auto_fill_fetsms")) {
                    String url = obj.getString("url");
                    GameInstance.getSharedInstance().getHandler().obtainMessage(GodGameMessages.PURCHASE_JSCMD_AUTO_FETSMS.ordinal(), url).sendToTarget();
                } else if (cmd.equals("go_play")) {
                    // The lobby refresh flag is queued on the GL thread before the GO_PLAY message
                    // is sent.
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GameInstance.setNeedRefreshLobby(2);
                        }
                    });
                    GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GodGameMessages.PURCHASE_JSCMD_GO_PLAY.ordinal());
                } else if (cmd.equals("fortumo_pay")) {
                } else if (cmd.equals("collect_ga")) {
                    // Any parsing failure here, such as a missing segment or non-numeric price, is
                    // caught and only skips the analytics call.
                    try {
                        String productId = obj.getString("productId");
                        int indexTmoney = productId.indexOf("tmoney");
                        // If "tmoney" is absent indexTmoney is -1 and the search starts at index
                        // 0. Trace for "com_tmoney_500000_9900_USD_x": underscores at 10 and 17
                        // give tmoney "500000".
                        int indexUnderline = productId.indexOf("_", indexTmoney + 1);
                        int indexUnderline2 = productId.indexOf("_", indexUnderline + 1);
                        String tmoneyStr = productId.substring(indexUnderline + 1, indexUnderline2);  // 以上获取tmoney

                        int indexPrice = indexUnderline2 + 1;
                        int indexUnderline3 = productId.indexOf("_", indexPrice);
                        // Continuing the trace, the price runs from 18 to the underscore at 22, so
                        // priceCents is 9900.
                        int priceCents = Integer.valueOf(productId.substring(indexPrice, indexUnderline3));
                        // Cents become units through a float and its string form, so 9900 gives
                        // 99.0.
                        double price = Double.valueOf(String.valueOf(priceCents * 0.01f));  // 以上获取price

                        int indexMoneyType = indexUnderline3 + 1;
                        int indexUnderline4 = productId.indexOf("_", indexMoneyType);
                        String moneyType = "Null";
                        // The type is taken only when another underscore follows it; the trace
                        // gives "USD", while "com_tmoney_500000_9900_USD" leaves moneyType as
                        // "Null".
                        if (indexUnderline4 > 0) {
                            moneyType = productId.substring(indexMoneyType, indexUnderline4);
                        }

                        GSGoogleAnalytics.setProduct_(tmoneyStr, moneyType);
                        GSGoogleAnalytics.setProductAction_(tmoneyStr, price);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Runs on the thread of the game's shared Handler and dispatches on the GodGameMessages
     * ordinal; returns true for every message, including unhandled ones.
     */
    public boolean handleMessage(Message message) {
        boolean handled = true;
        GodGameMessages nMessage = GodGameMessages.valueOf(message.what);
        switch (nMessage) {
            case PURCHASE_PROGRESS_SHOW:
                // A non-zero arg1 shows the spinner and zero dismisses it.
                if (message.arg1 != 0)
                    mProgressDialog.show();
                else
                    mProgressDialog.dismiss();
                break;
            case PURCHASE_GOOGLE_IAB_SETUP:
                PurchaseIabHelper.getInstance(mContext).setup();
                break;
            case PURCHASE_GOOGLE_IAB_START: {
                // Payment requests from the bridge arrive as AndroidPaymentParam; any other sender
                // passes a JSON string handled below.
                if (message.obj instanceof AndroidPaymentParam) {
                    AndroidPaymentParam param = (AndroidPaymentParam) message.obj;
                    mGoogleBillingSuccessCallback = param.mSuccessUrl;
                    mGoogleBillingFailCallback = param.mFailUrl;
                    PurchaseIabHelper.getInstance(mContext).buyItem(param.mProductId, param.mPayload);
                    break;
                }
                String jsonStr = (String)message.obj;
                mGoogleBillingSuccessCallback = "";
                mGoogleBillingFailCallback = "";
                String productId = "";
                String payload = "";

                boolean isContainCallback = false;
                // like: [?, ${product_id}, ${payload} (,{suc_url},{fail_url})]
                try {
                    // Array form: index 1 is the product and 2 the payload, then optional success
                    // and fail URLs. For ["x","sku1","pl"] the product is sku1, the payload pl and
                    // both callbacks stay empty.
                    JSONArray array = new JSONArray(jsonStr);
                    productId = array.getString(1);
                    payload = array.getString(2);

                    try {
                        if (array.length() > 3)
                            mGoogleBillingSuccessCallback = array.getString(3);
                        if (array.length() > 4)
                            mGoogleBillingFailCallback = array.getString(4);
                        // Set once the array parses, even without callback entries, so the object
                        // form is tried only when the string is not an array.
                        isContainCallback = true;
                    } catch (JSONException ignored) {
                    }
                } catch (JSONException ignored) {
                }

                // like: {productId, payload, ret_url, fail_url}
                if (!isContainCallback) {
                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        productId = obj.getString("productId");
                        payload = obj.getString("payload");

                        try {
                            // If ret_url is missing both callbacks stay empty; if only fail_url is
                            // missing the success URL is kept.
                            mGoogleBillingSuccessCallback = obj.getString("ret_url");
                            mGoogleBillingFailCallback = obj.getString("fail_url");
                        } catch (JSONException ignored) {
                        }
                    } catch (JSONException ignored) {
                    }
                }
                // Reached even when neither form parsed, in which case productId and payload are
                // the empty strings set above.
                PurchaseIabHelper.getInstance(mContext).buyItem(productId, payload);
                break;
            }
            case PURCHASE_GOOGLE_IAB_CONSUME: {
                // Purchases created by the consume_purchase command arrive as GodGamePurchase;
                // other senders pass a purchase-data string.
                if (message.obj instanceof GodGamePurchase) {
                    PurchaseIabHelper.getInstance(mContext).consumeItem((GodGamePurchase) message.obj);
                    break;
                }
                String purchaseData = (String) message.obj;
                PurchaseIabHelper.getInstance(mContext).consumeItem(purchaseData);
                break;
            }
            case PURCHASE_GOOGLE_IAB_RESULT: {
                // arg1 0 is failure with the error text in obj; any other value is success.
                if (message.arg1 == 0) {
                    String errorMsg = (String)message.obj;


                    if (mGoogleBillingFailCallback.length() > 0) {
                        String encodedMsg = URLEncoder.encode(errorMsg);
                        // The callback must end in "?" or "&" because parameters are appended
                        // directly, e.g. "…/fail.php?" plus
                        // "success=0&msg=Item+unavailable&rnd=42"; URLEncoder form-encodes, so
                        // spaces become "+".
                        String fetUrl = String.format(Locale.ENGLISH, "%ssuccess=%d&msg=%s&rnd=%d",
                                mGoogleBillingFailCallback, 0, encodedMsg, GameRandom.getIntRandomZeroTo(50000));
                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        httpClient.setTimeout(8000);
                        // The response handler is empty, so the server reply and any failure after
                        // the 8-second timeout are ignored.
                        httpClient.get(fetUrl, new AsyncHttpResponseHandler() {
                        });
                    }

                    // The alert appears whether or not a fail callback was set.
                    AlertDialog alertDialog = mAlertDialogBuilder.create();
                    alertDialog.setMessage(errorMsg);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
                    alertDialog.show();
                } else {
                    if (mGoogleBillingSuccessCallback.length() > 0) {
                        // a saved purchase (String) is already the purchase data
                        GodGamePurchase purchase = message.obj instanceof GodGamePurchase ? (GodGamePurchase)message.obj : null;
                        String purchaseData = purchase == null ? (String)message.obj
                                : PurchaseIabHelper.getInstance(mContext).generateIabPurchase(purchase.getOriginalJson(), purchase.getSignature());
                        // Gives "<success>?<purchaseData>&PSKEY=<key>&rnd=<n>&token=<token>", with
                        // an empty token for a replayed string.
                        String fullUrl = String.format(Locale.ENGLISH, "%s?%s&PSKEY=%s&rnd=%d&token=%s",
                                mGoogleBillingSuccessCallback, purchaseData, ProfileData.getSessionKey(), GameRandom.getIntRandomZeroTo(50000), purchase == null ? "" : purchase.getToken());

                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        httpClient.setTimeout(8000);
                        httpClient.get(fullUrl, new AsyncHttpResponseHandler() {
                        });
                    }

                    // Logged for every success, even with no callback configured.
                    GSGoogleAnalytics.googleAnalyticLogScreen_("PurchaseSuccess");
                }

                // After either outcome the server is asked, on the GL thread, to retrieve
                // payments.
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GSSylelorSDK.sendRetrievePaymentSocket();
                    }
                });

                break;
            }
            case PURCHASE_SKUDETAIL_REQUEST:
                // obj must be a String[]; Arrays.asList wraps it as a fixed-size list.
                List<String> skus = Arrays.asList((String[])message.obj);
                PurchaseIabHelper.getInstance(mContext).requestSku(skus);
                break;
            case PURCHASE_JSCMD_WEB_PURCHASE_RESULT:
                // Both outcomes remove the purchase web view on the GL thread; only 1 also posts
                // the success notification, and other values show obj as the reason.
                if (message.arg1 == 1) {
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileData.postNotificationMessage("NotifyRemovePurchaseWebView");
                            ProfileData.postNotificationMessage("NotifyPurchaseSuccess");
                        }
                    });
                } else {
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileData.postNotificationMessage("NotifyRemovePurchaseWebView");
                        }
                    });
                    AlertDialog alertDialog = mAlertDialogBuilder.create();
                    alertDialog.setMessage((String) message.obj);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
                    alertDialog.show();
                }
                break;
            case PURCHASE_JSCMD_BROWSER:
                Log.e("Purchase", (String)message.obj);
                // Navigation made here passes through onPageStarted, which re-checks trust for the
                // new page.
                mWebView.loadUrl((String) message.obj);
                break;
            case PURCHASE_JSCMD_SMSAPP:
                try {
                    // Failure to find an SMS app becomes an alert with the not-supported text
                    // instead of a crash.
                    getContext().startActivity((Intent) message.obj);
                } catch (ActivityNotFoundException ae) {
                    AlertDialog alertDialog = mAlertDialogBuilder.create();
                    alertDialog.setMessage(getContext().getString(com.sylelor.android.teenpatti.R.string.godgame_purchase_sms_not_support));
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
                    alertDialog.show();
                }
                break;
            case PURCHASE_JSCMD_DEL_PURCHASE:
                Log(Log.ERROR, "del_purchase by javascript");
                // Stores null in place of the saved purchase data that onProgressChanged replays.
                GameInstance.getSharedInstance().savePurchaseData(null);
                break;
            case PURCHASE_JSCMD_GO_PLAY:
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfileData.goQuickPlay();
                    }
                });
                break;
            case PURCHASE_JSCMD_SET_MONEY:
                // Declared final outside the try so the GL-thread Runnable can capture it.
                final long tmoney;
                try {
                    // "12345" parses to 12345; "12,345" or an empty string throws, so neither the
                    // money update nor the session_status message is sent.
                    tmoney = Long.parseLong((String) message.obj);
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileData.setTMoney(tmoney);
                        }
                    });
                    DataProcess.sendString("session_status [1]");
                } catch (NumberFormatException e) {
                    DebugLog.sendDebugLog(GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getVersionName(), String.format("got numberformatexception in setmoney = %s", message.obj));
                }
                break;
            case PURCHASE_CLOSE_POPWINDOW:
                closePopupWebView();
                break;
            case PURCHASE_OPEN_TEACHWINDOW:
                // An open teach popup is removed first (closePopupWebView removes it before any
                // other popup), so every open request rebuilds it with a fresh URL.
                if (mTeachWebViewPopupLayout != null) {
                    closePopupWebView();
                }
                if (mTeachWebViewPopupLayout == null) {
                    mTeachWebViewPopupLayout = new GSWebViewPopupLayout(mWebView.getContext());
                    mTeachWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding / 2, mWebViewPopupPadding, mWebViewPopupPadding / 2);

                    String psKey = ProfileData.getSessionKey();
                    String isApk = this.getIsAPKEnc();

                    // The help URL carries the session key, package name, app version, device
                    // string, device UUID and the install-source code from getIsAPKEnc, plus a
                    // random rand value.
                    String fetUrl = String.format(Locale.ENGLISH, "%s?game=%d&PSKEY=%s&bundleID=%s&version=%s&deviceName=%s&rand=%d&machineid=%s&isApk=%s", "https://www.purchase-host.example/app/bill_explanation/help_index.php", 36, psKey, this.getContext().getPackageName(), GameInstance.getSharedInstance().getVersionName(), GameInstance.DEVICE_STRING, GameRandom.getIntRandomZeroTo(50000), GameInstance.getSharedInstance().getDeviceUUID(), isApk);

                    mTeachWebViewPopupLayout.setWebViewURL(fetUrl, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePopupWebView();
                        }
                    });
                    mContentView.addView(mTeachWebViewPopupLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                    // The main WebView stops swallowing keys while the popup is open;
                    // closePopupWebView turns it back on.
                    mWebView.setSwallowKey(false);
                }
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * Carries the four payment strings from the bridge thread to handleMessage in a single message
     * object.
     */
    private static final class AndroidPaymentParam {
        public AndroidPaymentParam(String successUrl, String errorUrl, String productId, String payload) {
            mSuccessUrl = successUrl;
            mFailUrl = errorUrl;
            mProductId = productId;
            mPayload = payload;
        }

        public String mSuccessUrl;
        public String mFailUrl;
        public String mProductId;
        public String mPayload;
    }

    public void webviewGoHome() {
        // Resetting the first-load flag lets the empty URL pass the guard in webViewLoadURL; the
        // trusted origin is kept because the URL is empty.
        mIsFirstWebLoad = true;
        webViewLoadURL("", 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void recreateWebView() {
        // Any previous WebView is removed from the layout, stripped of children and destroyed
        // before its replacement is added.
        if (mWebView != null) {
            mContentView.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        mWebView = new GSWebView(mContext);
        mContentView.addView(mWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        // Multiple-window support lets page window openings reach onCreateWindow, where they
        // become popups.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // With caching off, every load fetches the purchase pages again.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebViewClient(new PurchaseWebViewClient());
        mWebView.setWebChromeClient(new PurchaseWebChromeClient());

        // JavaScript bridge for purchase commands, exposed as "godgame"
        mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "godgame");

        CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);

        mWebView.requestFocus(View.FOCUS_DOWN);

        // Requests focus on each touch down or up if the view lacks it; returning false leaves the
        // touch for the WebView to handle normally.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * After the first load an empty URL returns at once: a first call with "" loads it, a later ""
     * does nothing. A non-empty URL also becomes the trusted origin before loading.
     */
    public void webViewLoadURL(String url, int architecture) {
        if (mIsFirstWebLoad == false && 0 == url.length())
            return;

        mIsFirstWebLoad = false;
        mIsFirstInWeb = true;
        if (url.length() > 0)
            mTrustedOrigin = getOrigin(url);

        mWebView.requestFocus(View.FOCUS_DOWN);
        // The main page swallows keys; popups switch this off while they are open.
        mWebView.setSwallowKey(true);
        // Clears the previous page's content before the new URL loads.
        mWebView.clearView();
        mWebView.loadUrl(url);
    }

    /* WebView Client */
    @SuppressWarnings("deprecation")
    private final class PurchaseWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Trust is decided per page start, so redirects and bridge-driven navigations are
            // checked against the stored origin and the callback prefix.
            mIsTrustedPage = isTrustedUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links whose text starts with the package name are intercepted; returning true stops
            // the WebView loading them itself, and any other URL returns false and loads normally.
            if (url.startsWith(getContext().getPackageName())) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    List<String> params = uri.getPathSegments();
                    StringBuilder sb = new StringBuilder();
                    // The first path segment is skipped and the rest are joined with no
                    // separators, e.g. segments ["cb","order","123"] give "order123", which is
                    // appended to the callback host with the session key and a random value.
                    for (int i = 1; i < params.size(); ++i) {
                        sb.append(params.get(i));
                    }
                    String packageArg = sb.toString();
                    final String fullURL = String.format(Locale.ENGLISH, PURCHASE_CALLBACK_HOST + "%s&PSKEY=%s&rand=%d", packageArg, ProfileData.getSessionKey(), GameRandom.getIntRandomZeroTo(50000));

                    Log(Log.DEBUG, "callback = " + fullURL);
                    mWebView.loadUrl(fullURL);
                }
                return true;
            }

            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private final class PurchaseWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // While the layout is hidden the spinner is only dismissed, never shown.
            if (mContentView != null && mContentView.getVisibility() == View.GONE) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                return;
            }

            if (newProgress == 100) {
                Handler handler = GameInstance.getSharedInstance().getHandler();
                // A dismiss is also queued 500 ms ahead, so a show request handled in that window
                // is undone.
                Message msg = handler.obtainMessage(GodGameMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 0, 0);
                handler.sendMessageDelayed(msg, 500);

                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Once per load, a saved purchase string is replayed as a successful billing
                // result, which goes to the success callback only if one is currently set.
                if (mIsFirstInWeb) {
                    String prevFailData = GameInstance.getSharedInstance().loadPurchaseData();
                    if (prevFailData != null) {
                        GameInstance.getSharedInstance().getHandler().obtainMessage(GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(),
                                1, 0, prevFailData).sendToTarget();
                    }
                    mIsFirstInWeb = false;
                }
            } else {
                // Below 100 percent the spinner is shown if it is not already up.
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
            // Any open popup is closed first so only one page popup exists at a time.
            closePopupWebView();
            mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
            mWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding / 2, mWebViewPopupPadding, mWebViewPopupPadding / 2);
            mWebViewPopupLayout.setWebViewTransport((WebView.WebViewTransport)resultMsg.obj, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchaseLayout.this.closePopupWebView();
                }
            });
            mContentView.addView(mWebViewPopupLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            // The result message is sent only after the popup has the transport, since WebView
            // reads the new view from the transport when it gets this message; returning true
            // accepts the window.
            resultMsg.sendToTarget();
            mWebView.setSwallowKey(false);
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Goes through webViewLoadURL with an empty URL, which loads only while
            // mIsFirstWebLoad is true, as after webviewGoHome; otherwise the call returns at its
            // guard.
            webViewLoadURL("", 0);
        }
    }

    /**
     * Closes at most one popup per call, the teach popup first, and returns whether one was
     * removed. With both open, the first call keeps keys unswallowed and the second restores
     * swallowing.
     */
    private boolean closePopupWebView() {
        boolean ret = false;
        if (mTeachWebViewPopupLayout != null) {
            mContentView.removeView(mTeachWebViewPopupLayout);
            mTeachWebViewPopupLayout = null;
            if (mWebViewPopupLayout == null) {
                mWebView.setSwallowKey(true);
            }
            return true;
        }
        if (mWebViewPopupLayout != null) {
            mContentView.removeView(mWebViewPopupLayout);
            mWebViewPopupLayout = null;
            mWebView.setSwallowKey(true);
            ret = true;
        }
        return ret;
    }

    /**
     * Reads the developer payload of the first order in the purchase JSON; returns null for bad
     * JSON, no orders or no payload.
     */
    private static String generateGooglePurchaseData(String originalJson, String signature) {
        try {
            JSONObject jsonObj = new JSONObject(originalJson);
            JSONArray orderArray = jsonObj.optJSONArray("orders");
            if (orderArray != null && orderArray.length() > 0) {
                JSONObject orderObject = orderArray.optJSONObject(0);
                if (orderObject != null) {
                    String developerPayload = orderObject.optString("developerPayload", null);
                    if (developerPayload != null) {
                        // the callback part follows the first 'G' of the payload
                        int index = developerPayload.indexOf('G');
                        if (index >= 0) {
                            try {
                                developerPayload = developerPayload.substring(index + 1);
                            } catch (IndexOutOfBoundsException e) {

                            }
                        }

                        return String.format("%s?signedData=%s&signature=%s", developerPayload, URLEncoder.encode(originalJson), URLEncoder.encode(signature));
                    }
                }
            }
        } catch (JSONException ignored) {
        }

        return null;
    }

    /** Whether a URL is on the origin of the page that the game opened, or on the purchase callback host. */
    private boolean isTrustedUrl(String url) {
        // With mTrustedOrigin still null, equals fails, so only callback-host URLs are trusted
        // before any URL has been loaded.
        return getOrigin(url).equals(mTrustedOrigin) || url.startsWith(PURCHASE_CALLBACK_HOST);
    }

    private static String getOrigin(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
    }

    /**
     * Log.ERROR and Log.DEBUG in callers are android.util.Log priority constants; the direct Log.e
     * call in the BROWSER case bypasses this switch and always prints.
     */
    private static void Log(int type, String text) {
        if (DEBUG_LOG_OF_PURCHASE) {
            DebugLog.Log(type, TAG, text);
        }
    }

    /**
     * Checks the install-source flags in order and returns the code of the first that holds, or
     * "2" when neither does; the code is sent as isApk in the help URL.
     */
    private String getIsAPKEnc() {
        String isApk = "";
        if (GSDeviceInfo.getEncIsDownloadFormSylelor())
        {
            isApk="7168";
        }
        else if (GSDeviceInfo.getIsDownloadFromGooglePlay()){
            isApk="1";
        }
        else{
            isApk="2";
        }
        return isApk;
    }

    /**
     * Receives cancellation of the progress dialog registered in initialize.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }
}
