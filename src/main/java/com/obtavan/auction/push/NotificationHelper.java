/*
 * Posts notifications through the application context, so posting needs no activity but does need
 * CustomApplication to have started.
 */
package com.obtavan.auction.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.R;

/**
 * 通知栏消息
 */
public class NotificationHelper {

    public static final String CHANNEL_ID = "auction_push";
    private static NotificationHelper instance = null;

    public static NotificationHelper getInstance() {
        if (null == instance) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    public void showNotification(int id, Notification notification) {
        Context context = CustomApplication.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification shows only on an existing channel; creating the channel on
        // every call does no harm because an existing id is kept, and callers must build their
        // notifications with CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // Posting again with the same id replaces the earlier notification.
        manager.notify(id, notification);
    }
}
