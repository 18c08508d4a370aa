/*
 * Packs an event into an Intent with type 5, the current time in milliseconds as a string, the
 * tag, the name and the extra. It starts StatisticsService with that Intent through the
 * application context. onEvent is only another name for trackEvent.
 */
package com.obtavan.auction.statistics;

import android.content.Context;
import android.content.Intent;

import com.obtavan.auction.CustomApplication;

/**
 * 事件统计：把事件作为 type 5 日志交给统计服务
 */
public class EventTracker {

    public static void onEvent(String tag, String name, String extra) {
        trackEvent(tag, name, extra);
    }

    public static void trackEvent(String tag, String name, String extra) {
        Context context = CustomApplication.getContext();
        Intent intent = new Intent(context, StatisticsService.class);
        intent.putExtra("type_key", 5);
        intent.putExtra("time_key", String.valueOf(System.currentTimeMillis()));
        intent.putExtra("tag_key", tag);
        intent.putExtra("name_key", name);
        intent.putExtra("extra_key", extra);
        context.startService(intent);
    }
}
