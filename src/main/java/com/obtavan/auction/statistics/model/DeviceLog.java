/*
 * Adds the log time, log type and session id to DeviceInfo. Gson also writes the inherited exposed
 * fields, so one object serializes to a single flat JSON record.
 */
package com.obtavan.auction.statistics.model;

import com.google.gson.annotations.Expose;

/**
 * 设备日志（type 1）
 */
public class DeviceLog extends DeviceInfo {

    @Expose
    private String time;
    @Expose
    private String logType;
    @Expose
    private String sessionId;

    public void setTime(String time) {
        this.time = time;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
