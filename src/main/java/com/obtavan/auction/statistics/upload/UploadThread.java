/*
 * Runs LogTasks one at a time on its own thread, while every callback call runs on the main
 * thread. Each callback step posts a FutureTask to the main Looper and blocks until it finishes.
 * The loop asks for a task, executes it here, then reports it sent. A null task ends the loop
 * after the thread has been marked as not running and reported finished.
 */
package com.obtavan.auction.statistics.upload;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 上传线程：逐个执行任务；回调在主线程里调用，事件列表只在主线程里改动
 */
public class UploadThread extends Thread {

    public interface UploadCallback {
        LogTask nextEvent();

        void onEventSent(LogTask task);

        void onUploadFinished(UploadThread thread);
    }

    private final UploadCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running = true;

    public UploadThread(UploadCallback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        try {
            LogTask task;
            while ((task = onMain(this::nextEvent)) != null) {
                task.execute();
                final LogTask sent = task;
                onMain(() -> {
                    callback.onEventSent(sent);
                    return null;
                });
            }
        } finally {
            running = false;
        }
    }

    private LogTask nextEvent() {
        LogTask task = callback.nextEvent();
        if (task == null) {
            // Cleared before onUploadFinished, so the callback already sees isRunning() as false.
            running = false;
            callback.onUploadFinished(this);
        }
        return task;
    }

    /**
     * Blocks this thread until the main thread has run the call, so it must never be called from
     * the main thread. An exception is printed and turned into null, which ends the run loop.
     */
    private <T> T onMain(Callable<T> call) {
        FutureTask<T> future = new FutureTask<>(call);
        mainHandler.post(future);
        try {
            return future.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
