package com.obtavan.auction.net;

import com.google.gson.JsonSyntaxException;

import com.common.log.Logger;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapts a Retrofit callback to ResultCallback. The tracked call, unless a later fetch of the same
 * type has replaced it, is removed before the callback runs on both paths, so hasRequest is already
 * false inside it. Cancelled calls get no callback.
 */
public class ApiCallback<T> implements Callback<T> {
    private ResultCallback<T> callback;
    private Map<Class<?>, Call<?>> requests;
    private Class<?> responseType;

    public ApiCallback(Map<Class<?>, Call<?>> requests, Class<?> responseType, ResultCallback<T> callback) {
        this.requests = requests;
        this.responseType = responseType;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (null != requests && requests.get(responseType) == call) {
            requests.remove(responseType);
        }
        if (!call.isCanceled() && callback != null) {
            // A null body, such as an HTTP 500 without a parsable body, goes to onError, so
            // onSuccess never receives null.
            if (response == null || response.body() == null) {
                Logger.e("服务器异常");
                callback.onError(new Exception("服务器异常"));
            } else
                callback.onSuccess(response.body());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (null != requests && requests.get(responseType) == call) {
            requests.remove(responseType);
        }
        if (!call.isCanceled() && callback != null) {
            Logger.e("t = " + t);
            // Gson parse errors become a generic exception; other errors pass through unchanged.
            if (t instanceof JsonSyntaxException) {
                Logger.e("数据解析异常");
                callback.onError(new Exception("数据解析异常"));
            } else
                callback.onError(t);
        }
    }
}
