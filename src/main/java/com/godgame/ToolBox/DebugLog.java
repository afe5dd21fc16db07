package com.godgame.ToolBox;

public class DebugLog {

    public static void Log(int priority, String tag, String text) {
        android.util.Log.println(priority, tag, text);
    }

    /** Reports a debug message of the given app version; here it goes to the log. */
    public static void sendDebugLog(String packageName, String versionName, String text) {
        android.util.Log.w("DebugLog", packageName + " " + versionName + ": " + text);
    }
}
