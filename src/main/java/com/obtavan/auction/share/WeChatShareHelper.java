/*
 * Shares a web link to a WeChat chat or to Moments through the WeChat open SDK. With no image URL
 * the message is sent at once. Otherwise ThumbnailDownloadTask fetches the image and calls
 * onBitmapLoaded, which stores it in ShareContent and then sends. sendWebpage builds the message
 * from the content and shrinks a downloaded thumbnail to a small JPEG before attaching it. The
 * IWXAPI handle is static: it is created and registered once, then shared by every instance until
 * release clears it.
 */
package com.obtavan.auction.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obtavan.auction.R;
import com.obtavan.auction.config.ShareConfig;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享
 *
 */

public class WeChatShareHelper implements ThumbnailDownloadTask.BitmapLoadCallback {

    /**
     * Null until the first helper is built, and again after any release call.
     */
    public static IWXAPI api;

    /**
     * Cap in KB, checked with integer division: a payload passes while length / 1024 is at most
     * 32, i.e. up to 33791 bytes.
     */
    private static final int maxThumbKb = 32;

    private ShareContent content;
    private Context context;

    public WeChatShareHelper(Context context, ShareContent content) {
        this.context = context;
        this.content = content;
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this.context, ShareConfig.wxAppId, true);
            api.registerApp(ShareConfig.wxAppId);
        }
    }

    /**
     * 分享链接到微信
     *
     * @param toMoments 是否分享到朋友圈
     */
    public void shareToWeChat(boolean toMoments) {
        if (null != context) {

            if (TextUtils.isEmpty(content.getImageUrl())) {
                sendWebpage(toMoments);
            } else {
                // From API 11, the thread pool executor lets downloads run in parallel; older
                // versions only have execute.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    new ThumbnailDownloadTask(toMoments, this).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, content.getImageUrl());
                } else {
                    new ThumbnailDownloadTask(toMoments, this).execute(content.getImageUrl());
                }
            }
        }
    }

    @Override
    public void onBitmapLoaded(boolean toMoments, Bitmap bitmap) {
        content.setThumbnail(bitmap);
        sendWebpage(toMoments);
    }

    private void sendWebpage(boolean toMoments) {
        // Sending can follow an asynchronous download, so it is dropped if the host is finishing
        // or release has cleared context.
        if (null == context || ((Activity) context).isFinishing()) {
            return;
        }
        Bitmap thumbBmp = content.getThumbnail();
        if (null == thumbBmp) {
            content.setThumbReady(false);
            //默认图
            thumbBmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = content.getActionUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = content.getTitle();
        msg.description = content.getContent();
        if (content.isThumbReady()) {
            int squareEdge = 100;
            // Width is fixed and height kept in proportion: a 400x300 image at edge 100 becomes
            // 100x75.
            Bitmap bitmap = Bitmap.createScaledBitmap(thumbBmp, squareEdge, thumbBmp.getHeight() * squareEdge / thumbBmp.getWidth(), true);
            byte[] thumbData = compressThumb(bitmap, true);
            if (null == thumbData) {
                //缩小为80给微信
                squareEdge = 80;
                bitmap = Bitmap.createScaledBitmap(thumbBmp, squareEdge, thumbBmp.getHeight() * squareEdge / thumbBmp.getWidth(), true);
                thumbData = compressThumb(bitmap, true);
            }
            msg.thumbData = thumbData;
        } else {
            // The launcher-icon fallback is handed to the SDK as a bitmap, without compressThumb.
            msg.setThumbImage(thumbBmp);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with the type followed by the current time in milliseconds.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // toMoments picks the Moments timeline; otherwise the link goes to a single chat session.
        req.scene = toMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * 压缩缩略图
     *
     * @param bmp   要压缩的图片
     * @param clear 封面图片bmp是否需要回收
     */
    private byte[] compressThumb(Bitmap bmp, boolean clear) {
        //转为ByteArrayOutputStream以便最终转byte[]
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The first pass is at quality 100; while over the cap, the buffer is cleared and the
        // bitmap re-encoded at 90, 80 and lower in steps of 10.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int quality = 90;
        //超过上限时逐步降低压缩质量
        while (baos.toByteArray().length / 1024 > maxThumbKb) {
            //清空baos
            baos.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
            if (quality < 0) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 0, baos);
                return baos.toByteArray();
            }
        }
        // Recycles bmp when clear is set, after its bytes are in the buffer.
        if (clear) {
            bmp.recycle();
        }
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    //分享信息的跟踪标识，带上type前缀
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Clearing the static api affects every instance; the next helper built will create and
     * register a new one.
     */
    public void release() {

        if (context != null) {
            context = null;
        }

        if (api != null) {
            api = null;
        }
    }
}
