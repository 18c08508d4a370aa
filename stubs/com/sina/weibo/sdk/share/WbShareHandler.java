package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * Stand-in for the old Weibo SDK's share handler. shareMessage hands the message over to the
 * Weibo app (com.sina.weibo) with startActivity, as on a device, naming the sharing activity
 * (extras "_weibo_caller_package", "_weibo_caller_activity") that the Weibo app answers with a new
 * intent; doResultIntent reads that answer's int extra "_weibo_resp_errcode": 0 success,
 * 1 cancel, 2 fail. There is no web fallback, so clientOnly changes nothing.
 */
public class WbShareHandler {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.action.SHARE";
    public static final String EXTRA_RESP_ERRCODE = "_weibo_resp_errcode";

    private final Activity activity;
    private String appKey;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
        appKey = WbSdk.getAuthInfo() == null ? null : WbSdk.getAuthInfo().getAppKey();
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.setPackage(WEIBO_PACKAGE);
        intent.putExtra("appKey", appKey);
        intent.putExtra("_weibo_caller_package", activity.getPackageName());
        intent.putExtra("_weibo_caller_activity", activity.getClass().getName());
        if (message.textObject != null) {
            intent.putExtra("text", message.textObject.text);
            intent.putExtra("text_title", message.textObject.title);
            intent.putExtra("text_actionUrl", message.textObject.actionUrl);
        }
        if (message.imageObject != null) {
            intent.putExtra("image", message.imageObject.imageData);
        }
        if (message.mediaObject != null) {
            intent.putExtra("web_identify", message.mediaObject.identify);
            intent.putExtra("web_title", message.mediaObject.title);
            intent.putExtra("web_description", message.mediaObject.description);
            intent.putExtra("web_actionUrl", message.mediaObject.actionUrl);
            intent.putExtra("web_defaultText", message.mediaObject.defaultText);
            intent.putExtra("web_thumb", message.mediaObject.thumbData);
        }
        activity.startActivity(intent);
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null || !intent.hasExtra(EXTRA_RESP_ERRCODE)) {
            return;
        }
        int code = intent.getIntExtra(EXTRA_RESP_ERRCODE, 2);
        if (code == 0) {
            callback.onWbShareSuccess();
        } else if (code == 1) {
            callback.onWbShareCancel();
        } else {
            callback.onWbShareFail();
        }
    }
}
