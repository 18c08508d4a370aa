/*
 * Downloads one image URL off the main thread with a new OkHttp client and decodes it into a
 * Bitmap. It then hands the result to the callback on the main thread, or null on any failure,
 * together with the toMoments flag given at construction. The flag is never read here; it is only
 * passed back unchanged.
 */
package com.obtavan.auction.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载分享缩略图
 */
public class ThumbnailDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private boolean toMoments;
    private BitmapLoadCallback callback;

    public ThumbnailDownloadTask(boolean toMoments, BitmapLoadCallback callback) {
        this.toMoments = toMoments;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used. The request is built outside the try, so execute() needs at
        // least one well-formed URL.
        Request request = new Request.Builder().url(urls[0]).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                // A non-2xx response gives null, and so does a body that is not an image, because
                // decodeStream returns null then.
                return BitmapFactory.decodeStream(response.body().byteStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (callback != null) {
            callback.onBitmapLoaded(toMoments, bitmap);
        }
    }

    public interface BitmapLoadCallback {
        void onBitmapLoaded(boolean toMoments, Bitmap bitmap);
    }
}
