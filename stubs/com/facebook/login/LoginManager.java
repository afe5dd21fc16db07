// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: starts the sign-in screen for a result and reads its answer.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** The sign-in screen answers RESULT_OK with the token and its expiry (ms since 1970; absent: none). */
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_EXPIRES = "expires";
    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
            String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
            if (token == null) {
                return null;
            }
            AccessToken.setCurrentAccessToken(new AccessToken(token, new Date(data.getLongExtra(EXTRA_EXPIRES, Long.MAX_VALUE))));
            return new LoginResult();
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.d("LoginManager", "logInWithReadPermissions " + permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void logOut() {
        Log.d("LoginManager", "logOut");
        // Only the current token is cleared here; the Facebook SDK's logOut also clears the
        // current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
