/*
 * Reads and writes single string values in named SharedPreferences files opened in private mode.
 * It goes through the application context, so callers need no Context of their own.
 */
package com.obtavan.auction.util;

import android.content.Context;

import com.obtavan.auction.CustomApplication;

public class SpUtils {

    public static void putString(String file, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getString right after this already sees the new value.
        CustomApplication.getContext().getSharedPreferences(file, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }

    public static String getString(String file, String key) {
        // A missing key returns an empty string, so a stored empty value and a missing one look
        // the same to callers.
        return CustomApplication.getContext().getSharedPreferences(file, Context.MODE_PRIVATE)
                .getString(key, "");
    }
}
