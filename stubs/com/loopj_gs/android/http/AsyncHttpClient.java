// Stand-in for com.loopj_gs.android.http.AsyncHttpClient (a repackaged android-async-http): hands on to the served com.loopj.android:android-async-http 1.4.4.
package com.loopj_gs.android.http;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
