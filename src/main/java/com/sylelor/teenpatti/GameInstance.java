/*
 * The game's main activity. It creates a main-looper Handler whose messages go to the purchase
 * layout, and forwards lifecycle events to the purchase layout and the SDK bridges. It routes
 * activity results to billing first and Facebook second, keeps one unfinished purchase in private
 * preferences, and passes Facebook login outcomes to native code on the GLThread.
 */
package com.sylelor.teenpatti;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSFacebook;
import com.sylelor.GSFunnel;
import com.sylelor.GSGameInstance;
import com.sylelor.GSIronSource;
import com.sylelor.purchaseV3.GodGameIabHelper;
import com.sylelor.teenpatti.Data.ProfileData;

import java.net.URLEncoder;
import java.util.Arrays;

/**
 * The game's activity: loads the game library, shows the purchase web view over the game and
 * hands the messages of its Handler to PurchaseLayout.handleMessage.
 */
public class GameInstance extends GSGameInstance implements GSFacebook.FBLoginManagerListener, Handler.Callback
{
	/**
	 * Runs when the class is initialized, before any instance exists, so the game library's native
	 * methods can be bound when they are first called.
	 */
	static
	{
		System.loadLibrary("game");
	}

	/**
	 * Each constant's ordinal is its message code, so inserting or reordering constants changes
	 * the codes that senders and the handler agree on.
	 */
	public enum GodGameMessages
	{
		PURCHASE_PROGRESS_SHOW,
		PURCHASE_GOOGLE_IAB_SETUP,
		PURCHASE_GOOGLE_IAB_START,
		PURCHASE_GOOGLE_IAB_CONSUME,
		PURCHASE_GOOGLE_IAB_RESULT,
		PURCHASE_SKUDETAIL_REQUEST,
		PURCHASE_JSCMD_WEB_PURCHASE_RESULT,
		PURCHASE_JSCMD_BROWSER,
		PURCHASE_JSCMD_SMSAPP,
		PURCHASE_JSCMD_DEL_PURCHASE,
		PURCHASE_JSCMD_GO_PLAY,
		PURCHASE_JSCMD_SET_MONEY,
		PURCHASE_JSCMD_REQUEST_DRT,
		PURCHASE_JSCMD_AUTO_FETSMS,
		PURCHASE_CLOSE_POPWINDOW,
		PURCHASE_OPEN_TEACHWINDOW;

		/** The value whose ordinal is message.what. */
		public static GodGameMessages valueOf(int what)
		{
			// For example, a what of 2 gives PURCHASE_GOOGLE_IAB_START. Any value outside 0 to 15
			// throws ArrayIndexOutOfBoundsException.
			return values()[what];
		}
	}

	private static final String PREFS_PURCHASE = "GamePurchase";
	private static final String KEY_PURCHASE_DATA = "purchaseData";

	/**
	 * URL-encoded once, at class initialization, so the space between maker and model becomes '+'.
	 */
	public static String DEVICE_STRING = URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL);

	private Handler mHandler = null;
	private PurchaseLayout mPurchaseLayout = null;

	public static GameInstance getSharedInstance()
	{
		return (GameInstance)GSGameInstance.getSharedInstance();
	}

	public static native void setNeedRefreshLobby(int needRefresh);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Built with this activity as its callback, so every message runs handleMessage on the
		// main thread.
		mHandler = new Handler(Looper.getMainLooper(), this);
		mPurchaseLayout = new PurchaseLayout(this);
		setContentView(mPurchaseLayout);

		GSFacebook.initWithContext(this, Arrays.asList("public_profile"));
		GSDeviceInfo.fetchFCMPushNotifyToken();
		GSDeviceInfo.chectWebViewInfo();
		// Sent rather than handled directly, so billing setup runs on a later turn of the main
		// loop, after onCreate returns.
		mHandler.sendEmptyMessage(GodGameMessages.PURCHASE_GOOGLE_IAB_SETUP.ordinal());
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GSFunnel.onStartSession(this, getDeviceUUID());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mPurchaseLayout.onResume();
		GSIronSource.onResume(this);
	}

	@Override
	protected void onPause()
	{
		// The purchase layout and the ad SDK pause before super.onPause, mirroring onResume, where
		// they resume after super.onResume.
		mPurchaseLayout.onPause();
		GSIronSource.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		GSFunnel.onEndSession(this, getDeviceUUID());
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		mPurchaseLayout.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GodGameIabHelper iabHelper = PurchaseIabHelper.getInstance(this).getIabHelper();
		// The billing helper sees the result first. Facebook gets only results the helper does not
		// claim, or every result when there is no helper.
		if(iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data))
		{
			GSFacebook.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean handleMessage(Message message)
	{
		// Every message goes to the purchase layout, and its return value tells the Handler
		// whether the message was handled.
		return mPurchaseLayout.handleMessage(message);
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	/** The one unfinished purchase, or null. */
	public String loadPurchaseData()
	{
		return getSharedPreferences(PREFS_PURCHASE, MODE_PRIVATE).getString(KEY_PURCHASE_DATA, null);
	}

	/** Keeps the unfinished purchase; null clears it. */
	public void savePurchaseData(String purchaseData)
	{
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_PURCHASE, MODE_PRIVATE).edit();
		if(purchaseData == null)
		{
			editor.remove(KEY_PURCHASE_DATA);
		}
		else
		{
			editor.putString(KEY_PURCHASE_DATA, purchaseData);
		}
		// commit writes synchronously, so the purchase is stored on disk before this method
		// returns.
		editor.commit();
	}

	public String getVersionName()
	{
		try
		{
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch(Exception e)
		{
			// Gives an empty name when the package info cannot be read.
			return "";
		}
	}

	public String getDeviceUUID()
	{
		return GSDeviceInfo.getUUID();
	}

	@Override
	public void onFBSuccess()
	{
		postToGame("NotifyFBSuccess");
	}

	@Override
	public void onFBCancel()
	{
		postToGame("NotifyFBCancel");
	}

	@Override
	public void onFBError()
	{
		postToGame("NotifyFBError");
	}

	@Override
	public void onFBLogout()
	{
		postToGame("NotifyFBLogout");
	}

	private void postToGame(final String notification)
	{
		// Native notifications go through the single GLThread, so every notification posted from
		// here reaches native code in order, on that one thread.
		runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				ProfileData.postNotificationMessage(notification);
			}
		});
	}
}
