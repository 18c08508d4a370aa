package com.obtavan.auction.statistics.upload;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 上传任务
 */
public abstract class LogTask {

    protected abstract void execute2();

    public void execute() {
        try {
            execute2();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
