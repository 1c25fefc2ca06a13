/*
 * Sends SDK log lines to android.util.Log under one shared tag and drops debug lines unless DEBUG
 * is set.
 */
package com.yunos.fotasdk.util;

import android.util.Log;

/**
 * SDK日志输出，TAG和DEBUG由LogTag设置
 */
public class UpdateLog {

    /**
     * Public and mutable, so changing it affects every later log line from the whole SDK.
     */
    public static String TAG = "FotaSdk";

    /**
     * 为true时才输出debug日志，错误日志总是输出
     */
    public static boolean DEBUG = false;

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
