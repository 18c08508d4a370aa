/*
 * Receives either a parsed response body or the error that ended a request.
 */
package com.obtavan.auction.net;

public abstract class ResultCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(Throwable error);
}
