/*
 * Reads and sets UpdateLog's static TAG and DEBUG fields, so each setter changes logging for every
 * caller at once.
 */
package com.yunos.fotasdk.util;

public class LogTag {

    public static String getTAG() {
        return UpdateLog.TAG;
    }

    public static void setTAG(String tag) {
        UpdateLog.TAG = tag;
    }

    public static boolean getDEBUG() {
        return UpdateLog.DEBUG;
    }

    public static void setDEBUG(boolean debug) {
        UpdateLog.DEBUG = debug;
    }
}
