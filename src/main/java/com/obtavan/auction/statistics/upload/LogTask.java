package com.obtavan.auction.statistics.upload;

/**
 * 上传任务
 */
public abstract class LogTask {

    protected abstract void execute2();

    public void execute() {
        try {
            execute2();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
