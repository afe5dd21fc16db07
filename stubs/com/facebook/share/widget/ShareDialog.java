// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog: starts the share screen with the photos; its answer comes back as a Sharer.Result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {
    public enum Mode { AUTOMATIC }

    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final String EXTRA_PHOTOS = "photos";
    private static final int REQUEST_CODE = 0xface + 1;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Sharer.Result());
    }

    /**
     * The mode is only logged here; the Facebook SDK uses it to choose among the native, web and
     * feed share dialogs.
     */
    public void show(SharePhotoContent content, Mode mode) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (SharePhoto photo : content.getPhotos()) {
            bitmaps.add(photo.getBitmap());
        }
        Log.d("ShareDialog", "show " + bitmaps.size() + " photos " + mode);
        activity.startActivityForResult(new Intent(ACTION_SHARE).putParcelableArrayListExtra(EXTRA_PHOTOS, bitmaps), REQUEST_CODE);
    }
}
