package com.sylelor.teenpatti.Communication;

/** The game's socket connection to its server, held in native code. */
public class DataProcess
{
	public static native void sendString(String command);
}
