/*
 * Holds a push log: the common SessionLog fields plus push type, message id and app id. This appId
 * belongs only to this class and shares nothing with DeviceInfo's.
 */
package com.obtavan.auction.statistics.model;

import com.google.gson.annotations.Expose;

/**
 * 推送日志（type 11）
 */
public class PushLog extends SessionLog {

    @Expose
    private String pushType;
    @Expose
    private String messageId;
    @Expose
    private String appId;

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
