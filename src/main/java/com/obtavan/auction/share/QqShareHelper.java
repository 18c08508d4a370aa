/*
 * Shares a ShareContent to QQ friends or to Qzone through the Tencent SDK, then reports the
 * outcome to the user and the event tracker. share(type) records the target in shareType and
 * builds a Bundle with the title, summary, target URL and one image. When the content has no image
 * URL, the launcher icon is written to external storage and its path is used instead. The Bundle
 * goes to AppUtils.execute for friends, or to the SDK main handler for Qzone, and results come
 * back through the static QqShareListener, which the host Activity must also feed via
 * onActivityResult. context is cast to Activity throughout, so it must be one.
 */
package com.obtavan.auction.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.obtavan.auction.R;
import com.obtavan.auction.activity.ShareActivity;
import com.obtavan.auction.config.ShareConfig;
import com.obtavan.auction.statistics.EventTracker;
import com.obtavan.auction.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * QQ 分享
 *
 */
public class QqShareHelper {
    /**
     * Static, so every new helper overwrites it in its constructor; SDK results always reach the
     * listener of the most recently built helper, and that listener reads that helper's context
     * and shareType.
     */
    private static QqShareListener qqListener;
    private Context context;
    private Tencent tencent;
    private ShareContent content;
    private Bitmap launcherIcon;
    //保存在本地
    private String iconPath = Environment.getExternalStorageDirectory().toString() + "/QMAuction/cache/image/share_icon.png";
    /**
     * 0为好友，1为qzone
     */
    private int shareType = 0;

    /**
     * tencent is an instance field and is always null here, so every helper creates its own
     * Tencent instance with the configured app id.
     */
    public QqShareHelper(Context context, ShareContent content) {
        this.context = context;
        this.content = content;
        qqListener = new QqShareListener();
        if (tencent == null) {
            tencent = Tencent.createInstance(ShareConfig.qqAppId, this.context);
        }
    }

    /**
     * Any type other than 0 goes to Qzone; shareType is stored first so the listener can pick the
     * friend or Qzone tracking event when the result arrives.
     */
    public void share(int type) {
        shareType = type;
        if (type == 0) {
            shareToFriend();
        } else {
            shareToQzone();
        }
    }

