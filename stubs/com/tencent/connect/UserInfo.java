package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the QQ open SDK's user-info request: an HTTP GET of
 * &lt;graph&gt;/user/get_user_info with the token's access_token, app id (oauth_consumer_key) and
 * openid, made off the main thread; the JSON answer, or the failure, reaches the listener on the
 * main thread. The graph base comes from the System property qq.graph.url (default
 * https://graph.qq.com).
 */
public class UserInfo {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        String graph = System.getProperty("qq.graph.url", "https://graph.qq.com");
        if (graph.endsWith("/")) {
            graph = graph.substring(0, graph.length() - 1);
        }
        HttpUrl url = HttpUrl.get(graph + "/user/get_user_info").newBuilder()
                .addQueryParameter("access_token", token.getAccessToken())
                .addQueryParameter("oauth_consumer_key", token.getAppId())
                .addQueryParameter("openid", token.getOpenId())
                .build();
        final Handler main = new Handler(Looper.getMainLooper());
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(new UiError(-1, "network error", String.valueOf(e.getMessage())));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body() == null ? "" : response.body().string();
                response.close();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code < 200 || code >= 300) {
                            listener.onError(new UiError(code, "http error", body));
                            return;
                        }
                        try {
                            listener.onComplete(new JSONObject(body));
                        } catch (JSONException e) {
                            listener.onError(new UiError(-4, "bad response", body));
                        }
                    }
                });
            }
        });
    }
}
