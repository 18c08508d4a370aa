/*
 * Gson fills the public fields, so the getters and direct reads see the same values; if_show has
 * no getter.
 */
package com.obtavan.auction.push;

/**
 * 推送消息的自定义内容
 */
public class PushBean {

    public int type;
    public boolean if_show;
    public String title;
    public String content;
    public String data;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getData() {
        return data;
    }
}
