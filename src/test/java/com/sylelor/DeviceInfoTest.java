/*
 * Robolectric checks of GSDeviceInfo's static helpers, run against the base class's activity. They
 * cover the push token, the locale-based country, the stored or MAC-derived UUID, pad detection,
 * the install source and referrer, and the update and web-view dialogs. Methods not called
 * directly are reached by name through the info helper, and the UUID case resets the cached static
 * around its checks.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.godgame.ToolBox.Base64Coder;
import com.godgame.ToolBox.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sylelor.teenpatti.GameTestBase;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceInfoTest extends GameTestBase {

    /**
     * Calls a GSDeviceInfo method by name through the base class's call helper, with a null
     * receiver as for a static method.
     */
    private Object info(String method, Object... args) throws Exception {
        return call(GSDeviceInfo.class, null, method, args);
    }

    /**
     * Registers a package with the shadow package manager, so later lookups find it with the given
     * version name.
     */
    private void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void startFetchesPushTokenAndChecksWebView() throws Exception {
        String[] issued = new String[1];
        // Captures the token Firebase issues in this environment; idle then lets the success
        // listener run.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(r -> issued[0] = r.getToken());
        idle();
        // A non-empty token shows that one was issued, and GSDeviceInfo must report the same
        // token. No alert means the default environment gave the web-view check nothing to show.
        assertFalse(issued[0].isEmpty());
        assertEquals(issued[0], info("getPushNotifyToken"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void countryFromSystemLocale() throws Exception {
        // Chinese locales map to zh_CN, with Hong Kong reported as zh_TW. en-US shows that other
        // locales give only the language.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("zh_CN", info("getCountry"));
        RuntimeEnvironment.setQualifiers("zh-rHK");
        assertEquals("zh_TW", info("getCountry"));
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("en", info("getCountry"));
    }

    @Test
    public void uuidFromStoredIdOrRebuiltFromMac() throws Exception {
        SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), 0);
        String id = "6b1e3f0a-9c4d-4e2b-8f7a-1d2c3b4a5e6f";
        // With no cached id, no stored id and no Wi-Fi MAC set yet, getUUID gives an empty string.
        setStatic(GSDeviceInfo.class, "sUUID", "");
        pref.edit().remove(GSDeviceInfo.SP_KEY_UUID).commit();
        assertEquals("", GSDeviceInfo.getUUID());
        assertEquals("??>", Base64Coder.decodeString("Pz8+")); // the default map is back

        // nothing was cached, so the stored id is read on the next call, and then kept
        pref.edit().putString(GSDeviceInfo.SP_KEY_UUID, urlSafe(id)).commit();
        assertEquals(id, GSDeviceInfo.getUUID());
        pref.edit().putString(GSDeviceInfo.SP_KEY_UUID, urlSafe("other")).commit();
        assertEquals(id, GSDeviceInfo.getUUID());

        // a character outside [-A-Za-z0-9]: cleared and rebuilt from the Wi-Fi MAC
        String mac = "a4:5e:60:12:34:56";
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The shadow WifiManager now reports this MAC in its connection info, which the rebuild
        // below relies on.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi.getConnectionInfo()).setMacAddress(mac);
        setStatic(GSDeviceInfo.class, "sUUID", "");
        pref.edit().putString(GSDeviceInfo.SP_KEY_UUID, urlSafe("6b1e?3f0a")).commit();
        // The rebuilt id is the name-based (version 3) UUID of the MAC string's bytes. The
        // rejected stored value is overwritten with an empty string.
        assertEquals(UUID.nameUUIDFromBytes(mac.getBytes()).toString(), GSDeviceInfo.getUUID());
        assertEquals("", pref.getString(GSDeviceInfo.SP_KEY_UUID, null));
        // Clears the cache again, so other cases do not see this id.
        setStatic(GSDeviceInfo.class, "sUUID", "");
    }

    private static String urlSafe(String s) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the encoded value
        // on one line.
        return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void deviceIsPadOnLargeScreen() throws Exception {
        // The default qualifiers give a phone-sized screen; the large size qualifier switches the
        // result to AndroidPad.
        assertEquals("AndroidPhone", info("getDevice"));
        RuntimeEnvironment.setQualifiers("large");
        assertEquals("AndroidPad", info("getDevice"));
    }

    @Test
    public void installSourceAndReferrer() throws Exception {
        // The broadcast is addressed to this package. After idle delivers it, getEncToken returns
        // the enc value from the kept referrer.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName());
        activity.sendBroadcast(referrer.putExtra("referrer", "utm_source=x&enc=abc"));
        idle();
        assertEquals("abc", info("getEncToken"));

        // Only the Play Store's package counts as the installer; no installer and another store's
        // package both give false.
        assertFalse(GSDeviceInfo.getIsDownloadFromGooglePlay());
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.example.store");
        assertFalse(GSDeviceInfo.getIsDownloadFromGooglePlay());
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertTrue(GSDeviceInfo.getIsDownloadFromGooglePlay());

        assertFalse(GSDeviceInfo.getEncIsDownloadFormSylelor());
        assertEquals(0, GSDeviceInfo.getEncIsDownloadFromThirdStore());

        install("com.example.game.installed", "1.0");
        // Gives one character per name, in order, with 0 for missing and 1 for installed, so the
        // missing-then-installed pair gives 01.
        assertEquals("01", info("getInstalledGamesfaGames", (Object) new String[] {"com.example.game.missing", "com.example.game.installed"}));
    }

    @Test
    public void needUpdateGameDialogOpensUrl() throws Exception {
        // With only a message and no URL, no dialog appears. A second element supplies the APK URL
        // that the positive button opens.
        info("needUpdateGame", (Object) new String[] {"Please update"});
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        info("needUpdateGame", (Object) new String[] {"Please update", "https://apk.example/game.apk"});
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please update", shadowOf(dialog).getMessage().toString());
        // Pressing the positive button starts an ACTION_VIEW intent on the APK URL, which the
        // shadow activity records.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://apk.example/game.apk", opened.getDataString());
    }

    @Test
    public void webViewCheckDialogOnlyForVersion53() throws Exception {
        // A web view at version 52 gets no dialog, while version 53 gets the update prompt, whose
        // button opens the web view's store page.
        install("com.google.android.webview", "52.0.2743.98");
        GSDeviceInfo.chectWebViewInfo();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        install("com.google.android.webview", "53.0.2785.124");
        GSDeviceInfo.chectWebViewInfo();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message and the button text come from the ToolBox string resources.
        assertEquals(activity.getString(R.string.godgame_game_update_android_system_webview), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.godgame_game_update_android_system_webview_manually), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.google.android.webview", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
