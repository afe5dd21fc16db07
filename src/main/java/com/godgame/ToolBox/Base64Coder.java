package com.godgame.ToolBox;

import android.util.Base64;

/**
 * Base64 of strings, with either the standard alphabet or the URL- and filename-safe one.
 */
public class Base64Coder {

    private static boolean sUrlSafe = false;

    /** true: the URL- and filename-safe alphabet ("-_"); false: the standard one ("+/"). */
    public static void setMapType(boolean urlSafe) {
        sUrlSafe = urlSafe;
    }

    public static String decodeString(String s) {
        return new String(Base64.decode(s, sUrlSafe ? Base64.URL_SAFE : Base64.DEFAULT));
    }
}