    /**
     * 分享给qq好友
     */
    public void shareToFriend() {
        if (null != context) {
            final Bundle params = new Bundle();
            // Default type is a link share, so the target URL is what the shared message opens.
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            params.putString(QQShare.SHARE_TO_QQ_TITLE, content.getTitle());
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content.getContent());
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, content.getActionUrl());
            // Without an image URL the launcher icon file path is passed instead; if writing the
            // file failed, that path is an empty string.
            if (!TextUtils.isEmpty(content.getImageUrl())) {
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, content.getImageUrl());
            } else {
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, saveIconAndGetPath());
            }
            params.putString(QQShare.SHARE_TO_QQ_APP_NAME, context.getResources().getString(R.string.app_name));
            // Skips the share when the hosting Activity is already finishing, since the SDK needs
            // a live Activity to show its UI.
            if (!((Activity) context).isFinishing()) {
                sendToQqFriend(params);
            }
        }
    }

    private void sendToQqFriend(final Bundle params) {
        // The SDK call is deferred to AppUtils.execute, and tencent is read again inside the
        // Runnable because it runs later than this method.
        AppUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (tencent != null) {
                    tencent.shareToQQ((Activity) context, params, qqListener);
                }
            }
        });
    }

    /**
     * 将launcher的图标转存为文件
     */
    private String saveIconAndGetPath() {
        String path = "";
        // The icon is decoded on every call and always written to the same fixed path, replacing
        // any earlier file.
        launcherIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        File picFile = new File(iconPath);
        if (picFile.exists()) {
            picFile.delete();
        }

        try {
            // If the directory cannot be made, createNewFile or the stream throws IOException,
            // which is caught below and leaves the returned path empty.
            picFile.getParentFile().mkdirs();
            picFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(picFile);
            // Encoded as JPEG at quality 90; the bitmap is recycled only after a successful write.
            launcherIcon.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
            //释放资源
            if (launcherIcon != null) {
                launcherIcon.recycle();
                launcherIcon = null;
            }
            // path is set only once the file is fully written, so callers get either a complete
            // file path or an empty string.
            path = picFile.getPath();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return path;
    }

    /**
     * 分享给QZone
     */
    public void shareToQzone() {
        if (null != context) {
            final Bundle params = new Bundle();
            // The Qzone image-text type takes a list of images, so the single URL or the icon path
            // is wrapped in an ArrayList.
            params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
            params.putString(QzoneShare.SHARE_TO_QQ_TITLE, content.getTitle());
            params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, content.getContent());
            params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, content.getActionUrl());
            ArrayList<String> imageUrls = new ArrayList<>();
            if (!TextUtils.isEmpty(content.getImageUrl())) {
                imageUrls.add(content.getImageUrl());
                params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
            } else {
                imageUrls.add(saveIconAndGetPath());
                params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
            }
            // The QQ extra-int flag from QQShare is added to the Qzone bundle as well.
            params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);
            if (!((Activity) context).isFinishing()) {
                sendToQzone(params);
            }
        }
    }

    private void sendToQzone(final Bundle params) {
        // The request is posted to the SDK main-thread handler, so shareToQzone runs on the UI
        // thread after this method has returned.
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (tencent != null) {
                    tencent.shareToQzone((Activity) context, params, qqListener);
                }
            }
        });
    }

    /**
     * onActivityResult的回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host Activity forwards its results here, so the SDK can hand the QQ result to
        // qqListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }

    /**
     * After this, shareToFriend and shareToQzone do nothing, because their null check on context
     * fails.
     */
    public void release() {
        if (tencent != null) {
            tencent.releaseResource();
        }
        if (context != null) {
            context = null;
        }
    }

    /**
     * qq分享的回调
     */
    public class QqShareListener implements IUiListener {

        /**
         * Shows the success toast, logs the friend or Qzone success event by shareType, and closes
         * the host only when it is a ShareActivity.
         */
        @Override
        public void onComplete(Object o) {
            Toast.makeText(context, context.getString(R.string.auction_share_success), Toast.LENGTH_SHORT).show();
            if (shareType == 0) {
                EventTracker.trackEvent("100123", "QQ好友分享成功", "");//qq好友分享成功
            } else {
                EventTracker.trackEvent("100131", "QQ空间分享成功", "");//qq空间分享
            }
            //分享结束后activity自动消失
            if (context instanceof ShareActivity) {
                ((Activity) context).finish();
            }
        }

        /**
         * Same flow as onComplete, with the failure toast and failure events.
         */
        @Override
        public void onError(UiError uiError) {
            Toast.makeText(context, context.getString(R.string.auction_share_fail), Toast.LENGTH_SHORT).show();
            if (shareType == 0) {
                EventTracker.trackEvent("100125", "QQ好友分享失败", "");
            } else {
                EventTracker.trackEvent("100133", "QQ空间分享失败", "");
            }
            //分享结束后activity自动消失
            if (context instanceof ShareActivity) {
                ((Activity) context).finish();
            }
        }

        /**
         * Same flow as onComplete, with the cancel toast and cancel events.
         */
        @Override
        public void onCancel() {
            Toast.makeText(context, context.getString(R.string.auction_share_cancel), Toast.LENGTH_SHORT).show();
            if (shareType == 0) {
                EventTracker.trackEvent("100124", "QQ好友分享取消", "");
            } else {
                EventTracker.trackEvent("100132", "QQ空间分享取消", "");
            }
            //分享结束后activity自动消失
            if (context instanceof ShareActivity) {
                ((Activity) context).finish();
            }
        }

    }
}
