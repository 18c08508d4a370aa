/*
 * Holds an uploaded log: a header with a version, plus type, message, level, app key, status and a
 * content string. The header is created with the record, so getHeader never returns null and
 * callers set the version on it directly.
 */
package com.obtavan.auction.statistics.model;

import com.google.gson.annotations.Expose;

/**
 * 上传的日志记录
 */
public class LogRecord {

    @Expose
    private Header header = new Header();
    @Expose
    private String type;
    @Expose
    private String message;
    @Expose
    private String level;
    @Expose
    private String appKey;
    /**
     * Content is a plain string, so a payload object must be serialized first and is then embedded
     * as text.
     */
    @Expose
    private String content;
    @Expose
    private String status;

    public Header getHeader() {
        return header;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static class Header {
        @Expose
        private String version;

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
