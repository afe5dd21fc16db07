/*
 * Records funnel steps as a JSON map from step id to the first time it was reached, in seconds.
 * The map is saved to SharedPreferences after every new step. At session start and end, a copy of
 * the map is POSTed to a server on a new thread. onStartSession must run first, because it loads
 * sp and Data. Without it, logEvent and onEndSession fail inside their catch blocks and do
 * nothing.
 */
package com.sylelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GSFunnel
{
	private static final boolean DEBUG = false;
	private static final String PREFS_NAME = "GSFunnel";
	private static final String PREFS_ID_NAME = "GSFunnel_UserID";

	private static final Random RAND = new Random();

	/**
	 * The runnable appends "rand=..." directly, so any URL passed to setFunnelURL needs to end
	 * with "?" or "&".
	 */
	private static String FUNNEL_URL = "http://www.studio.example/strike/strike_funnel.php?";

	private static JSONObject Data = null;
	private static SharedPreferences sp = null;
	private static SharedPreferences sp_userID = null;
	private static String UserId = null;
	/**
	 * Sent as the mem field, in megabytes per the setter's parameter name.
	 */
	private static int MemSize = 0;

	/**
	 * Each send gets its own copy of the map, so steps logged while the request runs do not change
	 * what is sent.
	 */
	private static class GSFunnelSendRunnable implements Runnable
	{
		private JSONObject mData = null;
		private String mPackageName = null;
		private String mVersion = null;
		private String mUUID = null;
		private String mUserId = null;

		public GSFunnelSendRunnable(JSONObject Data, String PackageName, String Version, String UUID, String UserId) throws JSONException
		{
			mData = Data;
			mPackageName = PackageName;
			mVersion = Version;
			mUUID = UUID;
			mUserId = (UserId == null) ? "" : UserId;
		}

		public void run()
		{
			try
			{
				Log(Log.DEBUG, "Sending funnel to server...");

				// An empty map sends nothing.
				if(mData.length() > 0)
				{
					// Adds a random number from 0 to 9999 to the query, for example rand=4821.
					String url = String.format(Locale.ENGLISH, "%srand=%d", FUNNEL_URL, RAND.nextInt(10000));
					// Only userID and version are URL-encoded. The node value is the compact JSON
					// map, for example {"3":1500}.
					String post_content = String.format(Locale.ENGLISH, "machineID=%s&userID=%s&mem=%d&bundleID=%s&version=%s&node=%s",
							mUUID,
							URLEncoder.encode(mUserId),
							MemSize,
							mPackageName,
							URLEncoder.encode(mVersion),
							mData.toString());

					Log(Log.DEBUG, String.format("Post=%s", post_content));

					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");

					OutputStream output = conn.getOutputStream();
					output.write(post_content.getBytes());
					output.flush();
					output.close();

					// The response code is only logged. The stored map is not cleared on success,
					// and a failure is not retried.
					int code = conn.getResponseCode();

					if(code == HttpURLConnection.HTTP_OK)
					{
						Log(Log.DEBUG, "Sending funnel to server complete");
					}
					else
					{
						Log(Log.DEBUG, "Sending funnel to server failed, code = " + code);
					}

					conn.disconnect();
				}
			}
			catch(Exception e)
			{
				// Every failure, whether network or I/O, is swallowed here.
				Log(Log.ERROR, "Error while sending funnel to server " + e.toString());
			}
		}
	}

	public static void setFunnelURL(String URL)
	{
		FUNNEL_URL = URL;
	}

	public static void onStartSession(Context context, String uuid)
	{
		Log(Log.DEBUG, "onStartSession");

		// Each preferences file holds a single key with the same name as the file.
		sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sp_userID = context.getSharedPreferences(PREFS_ID_NAME, Context.MODE_PRIVATE);
		String package_name = context.getPackageName();
		String version = getVersion(context);

		String reports_str = sp.getString(PREFS_NAME, null);
		// A user id that the game set before the session started is kept, and stored now.
		if(UserId == null)
		{
			UserId = sp_userID.getString(PREFS_ID_NAME, "");
		}
		else
		{
			sp_userID.edit().putString(PREFS_ID_NAME, UserId).commit();
		}

		try
		{
			// The string is parsed twice. The thread gets its own object, separate from Data,
			// which logEvent later mutates.
			JSONObject obj = new JSONObject(reports_str);

			new Thread(new GSFunnelSendRunnable(new JSONObject(reports_str), package_name, version, uuid, UserId)).start();

			Data = obj;
		}
		catch(Exception e)
		{
			// If nothing was stored or parsing fails, the session starts with an empty map and the
			// stored string is overwritten with "".
			Data = new JSONObject();
			sp.edit().putString(PREFS_NAME, "").commit();
		}
	}

	public static void onEndSession(Context context, String uuid)
	{
		Log(Log.DEBUG, "onEndSession");
		try
		{
			// Copied through a string round trip. If onStartSession never ran, Data is null and
			// the exception is swallowed.
			String reports_str = Data.toString();
			JSONObject obj = new JSONObject(reports_str);
			String package_name = context.getPackageName();
			String version = getVersion(context);

			new Thread(new GSFunnelSendRunnable(obj, package_name, version, uuid, UserId)).start();
		}
		catch(Exception e){}
	}

	public static void setUserId(String userId)
	{
		UserId = userId;

		try
		{
			// Before onStartSession, sp_userID is null and this throws inside the try. The value
			// stays in UserId and is stored later.
			sp_userID.edit().putString(PREFS_ID_NAME, UserId).commit();
		}
		catch(Exception e){}
	}

	public static void setMemorySize(int MemorySizeMegaBytes)
	{
		MemSize = MemorySizeMegaBytes;
	}

	public static void logEvent(int id)
	{
		try
		{
			String key_str = Integer.toString(id);

			// Only the first occurrence of a step is recorded. Calling logEvent(5) twice keeps the
			// first timestamp.
			if(!Data.has(key_str))
			{
				long time = System.currentTimeMillis() / 1000;

				Data.put(key_str, time);

				Log(Log.DEBUG, "Record node #" + key_str + ", timestamp = " + time);

				String reports_str = Data.toString();
				// The whole map is rewritten on each new step, and commit writes synchronously.
				sp.edit().putString(PREFS_NAME, reports_str).commit();
			}
		}
		catch(Exception e){}
	}

	/**
	 * Falls back to "1.0" when the package lookup fails.
	 */
	private static String getVersion(Context context)
	{
		String package_name = context.getPackageName();
		String version = "1.0";

		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(package_name, 0);

			version = pi.versionName;
		}
		catch(PackageManager.NameNotFoundException e){}

		return version;
	}

	private static void Log(int pri, String str)
	{
		if(DEBUG)
		{
			if(str != null && str.length() > 0)
			{
				Log.println(pri, "GSFunnel", str);
			}
			else
			{
				Log.println(pri, "GSFunnel", "");
			}
		}
	}
}
