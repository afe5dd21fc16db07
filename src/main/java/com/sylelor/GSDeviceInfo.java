/*
 * Collects device, locale, app and store facts for the game and exposes them as static getters,
 * most of which swallow errors and return a default such as an empty string. Process-wide state
 * lives in static fields: a cached device id built from stored preferences or the network MAC
 * address, a notify id set from outside, and a push token filled in asynchronously by
 * fetchFCMPushNotifyToken. needUpdateGame posts an update dialog to the UI thread, and
 * chectWebViewInfo shows a WebView update prompt. Context comes from GSGameInstance's shared
 * instance throughout.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.godgame.ToolBox.Base64Coder;
import com.godgame.ToolBox.CodeUtility;
import com.godgame.ToolBox.GodGameInstallReferrer;
import com.godgame.ToolBox.R;
import com.google.WebViewVersionChecker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GSDeviceInfo {

    /**
     * Set only through setNotifyID and returned by getNotifyID; empty until set.
     */
    private static String sNotifyID = "";
    /**
     * Filled by the success callback of fetchFCMPushNotifyToken, so getPushNotifyToken returns an
     * empty string until that asynchronous fetch has succeeded.
     */
    private static String sPushNotifyToken = "";
    /**
     * Preference key for the Base64-encoded device id, stored in the preferences file named after
     * the package.
     */
    public static final String SP_KEY_UUID = "u";
    /**
     * Cache for getUUID: a non-empty value is returned at once without reading preferences again;
     * empty means not yet computed.
     */
    private static String sUUID = "";

    /**
     * Expects a String[] with the message at index 0 and a URL at index 1; a wrong type or a
     * shorter array throws and is swallowed, so no dialog appears.
     */
    private static void needUpdateGame(Object dataObject) {
        String[] dataArray;
        try {
            dataArray = (String[]) dataObject;

            final String msg = dataArray[0];
            final String urlApk = dataArray[1];
            final String urlGuide = dataArray[1];

            // The dialog is built inside a Runnable posted to the UI thread, because Android
            // dialogs must be shown from that thread.
            GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GSUpdateAPK.showNeedUpdateDialog(msg, urlApk, urlGuide, GSGameInstance.getSharedInstance().getContext());
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Any language string containing "zh" is narrowed to zh_CN when it or the country code
     * contains "CN", otherwise to zh_TW. For example, zh_CN gives zh_CN and zh_HK gives zh_TW.
     * Other languages come back unchanged from getLanguage.
     */
    private static String getCountry() {
        String countrylanguage = "";
        try {
            countrylanguage = getLanguage();
            try{
                // On SDK 24 and later getLanguage yields only the language, e.g. "zh", so the CN
                // decision then rests on getCountryCode; on older releases the locale string, e.g.
                // "zh_CN", already carries the country.
                if(countrylanguage.indexOf("zh") >= 0)
                {
                    //TW, CN
                    boolean isCN = (countrylanguage.indexOf("CN") >= 0 || getCountryCode().indexOf("CN") >= 0);
                    if(isCN)
                    {
                        countrylanguage = "zh_CN";
                    }
                    else
                    {
                        countrylanguage = "zh_TW";
                    }
                }
            }catch(Exception e){

            }
        } catch (Exception ignored){

        }
        return countrylanguage;
    }      

    private static String getLanguage() {
        String language = "";
        try {
            // The two branches return different shapes: the locale-list path gives only the
            // language code such as "en", the older single-locale path gives the full locale
            // string such as "en_US".
            if (Build.VERSION.SDK_INT >= 24) {
                language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
            }else {
                language = Resources.getSystem().getConfiguration().locale.toString();
            }
        } catch (Exception ignored) {

        }
        return language;
    }

    private static String getCountryCode() {
        String country = "";
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                country = Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
            }else {
                country = Resources.getSystem().getConfiguration().locale.getCountry();
            }
        } catch (Exception ignored) {

        }
        return country;
    }

    private static String  getGameVersion() {
        String gameVersion = "";
        try {
            Context ctx = GSGameInstance.getSharedInstance().getContext();
            PackageManager packageManager = ctx.getPackageManager();
            String name = ctx.getPackageName();
            // Flags 0 asks for the basic PackageInfo, which already holds versionName; a lookup
            // failure leaves the empty string.
            PackageInfo info = packageManager.getPackageInfo(name, 0);
            gameVersion = info.versionName;
        } catch (Exception ignored) {
        }
        return gameVersion;
    }

    private static String getBundleID() {
        String gameBundle = "";
        try {
            Context ctx = GSGameInstance.getSharedInstance().getContext();
            // This package name also names the preferences file that getUUID reads.
            gameBundle = ctx.getPackageName();
        } catch (Exception ignored) {
        }
        return gameBundle;
    }


    public static String getUUID()
    {
        if(sUUID.length()>0)
            return sUUID;
		SharedPreferences pref = null;
        try {
        	pref = GSGameInstance.getSharedInstance().getContext().getSharedPreferences(getBundleID(), Context.MODE_PRIVATE);
            String sDefaultUdid = pref.getString(SP_KEY_UUID, null);
            // The decode mode is switched on only for this call, and the finally block restores it
            // even when decoding throws, so later Base64Coder calls see the default mode.
            Base64Coder.setMapType(true);
            try {
                sUUID = Base64Coder.decodeString(sDefaultUdid);
            } finally {
                Base64Coder.setMapType(false);
            }
            
            // when the stored value fails the check, rebuild the id from the MAC address or a random UUID
            Pattern p = Pattern.compile("[^-A-Za-z0-9]");
            Matcher m = p.matcher(sUUID);
            // A match means the decoded id holds a character other than a letter, digit or hyphen;
            // an id that passes, including an empty one, is kept as decoded, and an empty result
            // makes the next call try again.
            if(m.find()){
                
                // The stored entry is cleared, and the rebuilt id below is kept only in sUUID, not
                // written back to preferences.
                pref.edit().putString(SP_KEY_UUID, "").apply();
                WifiManager wifiMan = (WifiManager) GSGameInstance.getSharedInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String macAddress = null;
                if(wifiMan != null)
                {
                    try{
                        macAddress = wifiMan.getConnectionInfo().getMacAddress();
                    }catch(Exception e){

                    }
                }
                // Android reports this fixed address when the real MAC is withheld, so
                // CodeUtility's lookup is tried instead.
                if(macAddress!= null && macAddress.equals("02:00:00:00:00:00"))
                {
                    macAddress = CodeUtility.getWifiMacAddress();
                }

                String idString = macAddress;
                if(idString==null || idString.length()<=0) {
                    idString = UUID.randomUUID().toString();
                }
                // nameUUIDFromBytes gives a name-based UUID, so the same MAC always maps to the
                // same id, while the random fallback yields a new id in each process.
                sUUID = UUID.nameUUIDFromBytes(idString.getBytes()).toString();
            }
        } catch (Exception ignored){

        }
        return sUUID;
    }

    @SuppressLint("DefaultLocale")
    public static String getAnotherUUID() {
        // getUUID's result is the fallback; when CodeUtility.getWifiMacAddress succeeds its hashed
        // form replaces it, and a null from that lookup makes getBytes throw so the fallback is
        // kept.
        String uuid = GSDeviceInfo.getUUID();

        try {
            uuid = UUID.nameUUIDFromBytes(CodeUtility.getWifiMacAddress().getBytes()).toString();
        } catch (Exception ignored){

        }
        return uuid;
    }

    public static String getSerialID() {
        String serialID = "";
        try {
            // SERIAL is read through reflection and lowercased with Locale.US before hashing, so
            // letter case cannot change the id; any failure returns an empty string.
            serialID = Build.class.getField("SERIAL").get(null).toString();
            serialID =  UUID.nameUUIDFromBytes(serialID.toLowerCase(Locale.US).getBytes()).toString();
        } catch (Exception ignored) {
        }
        return serialID;
    }

	private static String getIMEI() {
        return "";
    }
	
    private static String getDevice() {
        String device = "AndroidPhone";
        try {
            // Defaults to AndroidPhone; only a positive isPad check switches it, and a failure
            // keeps the default.
            if (CodeUtility.isPad(GSGameInstance.getSharedInstance().getContext())) {
                device = "AndroidPad";
            }
        } catch (Exception ignored) {

        }
        return device;
    }

    private static String getDeviceVersion() {
        String deviceVersion = "";
        try {
            deviceVersion = Build.VERSION.RELEASE;
        } catch (Exception ignored) {
        }
        return deviceVersion;
    }  

    private static String getDeviceName() {
        String deviceName = "";
        try {
            // Joins manufacturer, model and release with spaces, then URL-encodes, so spaces
            // become plus signs, e.g. "Acme X1 9" becomes "Acme+X1+9"; if encoding fails the
            // unencoded text is returned.
            deviceName = String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
            deviceName = URLEncoder.encode(deviceName, "UTF-8");
        } catch (Exception ignored){

        }
        return deviceName;
    }             

    public static void fetchFCMPushNotifyToken() {
        try {
            // Only the success path is handled; on failure the token keeps its previous value.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            sPushNotifyToken = instanceIdResult.getToken();

                        }
                    });
        } catch (Exception ignored) {
        }
    }

    private static String getPushNotifyToken() {
        return sPushNotifyToken;
    }

    private static String getEncToken() {
        String encToken = "";
        try {
            // Returns the referrer's "enc" entry, which is null when the map lacks that key; an
            // exception leaves the empty string.
            Map<String, String> installReferrerValues = GodGameInstallReferrer.getInstallReferrerValues(GSGameInstance.getSharedInstance().getContext());
            encToken = installReferrerValues.get("enc");
        } catch (Exception e) {
        }
        return encToken;
    }

    public static void setNotifyID(String notifyID) {
        sNotifyID = notifyID;
    }

    private static String getNotifyID() {
        return sNotifyID;
    }

    private static boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
              // Any network that is connected or connecting counts; the loop returns true at the
              // first such entry, and false when none match or the query throws.
              for (NetworkInfo ni : cm.getAllNetworkInfo()) {
                if(ni != null && ni.isConnectedOrConnecting()) {
                      return true;
                  }
              }
        } catch(Exception e) {
        }
        return false;
    }

    /**
     * Declared native, so its body is supplied by a loaded native library.
     */
    public static native void clearNotifyID();
    public static boolean getIsDownloadFromGooglePlay() {
        boolean isFromGP = false;
        try {
            // Delegates to GSUpdateAPK; any exception yields false.
            isFromGP = GSUpdateAPK.checkIsDownloadFromGooglePlay(GSGameInstance.getSharedInstance().getContext());
        } catch (Exception e) {
        }
        return isFromGP;
    }

    //enc
    public static boolean getEncIsDownloadFormSylelor() {
        boolean isSylelor = false;
        try {
            Context ctx = GSGameInstance.getSharedInstance().getContext();
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt gives 0 for a missing key, so only a meta-data value of exactly 1
            // yields true. Only a missing package is caught here; other exceptions propagate to
            // the caller.
            String isAPKDownloadFromSylelorEnc = Integer.toString(ai.metaData.getInt("IsAPKDownloadFromSylelorEnc"));
            if (isAPKDownloadFromSylelorEnc != null && isAPKDownloadFromSylelorEnc.compareTo("1") == 0) {
                isSylelor = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isSylelor;
    }

    public static int getEncIsDownloadFromThirdStore() {
        int isThirdStore = 0;
        try {
            Context ctx = GSGameInstance.getSharedInstance().getContext();
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key gives 0; the raw meta-data int is returned without interpretation.
            isThirdStore = ai.metaData.getInt("IsThirdStore");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isThirdStore;
    }

    /**
     * Get the Android ID of the user's device.
     *
     * @return android id.
     */
    public static String getAndroidID() {
        String android_id = "";
        try {
            // Read from secure settings through the content resolver; a failure leaves the empty
            // string.
            android_id = Settings.Secure.getString(GSGameInstance.getSharedInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        return android_id;
    }

    private static String getMacAddress() {
        String macAddress = "";
        try {
            WifiManager wifiMan = (WifiManager) GSGameInstance.getSharedInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiMan != null)
            {
                try{
                    macAddress = wifiMan.getConnectionInfo().getMacAddress();
                }catch(Exception e){
                    macAddress = null;
                }
            }
            // A null or ordinary address is returned at once, so this method returns null when the
            // WifiManager call threw and the empty string when there is no WifiManager; only the
            // placeholder address falls through to CodeUtility.
            if(macAddress == null || !macAddress.equals("02:00:00:00:00:00"))
            {
                return macAddress;
            }
            macAddress = CodeUtility.getWifiMacAddress();
            // A null from the CodeUtility lookup becomes the empty string.
            if(macAddress == null)
            {
                try{
                    macAddress = "";
                }catch(Exception e){

                }
            }

        } catch (Exception ignored) {
        }
        return macAddress;
    }

    private static String getTimeZoneRawZone()
    {
        // Uses the raw offset, so daylight saving is ignored; the conversion truncates toward
        // zero, e.g. +5:30 (19800000 ms) gives "5" and -3:30 gives "-3".
        int rawOffset = TimeZone.getDefault().getRawOffset();
        return String.valueOf(TimeUnit.HOURS.convert(rawOffset, TimeUnit.MILLISECONDS));
    }

    private static String getSimOperator()
    {
        String simOperator = "";
        try {
            TelephonyManager tManager = (TelephonyManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if(tManager!=null)
            {
                // A missing manager and a null operator both end as the empty string.
                simOperator = tManager.getSimOperator();
            }
            if(simOperator==null)
            {
                simOperator = "";
            }
        } catch (Exception ignored) {
        }
        return simOperator;
    }

    public static void chectWebViewInfo()
    {
        final Context ctx = GSGameInstance.getSharedInstance().getContext();
        // The dialog is built only when the checker reports a problem; it cannot be dismissed with
        // back or an outside tap, and the positive label depends on whether the Play Store is
        // present.
        if (WebViewVersionChecker.currentWebViewHasCTProblem())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(ctx.getString(R.string.godgame_game_update_android_system_webview))
                    .setCancelable(false)
                    .setPositiveButton(
                            WebViewVersionChecker.hasPlayStore(ctx)
                                    ? ctx.getString(R.string.godgame_game_update_android_system_webview_google_play)
                                    : ctx.getString(R.string.godgame_game_update_android_system_webview_manually),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    WebViewVersionChecker.invokePlayStoreToUpdateWebView(ctx);
                                }
                            })
                    .setNegativeButton(ctx.getString(R.string.godgame_game_update_android_system_webview_cancel),
                            new DialogInterface.OnClickListener() {
                                // The empty handler still lets the button close the dialog, since
                                // AlertDialog buttons dismiss it by default.
                                public void onClick(DialogInterface dialog, int id) {}
                            });
            builder.create().show();
        }
    }

    private static String getInstalledGamesfaGames(Object packagesObject) {
        // Arrays.asList wraps the passed array; a non-String[] argument throws ClassCastException,
        // which is not caught here.
        List<String> packageNames = Arrays.asList((String[]) packagesObject);
        PackageManager pm = GSGameInstance.getSharedInstance().getContext().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        String ret = "";
        // Builds one character per requested package in input order, 1 if installed and 0 if not;
        // e.g. ["a.b","c.d"] with only c.d installed gives "01", and an empty array gives an empty
        // string. The inner scan continues after a match, so every installed app is compared for
        // each name.
        for (int i = 0; i < packageNames.size(); i++) {
            String packageName = String.valueOf(packageNames.get(i));
            boolean installed = false;
            for (ApplicationInfo appInfo : packages) {
                if (packageName.equals(appInfo.packageName)) {
                    installed = true;
                }
            }
            ret = ret+(
                    installed?"1":"0"
            );
        }
        return ret;
    }
}
