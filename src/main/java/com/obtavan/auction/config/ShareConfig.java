/*
 * Holds constants for third-party login and sharing: WeChat and Weibo endpoints, the Weibo
 * permission scope, and keys for Umeng and Xiaomi.
 */
package com.obtavan.auction.config;

/**
 * Endpoints and keys for third-party login and share.
 */
public class ShareConfig {
    //WeChat
    public static final String wxTokenUrl="https://api.weixin.qq.com/sns/oauth2/access_token";
    //weibo
    public static final String weiboUserInfoUrl="https://api.weibo.com/2/users/show.json";
    public static final String weiboRedirectUrl="https://api.weibo.com/oauth2/default.html";
    /**
     * All the scopes are joined into one comma-separated string by concatenating two literals at
     * compile time.
     */
    public static final String weiboScope="email,direct_messages_read,direct_messages_write,friendships_groups_read"
            + ",friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";

    //umeng
    public static final String umengAppKey = "YOUR_UMENG_APP_KEY";
    public static final String appSecret = "YOUR_APP_SECRET";

    /**
     * Unlike the other entries these fields are not final, so code can assign them at run time.
     */
    public static String qqAppId="";
    public static String wxAppId="";
    public static String wxAppSecret="";
    public static String weiboAppKey="";

    public static final String xiaomiAppId="YOUR_XIAOMI_APP_ID";
    public static final String xiaomiAppKey="YOUR_XIAOMI_APP_KEY";
}
