/*
 * Holds the shared OkHttp client, one lazily built Retrofit instance, and the map of in-flight
 * calls keyed by response type. Subclasses fill that map, and the cancel and query methods read
 * it. The client and Retrofit are created on the first createService call and reused afterwards,
 * so the URL passed on that first call stays the base URL.
 */
package com.obtavan.auction.net;

import com.common.log.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private Retrofit retrofit;
    protected OkHttpClient httpClient;
    /**
     * Holds one entry per response type. A subclass puts the entry before enqueueing, and
     * ApiCallback removes it when that exact call completes.
     */
    protected Map<Class<?>, Call<?>> requests = new HashMap<>();

    protected final void initHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (builder.interceptors() != null) {
            // A fresh builder has no interceptors, so after this clear the logging interceptor
            // below is the only one.
            builder.interceptors().clear();
        }
        // Logs the scheme, host, path and query parameter names of each request (not their values,
        // which carry tokens and ids), then proceeds with an unchanged copy.
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Logger.e("request address = " + request.url().scheme() + "://" + request.url().host() + request.url().encodedPath());
            Logger.e("query params = " + request.url().queryParameterNames());
            return chain.proceed(request.newBuilder().build());
        }).connectTimeout(15L, TimeUnit.SECONDS).readTimeout(15L, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    /**
     * Cancels only the call currently stored for that type; an earlier call that this one replaced
     * keeps running.
     */
    public final void cancelRequest(Class<?> responseType) {
        if (null == requests || requests.size() == 0) {
            return;
        }
        Call<?> call = requests.get(responseType);
        if (call != null)
            call.cancel();
    }

    public final void cancelAll() {
        if (null == requests || requests.size() == 0) {
            return;
        }
        Iterator<Class<?>> iter = requests.keySet().iterator();
        while (iter.hasNext()) {
            Class<?> key = iter.next();
            Call<?> call = requests.get(key);
            if (call != null)
                call.cancel();
        }
    }

    /**
     * True while a call of that type is recorded, that is, enqueued and not yet completed.
     */
    public final boolean hasRequest(Class<?> responseType) {
        if (null == requests || requests.size() == 0) {
            return false;
        }
        return requests.get(responseType) != null;
    }

    /**
     * Later calls return the cached instance and ignore url.
     */
    public Retrofit getRetrofit(String url) {
        if (retrofit == null) {
            if (httpClient == null)
                initHttpClient();
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(httpClient)
                    .build();
        }
        return retrofit;
    }

    public <T> T createService(Class<T> tClass, String url) {
        if (retrofit == null)
            retrofit = getRetrofit(url);
        return retrofit.create(tClass);
    }
}
