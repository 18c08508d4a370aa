/*
 * Home answer; only its banner list is read.
 */
package com.obtavan.auction.model;

import java.util.ArrayList;

public class HomeModel {
    public ArrayList<BannerModel> banners;
}
