package com.sina.weibo.sdk.api;

/**
 * Stand-in for the old Weibo SDK's text part of a share.
 */
public class TextObject {
    public String text;
    public String title;
    public String actionUrl;
}
