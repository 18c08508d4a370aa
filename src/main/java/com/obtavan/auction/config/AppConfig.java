/*
 * Plain static fields shared across the whole app with no synchronisation; most start empty and
 * hold real values only once the application has started.
 */
package com.obtavan.auction.config;

import com.umeng.message.entity.UMessage;

/**
 * The app's runtime values (set by CustomApplication at start and by the login bridge) and its
 * server settings. The settings default from the System properties auction.baseUrl and
 * auction.loginUrl, so a run can point them at another server.
 */
public class AppConfig {
    public static String channel = "";
    public static String channelId = "";
    public static String buildType = "release";
    public static String appId = "";
    public static String appKey = "auction_android";
    public static String productKey = "auction";
    public static String appVersion = "";
    public static int versionCode;
    public static String deviceId = "";
    public static String uuid = "";
    public static String sessionId = "";
    public static String openId = "";
    public static String userId = "";
    public static int isFirst;
    public static UMessage PUSH_MESSAGE;
    // 启动接口决定首页请求是否带上设备信息
    public static boolean sendDeviceInfo;

    public static String baseUrl = System.getProperty("auction.baseUrl", "http://localhost:8080/");
    /**
     * logUrl and loginUrl are built once when the class loads, so a later change to baseUrl does
     * not reach them; baseUrl needs a trailing slash, as the default has, because "log" and
     * "update" are appended directly.
     */
    public static String logUrl = baseUrl + "log";
    public static String loginUrl = System.getProperty("auction.loginUrl", baseUrl + "files/login.html");
}
