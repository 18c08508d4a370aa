/*
 * Runs a Weibo single-sign-on login for a web page. The constructor installs the SDK and builds an
 * SSO handler, login() starts authorization, and the hosting activity must pass its activity
 * results to handleAuthResult so the SDK can finish. With a valid token the user's profile is
 * fetched through ApiClient, repacked into a UserInfoModel and handed to the JS bridge as JSON
 * with status 1. Cancellation reports status -2 and failure reports -1. The handler is static, so
 * every instance shares it and it belongs to the most recently constructed one.
 */
package com.obtavan.auction.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.common.log.Logger;
import com.google.gson.Gson;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.obtavan.auction.config.ShareConfig;
import com.obtavan.auction.model.AccountModel.ThirdPartModel;
import com.obtavan.auction.model.AccountModel.UserInfoModel;
import com.obtavan.auction.model.AccountModel.WBUserInfoModel;
import com.obtavan.auction.net.ApiClient;
import com.obtavan.auction.net.ResultCallback;
import com.obtavan.auction.statistics.EventTracker;

public class WeiboLogin {

    private Context context;
    /**
     * Static so that the static handleAuthResult can reach it. It is set to null after a cancel or
     * failure, though not after success, and from then on handleAuthResult does nothing until a
     * new WeiboLogin is built.
     */
    private static SsoHandler ssoHandler;
    private WebJsBridge listener;

    public WeiboLogin(Context context, WebJsBridge listener) {
        this.context = context;
        this.listener = listener;
        WbSdk.install(this.context, new AuthInfo(this.context, ShareConfig.weiboAppKey, ShareConfig.weiboRedirectUrl, ShareConfig.weiboScope));
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        ssoHandler = new SsoHandler((Activity) this.context);
    }

    public void login() {
        ssoHandler.authorize(new WbAuthListener() {
            @Override
            public void onSuccess(Oauth2AccessToken token) {
                // When the session is not valid nothing further happens, and the JS side gets no
                // callback at all.
                if (token.isSessionValid()) {
                    final String uid = token.getUid();
                    final String accessToken = token.getToken();
                    Logger.e("uid = " + uid);
                    ApiClient.getInstance().fetchWbUserInfo(accessToken, uid, new ResultCallback<WBUserInfoModel>() {
                        @Override
                        public void onSuccess(WBUserInfoModel userInfoModel) {
                            if (userInfoModel != null) {
                                ThirdPartModel thirdPartModel = new ThirdPartModel();
                                // The Weibo id string is used for both openid and unionid.
                                thirdPartModel.setOpenid(userInfoModel.idstr);
                                thirdPartModel.setUnionid(userInfoModel.idstr);
                                // Gender is trimmed and mapped to a numeric sex code: m gives 1
                                // and f gives 2, while null, empty or any other value (for example
                                // n) gives 0.
                                if (!TextUtils.isEmpty(userInfoModel.gender) && userInfoModel.gender.trim().equals("m")) {
                                    thirdPartModel.setSex(1);
                                } else if (!TextUtils.isEmpty(userInfoModel.gender) && userInfoModel.gender.trim().equals("f")) {
                                    thirdPartModel.setSex(2);
                                } else {
                                    thirdPartModel.setSex(0);
                                }
                                thirdPartModel.setHeadimgurl(userInfoModel.profile_image_url);
                                thirdPartModel.setNickname(userInfoModel.name);

                                UserInfoModel infoModel = new UserInfoModel();
                                infoModel.setThirddata(thirdPartModel);
                                infoModel.setOauth_from(userInfoModel.oauth_from);
                                String json = new Gson().toJson(infoModel);
                                Logger.json(json);
                                // Double quotes are swapped for single quotes before the JSON
                                // reaches the bridge, so {"nickname":"a"} arrives as
                                // {'nickname':'a'}.
                                listener.callJsCallback(1, json.replace("\"", "\'"));
                                EventTracker.trackEvent("100056", "微博登录成功", "");
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            ssoHandler = null;
                            Logger.e("获取用户信息失败");
                            error.printStackTrace();
                            listener.callJsCallback(-1, "获取用户信息失败");
                            Toast.makeText(context, "获取用户信息失败", Toast.LENGTH_SHORT).show();
                            EventTracker.trackEvent("100058", "微博登录失败", "");
                        }
                    });
                }
            }

            @Override
            public void cancel() {
                ssoHandler = null;
                Logger.e("微博登录取消");
                listener.callJsCallback(-2, "微博登录取消");
                Toast.makeText(context, "微博登录取消", Toast.LENGTH_SHORT).show();
                EventTracker.trackEvent("100057", "微博登录取消", "");
            }

            @Override
            public void onFailure(WbConnectErrorMessage errorMessage) {
                ssoHandler = null;
                Logger.e("微博登录失败");
                listener.callJsCallback(-1, "微博登录失败");
                Toast.makeText(context, "微博登录失败", Toast.LENGTH_SHORT).show();
                EventTracker.trackEvent("100058", "微博登录失败", "");
            }
        });
    }

    /**
     * The hosting activity calls this with its activity results. It does nothing when no handler
     * exists or when the last handler was cleared by a cancel or failure.
     */
    public static void handleAuthResult(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
