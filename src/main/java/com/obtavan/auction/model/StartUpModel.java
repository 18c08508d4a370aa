/*
 * Startup answer: whether the home request sends device info, and the further pages, each with a
 * dot flag.
 */
package com.obtavan.auction.model;

import java.util.ArrayList;

public class StartUpModel {
    public boolean sendDeviceInfo;
    // 首页之后的网页
    public ArrayList<Page> pages;

    public static class Page {
        public String name;
        public String url;
        public boolean dot;
    }
}
