package com.sylelor.sdk;

/** The game's data client, held in native code. */
public class GSDataClientNative
{
	public static native void setPurchase(String jsonPurchase);
}
