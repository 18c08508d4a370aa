/*
 * Static helpers built on the application context. Package name and version lookups fall back to
 * an empty string or 0 when the package is not found. There is also an installed-app check, a UUID
 * made once per install, text trimming, and a shared cached thread pool for background work.
 */
package com.obtavan.auction.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obtavan.auction.CustomApplication;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppUtils {
    /**
     * The cached pool creates threads as needed and reuses idle ones, so tasks passed to execute
     * run concurrently with no fixed limit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private static PackageInfo getPackageInfo(String packageName) {
        try {
            return CustomApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo(getPackageName());
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    public static String getPackageName() {
        return CustomApplication.getContext().getPackageName();
    }

    /**
     * Made once per install and kept.
     */
    public static String getUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        // An empty stored value counts as missing, so a new random UUID is made and saved with
        // apply(), which writes asynchronously. Later calls read the saved value.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static boolean isAppInstalled(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    public static String formatText(String text) {
        return text == null ? "" : text.trim();
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
