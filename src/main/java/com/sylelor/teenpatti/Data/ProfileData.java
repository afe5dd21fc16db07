package com.sylelor.teenpatti.Data;

/** The game's player profile, held in native code. */
public class ProfileData
{
	public static native void postNotificationMessage(String name);
	public static native void postNotificationMessageWithValue(String name, String value);
	public static native String getSessionKey();
	public static native void goQuickPlay();
	public static native void setTMoney(long tmoney);
}
