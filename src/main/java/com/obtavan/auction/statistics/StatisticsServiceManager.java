/*
 * Queues log-upload requests delivered to a Service and keeps one UploadThread draining them.
 * enqueueEvent wraps each Intent in a LogUploadTask. It then starts a thread if none is running,
 * or stops the service when the queue is empty and no thread runs. The thread reads the head of
 * the queue through ServiceCallback, which removes it once it is sent and stops the service when
 * the thread reports it has finished.
 */
package com.obtavan.auction.statistics;

import android.app.Service;
import android.content.Intent;

import com.obtavan.auction.statistics.upload.LogTask;
import com.obtavan.auction.statistics.upload.UploadThread;

import java.util.ArrayList;

/**
 * Service 管理类，维护事件和服务生命周期
 */

public class StatisticsServiceManager {
    private static StatisticsServiceManager instance = null;
    private Service service = null;
    private ArrayList<LogUploadTask> events = null;
    private ServiceCallback callback = null;
    private UploadThread uploadThread = null;

    public StatisticsServiceManager() {
        events = new ArrayList<>();
        callback = new ServiceCallback();
    }

    public static StatisticsServiceManager getInstance() {
        if (null == instance) {
            instance = new StatisticsServiceManager();
        }
        return instance;
    }

    /**
     * A null Intent only re-checks the state, which stops the service when nothing is queued and
     * no thread is running.
     */
    public void enqueueEvent(Service s, Intent task) {
        service = s;
        if (task != null) {
            LogUploadTask work = new LogUploadTask(task);
            events.add(work);
        }
        updateUploadState();
    }

    private void updateUploadState() {
        if (events.size() > 0) {
            // 当有数据是启动上传线程
            if (null == uploadThread || !uploadThread.isRunning()) {
                uploadThread = new UploadThread(callback);
                uploadThread.start();
            }
        } else {
            // 服务结束
            if ((null == uploadThread || !uploadThread.isRunning()) && service != null) {
                service.stopSelf();
                service = null;
            }
        }
    }

    /**
     * 内部类，服务回调
     */
    private class ServiceCallback implements UploadThread.UploadCallback {

        @Override
        public LogTask nextEvent() {
            // Peeks without removing, so the same head is returned until onEventSent takes it off.
            return events.size() > 0 ? events.get(0) : null;
        }

        @Override
        public void onEventSent(LogTask work) {
            if (events.size() > 0) {
                // Always removes the head, whatever work is passed in.
                events.remove(0);
            }

        }

        @Override
        public void onUploadFinished(UploadThread finishThread) {
            // Stops the service even if events are still queued; the next enqueueEvent starts a
            // fresh thread.
            if (service != null) {
                service.stopSelf();
                service = null;
            }
        }
    }

}
