/*
 * Looks up this package's application info with its meta-data to read the channel. A missing or
 * empty value, or a failed lookup, gives the default.
 */
package com.obtavan.auction.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class ChannelUtils {
    private static final String DEFAULT_CHANNEL = "official";

    /**
     * The channel named by the manifest's meta-data UMENG_CHANNEL, else the default one.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data at all, so it is checked before
            // the key is read.
            if (info.metaData != null && !TextUtils.isEmpty(info.metaData.getString("UMENG_CHANNEL"))) {
                return info.metaData.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return DEFAULT_CHANNEL;
    }
}
