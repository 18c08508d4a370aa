/*
 * Hands each banner item straight to Glide, which decides from the object's type how to load it
 * and fills the view asynchronously.
 */
package com.obtavan.auction.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.loader.ImageLoader;

/**
 * Banner's image loader: a picture URL or a local resource id.
 */
public class GlideImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        Glide.with(context).load(path).into(imageView);
    }
}
