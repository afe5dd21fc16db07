/*
 * Update prompts and an install-source check. One method shows a non-cancelable dialog that sends
 * the user to the new APK or to a guide page; the other tests whether the Play Store installed the
 * app.
 */
package com.sylelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class GSUpdateAPK {

    /** A dialog with the message; its buttons open the new APK's URL and the update guide's URL. */
    public static void showNeedUpdateDialog(String msg, final String urlApk, final String urlGuide, final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(context, urlApk);
                    }
                })
                .setNeutralButton("Guide", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(context, urlGuide);
                    }
                })
                .show();
    }

    private static void openUrl(Context context, String url) {
        // ACTION_VIEW lets the system pick a handler for the URL, and startActivity throws
        // ActivityNotFoundException if no handler can open it.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The app was installed by the Play Store. */
    public static boolean checkIsDownloadFromGooglePlay(Context context) {
        // getInstallerPackageName gives null for an app with no recorded installer, and equals on
        // the literal then returns false.
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }
}
