/*
 * Wires the AppsFlyer attribution library into the game and reports events to it. start sets the
 * customer user id and Android ID, registers a listener that only logs conversion and attribution
 * results, then runs init and startTracking with the shared activity. The logEvent overloads turn
 * parallel key and value arrays into an event parameter map. logEventPurchase maps a JSON purchase
 * string onto the library's af_ purchase fields on the UI thread. Activity and context come from
 * GSGameInstance's shared instance, and failures are logged or printed instead of thrown.
 */
package com.sylelor;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GSAppsFlyer {
    private static void start(final String apiKey, final String devkey) {
        try {
            // Each callback only writes to the debug log; conversion and attribution data are not
            // stored or passed on.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        GSGameInstance.Log(Log.DEBUG, "AppsFlyer_4.8.15", "attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }

                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    GSGameInstance.Log(Log.DEBUG, "AppsFlyer_4.8.15", "error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        GSGameInstance.Log(Log.DEBUG, "AppsFlyer_4.8.15", "attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    GSGameInstance.Log(Log.DEBUG, "AppsFlyer_4.8.15", "error onAttributionFailure : " + errorMessage);

                }
            };

            Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
            AppsFlyerLib.getInstance().sendDeepLinkData(mainActivity);

            // A non-empty devkey becomes the customer user id; a null or empty one falls back to
            // the device id from GSDeviceInfo.getUUID.
            if (devkey != null && devkey.length() > 0) {
                AppsFlyerLib.getInstance().setCustomerUserId(devkey);
            } else {
                String userID = GSDeviceInfo.getUUID();
                AppsFlyerLib.getInstance().setCustomerUserId(userID);
            }
            AppsFlyerLib.getInstance().setAndroidIdData(GSDeviceInfo.getAndroidID());

            AppsFlyerLib.getInstance().setDebugLog(false);
            // Customer id, Android ID and debug flag are all set before init and startTracking
            // run; an exception at any step is logged, and the later steps, tracking included, are
            // skipped.
            AppsFlyerLib.getInstance().init(apiKey, conversionListener, mainActivity);
            AppsFlyerLib.getInstance().startTracking(mainActivity.getApplication(), apiKey);
        } catch (Exception e) {
            GSGameInstance.Log(Log.DEBUG, "AppsFlyer_4.8.15", e.getLocalizedMessage());
        }
    }

    /**
     * The casts run before the typed overload's try block, so a ClassCastException here reaches
     * the caller instead of being logged.
     */
    private static void logEvent(final String eventName, final Object keyObjects, final Object valueObjects) {
        logEvent(eventName, (String[]) keyObjects, (String[]) valueObjects);
    }

    private static void logEvent(final String eventName, final String[] keyObjects, final String[] valueObjects) {
        try{
            Map<String, Object> params = new HashMap<String, Object>();
            // Keys drive the loop and valueObjects[i] pairs with keyObjects[i]; a shorter value
            // array throws, is logged and no event is sent, and a repeated key keeps its last
            // value.
            for (int i = 0; i < keyObjects.length; i++) {
                params.put(keyObjects[i], valueObjects[i]);
            }
            AppsFlyerLib.getInstance().trackEvent(GSGameInstance.getSharedInstance().getContext(), eventName, params);
        } catch (Exception e) {
            GSGameInstance.Log(Log.DEBUG, "AppsFlyer_4.8.15", e.getLocalizedMessage());
        }
    }




    private static void applicationDidEnterBackground() {
    }

    private static void applicationWillEnterForeground() {
    }

    private static void logEventPurchase(final String purchaseDataString) {
        try{
            Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
            // Parsing and tracking are posted to the UI thread, so this method returns before the
            // event is sent.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        JSONObject json = new JSONObject(purchaseDataString);
                        Map<String, Object> eventValues = new HashMap<String, Object>();
                        if (json.has("value")) {
                            // The value is read as a string and parsed, e.g. "4.99" becomes
                            // revenue 4.99; a non-numeric value throws NumberFormatException and
                            // the whole purchase event is dropped. Keys absent from the JSON are
                            // simply left out of the map.
                            eventValues.put("af_revenue", Double.parseDouble(json.getString("value")));
                        }
                        if (json.has("content_type")) {
                            eventValues.put("af_content_type", json.getString("content_type"));
                        }
                        if (json.has("content_id")) {
                            eventValues.put("af_content_id", json.getString("content_id"));
                        }
                        if (json.has("currency")) {
                            eventValues.put("af_currency", json.getString("currency"));
                        }
                        AppsFlyerLib.getInstance().trackEvent(GSGameInstance.getSharedInstance().getContext(), "af_purchase", eventValues);
                    }catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            // Catches failures in reaching the activity or posting the runnable; errors inside the
            // runnable are handled by its own catch.
            e.printStackTrace();
        }
    }



}
