/*
 * Asks the server for a newer version on a background thread and hands the answer, or null, to the
 * listener on the main thread.
 */
package com.obtavan.auction.selfUpdate;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.util.AppUtils;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 向后台查询是否有新版本
 */
public class UpdateCheckTask extends AsyncTask<Void, Void, SelfUpdateInfo> {
    private UpdateCheckListener listener;

    public UpdateCheckTask(UpdateCheckListener listener) {
        this.listener = listener;
    }

    @Override
    protected SelfUpdateInfo doInBackground(Void... voids) {
        try {
            // Builds baseUrl + "update" with appKey, versionCode and channel as query parameters;
            // a malformed baseUrl makes HttpUrl.get throw, and the catch below handles it.
            HttpUrl url = HttpUrl.get(AppConfig.baseUrl + "update").newBuilder()
                    .addQueryParameter("appKey", AppConfig.appKey)
                    .addQueryParameter("versionCode", String.valueOf(AppUtils.getVersionCode()))
                    .addQueryParameter("channel", AppConfig.channel)
                    .build();
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful()) {
                    SelfUpdateInfo info = new Gson().fromJson(response.body().string(), SelfUpdateInfo.class);
                    // An answer without fileUrl is treated as no update.
                    if (info != null && !TextUtils.isEmpty(info.getFileUrl())) {
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null covers every failure: a non-2xx status, an empty answer, a missing fileUrl or any
        // exception.
        return null;
    }

    @Override
    protected void onPostExecute(SelfUpdateInfo info) {
        // Runs on the main thread; the listener must not be null, and it receives null when there
        // is nothing to install.
        listener.onResult(info);
    }

    public interface UpdateCheckListener {
        void onResult(SelfUpdateInfo info);
    }
}
