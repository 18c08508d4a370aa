/*
 * One home banner, known only by its picture URL.
 */
package com.obtavan.auction.model;

public class BannerModel {
    public String picUrl;
}
