// Stand-in for com.loopj_gs.android.http.AsyncHttpResponseHandler (a repackaged android-async-http): hands on to the served com.loopj.android:android-async-http 1.4.4, whose handler is concrete and answers on the caller's looper.
package com.loopj_gs.android.http;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
