/*
 * Turns a received push into either an in-app dialog or a system notification. A type 2 push first
 * tries to show a WinDialog over the foreground Activity through showPushDialog; when that works,
 * the click is recorded with UTrack and nothing else happens. Every other case keeps the UMessage
 * in AppConfig.PUSH_MESSAGE and builds a high-priority notification with a custom RemoteViews
 * layout. Its tap action comes from buildContentIntent, which opens MainActivity with the push's
 * data.
 */
package com.obtavan.auction.push;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.common.log.Logger;
import com.google.gson.Gson;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;
import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.R;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.ui.view.MainActivity;
import com.obtavan.auction.util.AppUtils;
import com.obtavan.auction.widget.dialog.WinDialog;

public class PushNotifier {

    /**
     * bean must be non-null because its type is read first; msg may be null, in which case
     * AppConfig.PUSH_MESSAGE keeps its earlier value.
     */
    public static void showPushNotification(UMessage msg, PushBean bean) {
        /*
            type 提醒消息类型
            0：跳转指定Activity；
            1：app首页打开指定内容；
            2：站内消息（需要客户端做出特殊处理）
         */
        if(bean.type == 2) {
            // When the app has no foreground Activity, a type 2 push falls through to an ordinary
            // notification.
            Activity activity = CustomApplication.getInstance().getForeGroundActivity();
            Logger.e("CustomApplication", "showNotice activity = " + activity);
            if(activity != null) {
                boolean result = showPushDialog(activity, bean);
                // A shown dialog counts as the user opening the message, so no notification is
                // posted; if the dialog is refused, the push still arrives as a notification.
                if(result) {
                    //友盟平台统计消息弹窗形式的消息点击率
                    UTrack.getInstance(CustomApplication.getContext()).trackMsgClick(msg);
                    return;
                }
            }
        }

        if(msg != null) {
            AppConfig.PUSH_MESSAGE = msg;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(CustomApplication.getContext(), NotificationHelper.CHANNEL_ID);

        String title = bean.getTitle();
        String content = bean.getContent();
        // Null or empty title and content fall back to the app name and a fixed string resource,
        // so the notification never shows blank text.
        if(TextUtils.isEmpty(title)) {
            title = CustomApplication.getContext().getResources().getString(R.string.app_name);
        }
        if(TextUtils.isEmpty(content)) {
            content = CustomApplication.getContext().getResources().getString(R.string.auction_push_content);
        }

        builder.setPriority(NotificationCompat.PRIORITY_MAX)//设置高优先级，让它成为heads-up消息
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        RemoteViews views = new RemoteViews(AppUtils.getPackageName(),
                R.layout.auction_push_layout);
        views.setTextViewText(R.id.auction_push_title,title);
        views.setTextViewText(R.id.auction_push_content,content);
        views.setImageViewResource(R.id.auction_push_image, R.mipmap.ic_launcher);
        builder.setCustomContentView(views);

        PendingIntent intent = buildContentIntent(bean);
        // Types other than 0, 1 and 2 get no content intent, so tapping the notification opens
        // nothing.
        if(intent != null) {
            builder.setContentIntent(intent);
        }

        NotificationHelper.getInstance().showNotification(100, builder.build());
    }

    /**
     * Returns true only when a dialog was shown, which needs three things: the user is logged in
     * (non-empty AppConfig.openId), the push sets if_show, and no other WinDialog is up. The
     * dialog ignores back presses and outside touches, so the user must act on it.
     */
    private static boolean showPushDialog(Activity activity, PushBean bean) {
        boolean result = false;

        Log.e("CustomApplication", "openId = " + AppConfig.openId + " bean.if_show = " + bean.if_show +
            " WinDialog.isShowing = " + WinDialog.isShowing);
        //仅用户已登录时显示弹窗消息，并且当前没有其他弹窗
        if(!TextUtils.isEmpty(AppConfig.openId) && bean.if_show
                && !WinDialog.isShowing) {
            WinDialog dialog = new WinDialog(activity, bean);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            result = true;
        }

        return result;
    }

    /**
     * Types 0 and 1 pass the push's data as the "url" extra, while type 2 passes the whole
     * PushBean as JSON under "push". Every type also passes "type" so MainActivity can tell which
     * extra to read; any other type returns null.
     */
    private static PendingIntent buildContentIntent(PushBean bean) {
        PendingIntent intent = null;

        switch(bean.getType()) {
            case 0:
            {
                //跳转指定Activity
                Intent mainIntent = new Intent(CustomApplication.getContext(), MainActivity.class);
                mainIntent.putExtra("url", bean.getData());
                mainIntent.putExtra("type", bean.getType());
                intent = PendingIntent.getActivity(CustomApplication.getContext(),
                        0,
                        mainIntent,
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            break;
            case 1:
            {
                //app首页打开指定内容
                Intent mainIntent = new Intent(CustomApplication.getContext(), MainActivity.class);
                mainIntent.putExtra("url", bean.getData());
                mainIntent.putExtra("type", bean.getType());
                intent = PendingIntent.getActivity(CustomApplication.getContext(),
                        0,
                        mainIntent,
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            break;
            case 2:
            {
                Intent mainIntent = new Intent(CustomApplication.getContext(), MainActivity.class);
                mainIntent.putExtra("push", new Gson().toJson(bean));
                mainIntent.putExtra("type", bean.getType());
                intent = PendingIntent.getActivity(CustomApplication.getContext(),
                        0,
                        mainIntent,
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            break;
        }

        return intent;
    }
}
