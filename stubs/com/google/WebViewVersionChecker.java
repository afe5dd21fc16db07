// Stand-in for the outside WebViewVersionChecker helper: checks the installed Android System WebView.
package com.google;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class WebViewVersionChecker {

    private static final String WEBVIEW_PACKAGE = "com.google.android.webview";

    /** The installed Android System WebView is of version line 53, which rejected valid certificates. */
    public static boolean currentWebViewHasCTProblem() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            String version = app.getPackageManager().getPackageInfo(WEBVIEW_PACKAGE, 0).versionName;
            return version.split("\\.")[0].equals("53");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasPlayStore(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the WebView's page in the Play Store app, or on the Play Store web site without it. */
    public static void invokePlayStoreToUpdateWebView(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WEBVIEW_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + WEBVIEW_PACKAGE)));
        }
    }
}
