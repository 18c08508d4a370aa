/*
 * Runs doExecute and prints any Exception instead of throwing it; Errors still propagate.
 */
package com.obtavan.auction.statistics.upload;

/**
 * 上传任务
 */
public abstract class LogTask {

    protected abstract void doExecute();

    public void execute() {
        try {
            doExecute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
