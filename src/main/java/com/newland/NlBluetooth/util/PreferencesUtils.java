/*
 * Reads and writes SDK settings as key/value pairs in one private SharedPreferences file. Every
 * helper opens that file again from the Context it is given, so callers share state only through
 * the file and its keys.
 */
package com.newland.NlBluetooth.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的配置，全部保存在同一个 SharedPreferences 文件中
 */
public class PreferencesUtils {

    private static final String FILE_NAME = "NlBluetooth";

    /** 是否自动重连，默认 true */
    public static final String AUTO = "auto";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, so a getBoolean right after this call sees the new value; the
     * boolean that commit returns is ignored.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }

    /** 未保存时返回 "" */
    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }
}
