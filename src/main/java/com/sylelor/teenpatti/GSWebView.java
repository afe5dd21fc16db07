package com.sylelor.teenpatti;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * The purchase page's web view. While it swallows keys, the back key goes back in its history
 * (when it can) instead of reaching the activity.
 */
public class GSWebView extends WebView {
    private boolean mSwallowKey = false;

    public GSWebView(Context context) {
        super(context);
    }

    public void setSwallowKey(boolean swallowKey) {
        mSwallowKey = swallowKey;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mSwallowKey && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && canGoBack())
                goBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
