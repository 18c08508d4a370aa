/*
 * Runs QQ login in two steps: the QQ SDK authorises the user, then a second request fetches the
 * profile, which is packed into the JSON the page expects. Each outcome of a step ends in one call
 * to listener.callJsCallback, together with a toast and a tracked event. The SDK reports the first
 * step through onActivityResult, so the hosting activity must forward its results to
 * handleAuthResult while a login is open.
 */
package com.obtavan.auction.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.common.log.Logger;
import com.google.gson.Gson;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.obtavan.auction.config.ShareConfig;
import com.obtavan.auction.model.AccountModel.ThirdPartModel;
import com.obtavan.auction.model.AccountModel.UserInfoModel;
import com.obtavan.auction.statistics.EventTracker;

import org.json.JSONObject;

/**
 * QQ login, then the user's info. Results go to the page as 1 with JSON, -1 on failure, -2 on
 * cancel.
 */
public class QqLogin {

    private Context context;
    private WebJsBridge listener;
    private Tencent tencent;
    /**
     * Static so that handleAuthResult reaches the listener of the latest login.
     */
    private static IUiListener loginListener;

    /**
     * context must be an Activity, because login casts it to one when it opens the QQ screen.
     */
    public QqLogin(Context context, WebJsBridge listener) {
        this.context = context;
        this.listener = listener;
        tencent = Tencent.createInstance(ShareConfig.qqAppId, context);
    }

    public void login() {
        loginListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject object = (JSONObject) response;
                String openid = object.optString("openid");
                String accessToken = object.optString("access_token");
                // optString gives an empty string for a missing key, so the login counts as failed
                // when either value is absent.
                if (openid.isEmpty() || accessToken.isEmpty()) {
                    fail("QQ登录失败");
                    return;
                }
                // Stored on the Tencent object so that getQQToken carries them into the profile
                // request.
                tencent.setOpenId(openid);
                tencent.setAccessToken(accessToken, object.optString("expires_in"));
                new UserInfo(context, tencent.getQQToken()).getUserInfo(new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        JSONObject info = (JSONObject) response;
                        // ret 0 marks a good profile answer; a missing ret reads as -1 and fails.
                        if (info.optInt("ret", -1) != 0) {
                            fail("获取用户信息失败");
                            return;
                        }
                        ThirdPartModel thirdPartModel = new ThirdPartModel();
                        // QQ gives no unionid here, so openid fills both, as idstr does for Weibo.
                        thirdPartModel.setOpenid(tencent.getOpenId());
                        thirdPartModel.setUnionid(tencent.getOpenId());
                        String gender = info.optString("gender");
                        // 男 maps to 1, 女 maps to 2, and anything else, a missing gender included,
                        // maps to 0.
                        thirdPartModel.setSex(gender.equals("男") ? 1 : gender.equals("女") ? 2 : 0);
                        thirdPartModel.setHeadimgurl(info.optString("figureurl_qq_2"));
                        thirdPartModel.setNickname(info.optString("nickname"));

                        UserInfoModel infoModel = new UserInfoModel();
                        infoModel.setThirddata(thirdPartModel);
                        infoModel.setOauth_from("QQ");
                        String json = new Gson().toJson(infoModel);
                        Logger.json(json);
                        // Double quotes become single quotes, for example {"oauth_from":"QQ"} is
                        // sent as {'oauth_from':'QQ'}.
                        listener.callJsCallback(1, json.replace("\"", "\'"));
                        EventTracker.trackEvent("100053", "QQ登录成功", "");
                    }

                    @Override
                    public void onError(UiError uiError) {
                        fail("获取用户信息失败");
                    }

                    @Override
                    public void onCancel() {
                        cancel();
                    }
                });
            }

            @Override
            public void onError(UiError uiError) {
                Logger.e("QQ登录失败 " + uiError.errorMessage);
                fail("QQ登录失败");
            }

            @Override
            public void onCancel() {
                cancel();
            }
        };
        // The listener is stored before the SDK is called, so a result forwarded to
        // handleAuthResult always finds it.
        tencent.login((Activity) context, "all", loginListener);
    }

    private void fail(String msg) {
        // The page receives the same text the toast shows.
        listener.callJsCallback(-1, msg);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        EventTracker.trackEvent("100055", "QQ登录失败", "");
    }

    private void cancel() {
        listener.callJsCallback(-2, "QQ登录取消");
        Toast.makeText(context, "QQ登录取消", Toast.LENGTH_SHORT).show();
        EventTracker.trackEvent("100054", "QQ登录取消", "");
    }

    /**
     * Forward the activity result here; it does nothing before any login.
     */
    public static void handleAuthResult(int requestCode, int resultCode, Intent data) {
        if (loginListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
    }
}
