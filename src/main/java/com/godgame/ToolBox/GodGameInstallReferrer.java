/*
 * Stores the referrer string from the install broadcast in private shared preferences, and later
 * parses it into decoded key and value pairs. The receiver writes, and getInstallReferrerValues
 * reads, the same preference file and key, so values exist only after a broadcast has arrived.
 */
package com.godgame.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the Play Store's install referrer broadcast (com.android.vending.INSTALL_REFERRER)
 * and keeps its "referrer" extra.
 */
public class GodGameInstallReferrer extends BroadcastReceiver {

    private static final String PREFS = "GodGameInstallReferrer";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(KEY_REFERRER);
        // A broadcast without the extra leaves any earlier referrer in place.
        if (referrer != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).apply();
        }
    }

    /** The kept referrer's key=value&... pairs, URL-decoded; empty when none was received. */
    public static Map<String, String> getInstallReferrerValues(Context context) throws Exception {
        Map<String, String> values = new HashMap<>();
        String referrer = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REFERRER, "");
        for (String pair : referrer.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no '=' or with an empty key. For example,
            // utm_source=x&enc=abc gives {utm_source=x, enc=abc}, and a repeated key keeps its
            // last value.
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
