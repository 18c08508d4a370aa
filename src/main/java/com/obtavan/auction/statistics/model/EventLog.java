/*
 * Adds an event tag, a name and an Extra map to the common SessionLog fields. Extra is a HashMap
 * of strings, so Gson writes it as a JSON object of key-value pairs, and by default a null extra
 * is left out.
 */
package com.obtavan.auction.statistics.model;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

/**
 * 事件日志（type 3、4、5）
 */
public class EventLog extends SessionLog {

    @Expose
    private String tag;
    @Expose
    private String name;
    @Expose
    private Extra extra;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExtra(Extra extra) {
        this.extra = extra;
    }

    /**
     * 事件附加信息，键值对
     */
    public static class Extra extends HashMap<String, String> {
    }
}
