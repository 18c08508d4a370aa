/*
 * Wraps a carousel banner: building it shows one default image, and setBanner swaps in the picture
 * URLs from the given models and restarts the carousel.
 */
package com.obtavan.auction.home

import com.obtavan.auction.R
import com.obtavan.auction.adapter.GlideImageLoader
import com.obtavan.auction.model.BannerModel
import com.youth.banner.Banner
import com.youth.banner.BannerConfig
import com.youth.banner.Transformer

class DealBanner(banner: Banner) {

    private val mBanner: Banner = banner
    private val images = ArrayList<String>()
    private val defaultImages = ArrayList<Int>()

    init {
        initBanner()
    }

    private fun initBanner() {
        defaultImages.add(R.mipmap.auction_default_banner)
        mBanner.setImageLoader(GlideImageLoader())
        mBanner.setImages(defaultImages)
        mBanner.setBannerAnimation(Transformer.Default)
        mBanner.setIndicatorGravity(BannerConfig.CENTER)
        mBanner.start()
    }

    fun setBanner(models: ArrayList<BannerModel>) {
        // Clearing first stops URLs from piling up across calls; an empty model list passes an
        // empty image list to the banner.
        images.clear()
        models.forEach { p -> images.add(p.picUrl) }
        mBanner.setImages(images)
        mBanner.start()
    }
}
