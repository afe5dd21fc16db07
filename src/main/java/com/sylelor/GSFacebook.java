/*
 * Connects the game's native layer to the Facebook SDK for login, friend invites, photo sharing
 * and app event logging, all through static state. initWithContext must run first: it stores the
 * activity, the permissions, the listener (the activity itself) and the callback manager that
 * every login and share result goes through. The activity must forward its results to
 * onActivityResult, or no login or share callback fires. When an invite or share needs a login
 * first, a pending flag is set. The login success callback reads that flag and resumes the action
 * instead of reporting a plain login.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.godgame.ToolBox.R;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Currency;

public class GSFacebook {
    /**
     * Always false, so the private Log helper below prints nothing.
     */
    private static final boolean DEBUG = false;
    private static Activity mActivity = null; 
    private static CallbackManager mCallbackManager = null;
    private static Collection<String> fbPermission = null;
    
    /**
     * Set when inviteFriend had to start a login. The login success callback then calls
     * inviteFriend again instead of notifying the listener.
     */
    private static Boolean isInviteFriend = false;
    /**
     * Pending-share flag, paired with sharePhotoFilePath. Both are cleared in the login success
     * callback right after the share is retried.
     */
    private static Boolean isSharePhoto = false;
    private static String sharePhotoFilePath = "";
    
    /**
     * Last game number passed to inviteFriend. It is reused when the invite resumes after a login,
     * and it is appended to the invite link.
     */
    private static int GAME_VERSION = 0;
    private static FBLoginManagerListener loginManagerListener = null;

	private static AppEventsLogger fbLogger = null;
    
    /**
     * The activity must implement FBLoginManagerListener, or the cast below throws
     * ClassCastException. Every other method here depends on the fields this sets.
     */
    public static void initWithContext(Activity act, final Collection<String> permission) {
    	
    	mActivity = act;
        fbPermission = permission;
    	
		// The SDK is initialised before the logger, the app activation and the login callback
		// registration that follow.
		FacebookSdk.sdkInitialize(act.getApplicationContext());
        loginManagerListener = (FBLoginManagerListener)act;

		fbLogger = AppEventsLogger.newLogger(act);

    	AppEventsLogger.activateApp(act.getApplication());

		// The inbound app link target is only logged; nothing else reads it.
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(act, act.getIntent());
		Log( Log.DEBUG, "App Link Target URL targetUrl: " + targetUrl  );

		if (targetUrl != null) {
			Log( Log.DEBUG, "App Link Target URL: " + targetUrl.toString());
		}
        
		// Create a callback manager to handle login responses
		// 為了接收登入的回應,必須先實作FacebookCallback
		mCallbackManager = CallbackManager.Factory.create();
        // On success, a pending invite wins over a pending share. Without either, an expired token
        // is refreshed first, and only then are the listener and facebookDidLogin notified, in
        // that order.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        Log( Log.DEBUG, "onSuccess loginResult:" + loginResult );
                        // The current token is read instead of the one inside loginResult. It may
                        // be null, and the branches below check for that.
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        
                        if (accessToken != null) {
                            Log( Log.DEBUG, "AccessToken:" + accessToken );
                            Log( Log.DEBUG, "AccessToken ACCESS_TOKEN_KEY:" + accessToken.getToken() );
                            Log( Log.DEBUG, "AccessToken EXPIRES_IN_KEY:" + accessToken.getExpires().getTime() );
						}
                        
                        if ( isInviteFriend ) {
                            inviteFriend(GAME_VERSION);
                        } else if ( isSharePhoto ) {
                        	sharePhoto(sharePhotoFilePath);
                        	isSharePhoto = false;
                        	sharePhotoFilePath = "";
                        } else {
                            // The refresh is asynchronous. On success the refreshed token is
                            // installed before the listener is notified. On failure logoutFacebook
                            // fires onFBLogout, and then onFBError follows.
                            if (accessToken!=null && accessToken.isExpired()){
                            	// 操作 Access Token 的過期日期
                            	AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback(){
                            		public void OnTokenRefreshed(AccessToken accessToken)
                            		{
                            			Log( Log.DEBUG, "AccessToken OnTokenRefreshed");
                            			AccessToken.setCurrentAccessToken(accessToken);
                            			if(loginManagerListener != null){
                            				loginManagerListener.onFBSuccess();
                                        }
                            			facebookDidLogin();
                            		}
                            		public void OnTokenRefreshFailed(FacebookException exception)
                            		{
                            			Log( Log.DEBUG, "AccessToken OnTokenRefreshFailed");
                            			logoutFacebook();
                                        if(loginManagerListener != null){
                                            loginManagerListener.onFBError();
                                        }
                            		}
                            	});
                            } else {
                                if(loginManagerListener != null){
                                    loginManagerListener.onFBSuccess();
                                }
                                facebookDidLogin();
                            }
                        }
                    }
                    @Override
                    public void onCancel() {
                        Log( Log.DEBUG, "onCancel loginManagerListener:" + loginManagerListener);
                        if(loginManagerListener != null){
                            loginManagerListener.onFBCancel();
                        }
                    }
                    @Override
                    public void onError(FacebookException exception) {
                        Log( Log.DEBUG, "onError FacebookException exception:" + exception.getLocalizedMessage() + " ,loginManagerListener:" + loginManagerListener);
                        if(loginManagerListener != null){
                            loginManagerListener.onFBError();
                        }
                    }
                });
        
    }
    
    public interface FBLoginManagerListener{
        public void onFBSuccess();
        public void onFBCancel();
        public void onFBError();
        public void onFBLogout();
    }
    
    /**
     * Implemented on the native side. It is called after the listener's onFBSuccess in both
     * success paths.
     */
    public static native void facebookDidLogin();
    
    public static void loginToFacebook(){
    	Log( Log.DEBUG, "loginToFacebook");
        // The result comes back through onActivityResult to mCallbackManager, and from there to
        // the callback registered in initWithContext.
        LoginManager.getInstance().logInWithReadPermissions(mActivity,fbPermission);
    }

    public static void logoutFacebook(){
    	Log( Log.DEBUG, "logoutFacebook");
        LoginManager.getInstance().logOut();
        if( loginManagerListener != null ){
            loginManagerListener.onFBLogout();
        }
    }
    
    /**
     * Throws NullPointerException if initWithContext has not run, because mCallbackManager is
     * still null.
     */
    public static void onActivityResult( int requestCode, int resultCode, Intent data ){
		Log( Log.DEBUG, "onActivityResult requestCode:" + requestCode + " ,resultCode:" + resultCode + " ,data:" + data );
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * Returns true only when the package lookup succeeds, meaning the Facebook app is installed.
     */
    public static boolean isInstalledFacebookApp()
	{
    	PackageManager pm = mActivity.getPackageManager();
    	boolean appInstalled = false;
    	try {
			pm.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
			appInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}
    
    public static void inviteFriend(int gameVersion){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        
        if ( gameVersion != GAME_VERSION ) {
            GAME_VERSION = gameVersion;
        }
        Log( Log.DEBUG, "inviteFriend() session:" + accessToken );
        
        // With no token, the invite is deferred. The login success callback calls inviteFriend
        // again with the stored GAME_VERSION.
        if ( accessToken == null ) {   // There is no Access Token, we need to login before open session.
            isInviteFriend = true;
            loginToFacebook();
            Log( Log.DEBUG, "inviteFriend() loginToFacebook A" );
        } else {
            isInviteFriend = false;
            // An expired token also leads to a login, with the same pending flag set.
            if(!AccessToken.getCurrentAccessToken().isExpired()){
                Log( Log.DEBUG, "inviteFriend() start inviteFriend" );
                // The game number is added as the query value, so game 3 ends the link with
                // "?game=3".
                String game_invite_url = "https://www.studio.example/facebook.php?game=" + GAME_VERSION;
                Log( Log.DEBUG, "inviteFriend()" + game_invite_url );

                // If the dialog cannot be shown, the method returns without a dialog or any
                // callback.
                if (AppInviteDialog.canShow()) {
					AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(game_invite_url)
                            .build();
                    AppInviteDialog.show(mActivity, content);                    
                }
                
            } else {
                Log( Log.DEBUG, "inviteFriend() loginToFacebook B" );
                isInviteFriend = true;
                loginToFacebook();
            }
        }
	}
    
    public static void sharePhoto( final String filePath )
    {
    	// Without the installed app, the method shows a toast on the UI thread and returns. No
    	// pending state is set in that case.
    	if (!isInstalledFacebookApp()) {
	    	mActivity.runOnUiThread(new Runnable() {
	    		public void run() {
	    			Toast.makeText(mActivity, R.string.facebook_no_installed_message , Toast.LENGTH_LONG).show();
	    		}
	    	});
    		return;
    	}
    	// An empty string means the token is missing or expired. The path is kept so the login
    	// success callback can call sharePhoto again.
    	if(getFacebookToken_().isEmpty()){
    		isSharePhoto = true;
    		sharePhotoFilePath = filePath;
    		loginToFacebook();
    	} else{
    		// The whole file is decoded into a bitmap. A missing or undecodable file gives null,
    		// and the share is dropped with only a log line.
    		Bitmap image = BitmapFactory.decodeFile(filePath);
    		if( image == null ){
    			Log( Log.DEBUG, "image not found" );
    			return;
    		}
			SharePhoto photo = new SharePhoto.Builder()
					.setBitmap(image)
					.build();
			SharePhotoContent content = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.build();
			ShareDialog shareDialog = new ShareDialog(mActivity);
			// Share results arrive through the same callback manager. They are only logged.
			shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result sharerResult) {
					Log( Log.DEBUG, "success:" + sharerResult.toString());
				}
	
				@Override
				public void onCancel() {
					Log( Log.DEBUG, "cancel");
				}
	
				@Override
				public void onError(FacebookException e) {
					Log( Log.DEBUG, "error:" + e.toString());
				}
			});
			// AUTOMATIC lets the SDK choose how the share dialog is presented.
			shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);	
    	}
    }

    /**
     * Two game event ids are mapped to standard SDK events with empty parameters: "CB_login"
     * becomes completed-tutorial and "CB_play" becomes achieved-level. Any other id is logged
     * under its own name. A null eventID throws.
     */
    public static void appLogEvent(String eventID){
    	Bundle params = new Bundle();
    	if( eventID.compareTo("CB_login") == 0 ){
    		fbLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, params);
    	}
    	else if( eventID.compareTo("CB_play") == 0 ){
    		fbLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
    	}else{
    		fbLogger.logEvent(eventID);
    	}
    }

	/**
	 * fbLogger is only set by initWithContext, so all logging calls need it to have run first.
	 */
	public static void logEvent(String eventName, Bundle params){
		fbLogger.logEvent(eventName, params);
	}

	public static void logEvent(String eventName){
		fbLogger.logEvent(eventName);
	}

	public static void logPurchase( BigDecimal amount, Currency currency ){
		fbLogger.logPurchase(amount, currency);
	}

    /**
     * Starts a token refresh with no callback to report the outcome.
     */
    private static void updateFacebook_() {
        AccessToken.refreshCurrentAccessTokenAsync();
    }
    
    /**
     * Returns "" for a missing or expired token, otherwise the token string. sharePhoto relies on
     * that emptiness check.
     */
    public static String getFacebookToken_() {
		return (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) ? "" :  AccessToken.getCurrentAccessToken().getToken();
	}

    /**
     * The priority argument is ignored; output, when enabled, always goes to Log.d.
     */
    private static void Log( int pri, String str )
    {
    	if( DEBUG )
    	{
    		if( str != null && str.length() > 0)
    			Log.d("GSFacebook", str);
    		else
    			Log.d("GSFacebook", "");
    	}
    }
}
