package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The game's base activity, shared with the SDK bridges. runOnGLThread hands work to one
 * background thread named "GLThread", which stands in for cocos2d-x's GL thread.
 */
public class GSGameInstance extends Activity
{
	private static GSGameInstance sInstance = null;
	private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "GLThread");
		thread.setDaemon(true);
		return thread;
	});

	public static GSGameInstance getSharedInstance()
	{
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sInstance = this;
	}

	public Activity getActivity()
	{
		return this;
	}

	public Context getContext()
	{
		return this;
	}

	public void runOnUIThread(Runnable runnable)
	{
		runOnUiThread(runnable);
	}

	public void runOnGLThread(Runnable runnable)
	{
		GL_THREAD.execute(runnable);
	}

	public static void Log(int priority, String tag, String msg)
	{
		if(msg != null && msg.length() > 0)
		{
			Log.println(priority, tag, msg);
		}
		else
		{
			Log.println(priority, tag, "");
		}
	}
}
