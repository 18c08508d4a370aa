package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

/**
 * Stand-in for the old Weibo SDK's SSO login. authorize hands over to the Weibo app
 * (com.sina.weibo) with startActivityForResult, as on a device, passing the app key, redirect URL
 * and scope from WbSdk.install; authorizeCallBack reads the answer: RESULT_CANCELED is a cancel,
 * extra "error" (with "error_description") a failure, else extras "uid", "access_token" and
 * "expires_in" make the token.
 */
public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 32973;
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SSO_AUTH = "com.sina.weibo.action.SSO_AUTH";

    private final Activity activity;
    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(WbAuthListener listener) {
        this.listener = listener;
        Intent intent = new Intent(ACTION_SSO_AUTH);
        intent.setPackage(WEIBO_PACKAGE);
        AuthInfo info = WbSdk.getAuthInfo();
        if (info != null) {
            intent.putExtra("appKey", info.getAppKey());
            intent.putExtra("redirectUri", info.getRedirectUrl());
            intent.putExtra("scope", info.getScope());
        }
        // This always targets the Weibo app and has no web login, so with Weibo missing
        // startActivityForResult throws ActivityNotFoundException; the Weibo SDK's authorize falls
        // back to a web page instead.
        activity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.cancel();
        } else if (data.getStringExtra("error") != null) {
            listener.onFailure(new WbConnectErrorMessage(data.getStringExtra("error"),
                    data.getStringExtra("error_description")));
        } else {
            listener.onSuccess(Oauth2AccessToken.parseAccessToken(data.getExtras()));
        }
    }
}
