package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * Stand-in for the old Weibo SDK's image part of a share: the picture as JPEG bytes, small enough
 * to travel in an Intent to the Weibo app.
 */
public class ImageObject {
    public byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        imageData = WebpageObject.toJpeg(bitmap);
    }
}
