/*
 * Sends SDK debug, info and error messages to android.util.Log under one fixed tag, and drops them
 * all while the static DEBUG switch is false.
 */
package com.newland.NlBluetooth.util;

import android.util.Log;

/**
 * SDK 日志，DEBUG 为 true 时才输出
 */
public class LogUtil {

    private static final String TAG = "NlBluetooth";

    /** 日志开关，由 BluetoothController.setLog 设置 */
    public static boolean DEBUG = false;

    public static void d(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    public static void e(String msg) {
        if (DEBUG)
            Log.e(TAG, msg);
    }
}
