// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: logs each hit (tag "GAv4") instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> mFields = new TreeMap<String, String>();

    Tracker(String trackingId) {
        mFields.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(mFields);
        hit.putAll(params);
        Log.i("GAv4", "send " + hit);
    }
}
