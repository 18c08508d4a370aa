/*
 * Runs a WeChat login for a web page by pairing an outgoing auth request with a broadcast that
 * brings the result back. The constructor registers a receiver for ACTION_WX_LOGIN, and
 * sendAuthRequest hands a SendAuth request to the app-wide WeChat API. The receiver reads a code
 * extra from the matching broadcast. A real code is exchanged for a token, the token is used to
 * fetch a profile, and the profile goes to the JS bridge as JSON with status 1. Errors report -1
 * and cancellation reports -2.
 */
package com.obtavan.auction.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import com.common.log.Logger;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.model.AccountModel.ThirdPartModel;
import com.obtavan.auction.model.AccountModel.UserInfoModel;
import com.obtavan.auction.model.AccountModel.WXUserInfoModel;
import com.obtavan.auction.model.AccountModel.WxTokenModel;
import com.obtavan.auction.net.ApiClient;
import com.obtavan.auction.net.ResultCallback;
import com.obtavan.auction.statistics.EventTracker;

public class WxLogin {

    public static final String ACTION_WX_LOGIN = "com.obtavan.auction.WX_LOGIN";
    private Context context;
    private WebJsBridge listener;
    /**
     * Stops the receiver from being registered twice, and stops unregisterReceiver from being
     * called on a receiver that is not registered, which would throw IllegalArgumentException.
     */
    private boolean registered = false;

    public WxLogin(Context context, WebJsBridge listener) {
        this.context = context;
        this.listener = listener;
        // The receiver field is already set at this point, because field initializers run before
        // the constructor body wherever they appear in the class.
        register();
    }

    private void register() {
        if (!registered) {
            registered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_WX_LOGIN);
            // From API 33 the flagged overload is used, and RECEIVER_NOT_EXPORTED delivers only
            // broadcasts sent from inside this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
        }
    }

    public void sendAuthRequest() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "QMAuction";
        CustomApplication.mWXApi.sendReq(req);
    }

    /**
     * Two chained requests: the code is exchanged for an access token and openid, and those fetch
     * the profile. A failure at either step gives the same -1 callback, toast and failure event.
     */
    public void handleAuthCode(String code) {
        ApiClient.getInstance().fetchWxToken(code, new ResultCallback<WxTokenModel>() {
            @Override
            public void onSuccess(WxTokenModel tokenModel) {
                final String openid = tokenModel.openid;
                final String accessToken = tokenModel.access_token;
                ApiClient.getInstance().fetchWxUserInfo(accessToken, openid, new ResultCallback<WXUserInfoModel>() {
                    @Override
                    public void onSuccess(WXUserInfoModel userInfoModel) {
                        // A null profile ends the flow with no JS callback.
                        if (userInfoModel != null) {
                            ThirdPartModel thirdPartModel = new ThirdPartModel();
                            thirdPartModel.setOpenid(userInfoModel.openid);
                            thirdPartModel.setUnionid(userInfoModel.unionid);
                            // WeChat supplies its own unionid and a numeric sex value, and both
                            // pass through unchanged.
                            thirdPartModel.setSex(userInfoModel.sex);
                            thirdPartModel.setHeadimgurl(userInfoModel.headimgurl);
                            thirdPartModel.setNickname(userInfoModel.nickname);

                            UserInfoModel infoModel = new UserInfoModel();
                            infoModel.setThirddata(thirdPartModel);
                            infoModel.setOauth_from(userInfoModel.oauth_from);
                            String json = new Gson().toJson(infoModel);
                            Logger.json(json);
                            // Quotes become single quotes, as in the Weibo path, and status 1
                            // marks success.
                            listener.callJsCallback(1, json.replace("\"", "\'"));
                            EventTracker.trackEvent("100050", "微信登录成功", "");
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        Logger.e("获取用户信息失败");
                        error.printStackTrace();
                        listener.callJsCallback(-1, "获取用户信息失败");
                        Toast.makeText(context, "获取用户信息失败", Toast.LENGTH_SHORT).show();
                        EventTracker.trackEvent("100052", "微信登录失败", "");
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                Logger.e("获取用户信息失败");
                error.printStackTrace();
                listener.callJsCallback(-1, "获取用户信息失败");
                Toast.makeText(context, "获取用户信息失败", Toast.LENGTH_SHORT).show();
                EventTracker.trackEvent("100052", "微信登录失败", "");
            }
        });
    }

    // Handles a single login result, then unregisters itself.
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        // Unregistering happens first, so an instance handles only one result. Because register is
        // only called from the constructor, a later sendAuthRequest on the same instance gets no
        // reply.
        @Override
        public void onReceive(Context context, Intent intent) {
            unregister();
            switch (intent.getAction()) {
                case ACTION_WX_LOGIN:
                    // The extra holds either the sentinel error or cancel, or the authorization
                    // code itself; a missing extra counts as an error.
                    String code = intent.getStringExtra("code");
                    if (code == null || code.equals("error")) {
                        listener.callJsCallback(-1, "微信登录失败");
                        // The onReceive parameter hides the context field, which is why the outer
                        // instance is named explicitly.
                        Toast.makeText(WxLogin.this.context, "微信登录失败", Toast.LENGTH_SHORT).show();
                    } else if (code.equals("cancel")) {
                        listener.callJsCallback(-2, "微信登录取消");
                        Toast.makeText(WxLogin.this.context, "微信登录取消", Toast.LENGTH_SHORT).show();
                    } else {
                        handleAuthCode(code);
                    }
                    break;

            }
        }
    };

    private void unregister() {
        if (registered && receiver != null) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }
}
