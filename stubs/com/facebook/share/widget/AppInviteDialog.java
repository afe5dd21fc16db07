// Stand-in for the Facebook SDK's com.facebook.share.widget.AppInviteDialog: starts the invite screen with the content's app link.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static final String ACTION_APP_INVITE = "com.facebook.APP_INVITE";
    public static final String EXTRA_APPLINK_URL = "applink_url";
    private static final int REQUEST_CODE = 0xface + 7;

    /** The SDK's web fallback can always show the invite. */
    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Log.d("AppInviteDialog", "show " + content.getApplinkUrl());
        activity.startActivityForResult(new Intent(ACTION_APP_INVITE).putExtra(EXTRA_APPLINK_URL, content.getApplinkUrl()), REQUEST_CODE);
    }
}
