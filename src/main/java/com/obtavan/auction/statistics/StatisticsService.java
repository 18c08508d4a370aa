/*
 * Passes every start Intent, with this service as context, to the StatisticsServiceManager
 * singleton; the service cannot be bound.
 */
package com.obtavan.auction.statistics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 统计服务：把每个日志 intent 交给 StatisticsServiceManager
 */
public class StatisticsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StatisticsServiceManager.getInstance().enqueueEvent(this, intent);
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
