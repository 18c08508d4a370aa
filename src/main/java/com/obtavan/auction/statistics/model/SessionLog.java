/*
 * Holds the fields that other logs have in common: time, log type, uuid, user id, imei and imsi,
 * all strings with setters only. EventLog and PushLog extend it, and Gson writes these inherited
 * fields alongside their own.
 */
package com.obtavan.auction.statistics.model;

import com.google.gson.annotations.Expose;

/**
 * 会话日志（type 2），也是其他日志的公共字段
 */
public class SessionLog {

    @Expose
    private String time;
    @Expose
    private String logType;
    @Expose
    private String uuid;
    @Expose
    private String userId;
    @Expose
    private String imei;
    @Expose
    private String imsi;

    public void setTime(String time) {
        this.time = time;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }
}
