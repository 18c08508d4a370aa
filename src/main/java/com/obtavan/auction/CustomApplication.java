/*
 * Sets up process-wide state when the app starts: a static handle to itself, the identity and
 * session values in AppConfig, the WeChat API object, tracking of the foreground activity and a
 * handler for custom push messages. onCreate stores the instance before anything else, because
 * getContext and getInstance return null until then. The tracker and the push handler stay
 * registered for the life of the process, and the tracker rewrites foreGroundActivity on every
 * resume and pause.
 */
package com.obtavan.auction;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.common.log.Logger;
import com.google.gson.Gson;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.config.ShareConfig;
import com.obtavan.auction.push.PushBean;
import com.obtavan.auction.push.PushNotifier;
import com.obtavan.auction.util.AppUtils;
import com.obtavan.auction.util.ChannelUtils;
import com.obtavan.auction.util.SpUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.UUID;

public class CustomApplication extends Application {
    /**
     * Set once in onCreate; null before the platform has created the application.
     */
    private static CustomApplication instance;
    /**
     * Created and registered with ShareConfig.wxAppId in onCreate and shared by any code that
     * talks to WeChat; null before that.
     */
    public static IWXAPI mWXApi;
    private Activity foreGroundActivity;

    public static Context getContext() {
        return instance;
    }

    public static CustomApplication getInstance() {
        return instance;
    }

    /**
     * The activity in front (resumed), or null when none is.
     */
    public Activity getForeGroundActivity() {
        return foreGroundActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before initConfig and the SDK setup, so any code they reach through getContext
        // already sees the application.
        instance = this;
        initConfig();

        mWXApi = WXAPIFactory.createWXAPI(this, ShareConfig.wxAppId, true);
        mWXApi.registerApp(ShareConfig.wxAppId);

        registerActivityLifecycleCallbacks(new ForeGroundTracker());
        initPush();
    }

    private void initConfig() {
        AppConfig.appId = AppUtils.getPackageName();
        AppConfig.appVersion = AppUtils.getVersionName();
        AppConfig.versionCode = AppUtils.getVersionCode();
        AppConfig.channel = ChannelUtils.getChannel(this);
        AppConfig.channelId = AppConfig.channel;
        // FLAG_DEBUGGABLE is set only for debuggable builds, so a debug build reports "debug" and
        // every other build reports "release".
        AppConfig.buildType = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "release";
        AppConfig.uuid = AppUtils.getUUID(this);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty on some devices, and then the app's own uuid stands in
        // for it.
        AppConfig.deviceId = TextUtils.isEmpty(androidId) ? AppConfig.uuid : androidId;
        // A new random id on every process start, so each launch has its own session.
        AppConfig.sessionId = UUID.randomUUID().toString();
        // 登录成功时保存的用户信息
        AppConfig.openId = SpUtils.getString("userInfo", "openId");
        AppConfig.userId = SpUtils.getString("userInfo", "userId");
    }

    /**
     * Umeng hands custom messages to this handler off the main thread; PushNotifier shows them on
     * the main thread.
     */
    private void initPush() {
        PushAgent.getInstance(this).setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                Logger.e("CustomApplication", "custom message = " + msg.custom);
                // Gson returns null for a null or empty payload, and such a message is dropped
                // here without a notification.
                final PushBean bean = new Gson().fromJson(msg.custom, PushBean.class);
                if (bean == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PushNotifier.showPushNotification(msg, bean);
                    }
                });
            }
        });
    }

    private class ForeGroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Each resume replaces the value, so it always names the activity resumed last.
            foreGroundActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared only when the paused activity is the recorded one, so a pause that arrives
            // for an older activity after a newer one has resumed does not wipe the newer one.
            if (foreGroundActivity == activity) {
                foreGroundActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
