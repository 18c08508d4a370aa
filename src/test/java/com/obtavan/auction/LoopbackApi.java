/*
 * Points the app's API singleton at a given server and makes its callbacks run on the main looper.
 */
package com.obtavan.auction;

import android.os.Handler;
import android.os.Looper;

import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.net.ApiClient;
import com.obtavan.auction.net.RetrofitClient;

import java.lang.reflect.Field;

public final class LoopbackApi {
    private LoopbackApi() {
    }

    /**
     * A fresh ApiClient on url. Retrofit answers on the main thread only where it finds Dalvik;
     * on Robolectric's JVM the test gives it Android's main-thread executor.
     */
    public static void useServer(String url) throws Exception {
        AppConfig.baseUrl = url;
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private singleton makes the next getInstance build a new ApiClient, so no
        // client made for an earlier base URL survives.
        instance.set(null, null);
        Field retrofit = RetrofitClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        Handler main = new Handler(Looper.getMainLooper());
        // The replacement keeps everything getRetrofit(url) sets up and only adds the executor.
        // main::post queues each callback on the main looper, so tests must idle the looper before
        // they can see responses.
        retrofit.set(ApiClient.getInstance(), ApiClient.getInstance().getRetrofit(url).newBuilder().callbackExecutor(main::post).build());
    }
}
