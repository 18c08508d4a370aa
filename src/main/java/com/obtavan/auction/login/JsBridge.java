/*
 * Lists the calls a web page may make into the app, from logging and toasts through login,
 * payment, sharing and navigation; only the identity getters return a value, so the other calls
 * answer the page, if at all, by other means.
 */
package com.obtavan.auction.login;

/**
 * 网页可调用的原生方法
 */
public interface JsBridge {
    void log(String msg);

    void toast(String msg);

    void about();

    String getUUID();

    String getAppId();

    String getChannelId();

    String getDeviceId();

    int getVersionCode();

    String getVersionName();

    String getPackageName();

    void update();

    void login(String data);

    void loginSuccess(String openId, String userId, int isFirst);

    void logout(int position);

    void pingPay(String name, String payPacket);

    void thirdPay(String actionUrl);

    void openUrl(String url);

    void back();

    void loginDialog();

    void refreshPage(int position);

    void backPage(int position);

    void share(String data);

    void writeOrder(String data);

    void turnBrowser(String url);

    void dimissDialog(String data);

    void dimissDot();
}
