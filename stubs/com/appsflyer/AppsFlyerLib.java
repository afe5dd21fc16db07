// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib: logs what it is given and sends nothing.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void sendDeepLinkData(Activity activity) {
        Log.d(TAG, "sendDeepLinkData " + activity.getIntent().getData());
    }

    public void setCustomerUserId(String id) {
        Log.d(TAG, "setCustomerUserId " + id);
    }

    public void setAndroidIdData(String androidId) {
        Log.d(TAG, "setAndroidIdData " + androidId);
    }

    public void setDebugLog(boolean debug) {
        Log.d(TAG, "setDebugLog " + debug);
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.d(TAG, "init " + devKey);
    }

    public void startTracking(Application application, String devKey) {
        Log.d(TAG, "startTracking " + devKey);
    }

    /** Logs the values as the JSON that would be sent, keys sorted: strings quoted, numbers not. */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent " + eventName + " " + new JSONObject(new TreeMap<>(eventValues)));
    }
}
