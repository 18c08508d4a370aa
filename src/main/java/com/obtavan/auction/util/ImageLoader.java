/*
 * A lazily created singleton that loads URL images into an ImageView with Glide, tied to the
 * view's context. The placeholder overloads show the same drawable while loading and on error, and
 * loadImage is only another name for display.
 */
package com.obtavan.auction.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class ImageLoader {
    private static ImageLoader instance;

    /**
     * Synchronized so that two threads calling it at the same time cannot create two instances.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void display(String url, ImageView imageView) {
        Glide.with(imageView.getContext()).load(url).into(imageView);
    }

    public void display(String url, ImageView imageView, int placeholder) {
        Glide.with(imageView.getContext()).load(url)
                .apply(new RequestOptions().placeholder(placeholder).error(placeholder))
                .into(imageView);
    }

    public void loadImage(String url, ImageView imageView) {
        display(url, imageView);
    }

    public void loadImage(String url, ImageView imageView, int placeholder) {
        display(url, imageView, placeholder);
    }
}
