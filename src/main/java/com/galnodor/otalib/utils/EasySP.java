/*
 * Wraps one static SharedPreferences file, named otalib, for string reads and writes.
 */
package com.galnodor.otalib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's SharedPreferences; init must be called before the other members.
 */
public class EasySP {
    /**
     * Null until init runs; getString and putString throw NullPointerException before then.
     */
    private static SharedPreferences sp;

    public static void init(Context context) {
        // Taking the application context keeps the preferences from holding on to an activity.
        sp = context.getApplicationContext().getSharedPreferences("otalib", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply writes to disk later, but getString sees the new value at once.
        sp.edit().putString(key, value).apply();
    }
}
