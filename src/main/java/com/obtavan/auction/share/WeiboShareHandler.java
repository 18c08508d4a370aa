/*
 * Shares content to Weibo through its SDK. The constructor installs the SDK and registers the app.
 * share() fetches the thumbnail when there is an image URL, then builds a message with a text
 * object and a webpage object. The result comes back as an Intent that must be passed to
 * handleNewIntent; it reaches one of three callbacks, which show a toast, log an event and close
 * the activity. After release() the activity is null, so a late thumbnail or result callback does
 * nothing.
 */
package com.obtavan.auction.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.obtavan.auction.R;
import com.obtavan.auction.config.ShareConfig;
import com.obtavan.auction.statistics.EventTracker;

/**
 * 微博分享
 */
public class WeiboShareHandler implements WbShareCallback, ThumbnailDownloadTask.BitmapLoadCallback {
    private Activity activity;
    private ShareContent content;
    private WbShareHandler shareHandler;

    public WeiboShareHandler(Activity activity, ShareContent content) {
        this.activity = activity;
        this.content = content;
        WbSdk.install(activity, new AuthInfo(activity, ShareConfig.weiboAppKey, ShareConfig.weiboRedirectUrl, ShareConfig.weiboScope));
        shareHandler = new WbShareHandler(activity);
        shareHandler.registerApp();
    }

    public void share() {
        // With no image URL the download is skipped and the share goes ahead at once with a null
        // thumbnail. Either way the message is built in onBitmapLoaded on the main thread.
        if (TextUtils.isEmpty(content.getImageUrl())) {
            onBitmapLoaded(false, null);
        } else {
            new ThumbnailDownloadTask(false, this).execute(content.getImageUrl());
        }
    }

    @Override
    public void onBitmapLoaded(boolean toMoments, Bitmap bitmap) {
        // The download can finish after the activity is finishing or has been released; in that
        // case nothing is shared.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        content.setThumbnail(bitmap);
        TextObject textObject = new TextObject();
        textObject.title = content.getTitle();
        textObject.text = content.getContent();
        textObject.actionUrl = content.getActionUrl();
        WebpageObject webpage = new WebpageObject();
        // The current time in milliseconds serves as the webpage id, so each share made at a
        // different moment gets its own id.
        webpage.identify = String.valueOf(System.currentTimeMillis());
        webpage.title = content.getTitle();
        webpage.description = content.getContent();
        webpage.actionUrl = content.getActionUrl();
        webpage.defaultText = content.getContent();
        webpage.setThumbImage(content.getThumbnail());
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.textObject = textObject;
        message.mediaObject = webpage;
        shareHandler.shareMessage(message, false);
    }

    /**
     * 微博返回分享结果
     */
    public void handleNewIntent(Intent intent) {
        shareHandler.doResultIntent(intent, this);
    }

    @Override
    public void onWbShareSuccess() {
        onResult(R.string.auction_share_success, "100135", "微博分享成功");
    }

    @Override
    public void onWbShareCancel() {
        onResult(R.string.auction_share_cancel, "100136", "微博分享取消");
    }

    @Override
    public void onWbShareFail() {
        onResult(R.string.auction_share_fail, "100137", "微博分享失败");
    }

    /**
     * Shared by the three result callbacks: it shows the given text, logs the event with an empty
     * extra, then finishes the activity. It does nothing once release() has run.
     */
    private void onResult(int textRes, String tag, String name) {
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, textRes, Toast.LENGTH_SHORT).show();
        EventTracker.trackEvent(tag, name, "");
        //分享结束后activity自动消失
        activity.finish();
    }

    public void release() {
        activity = null;
        shareHandler = null;
    }
}
