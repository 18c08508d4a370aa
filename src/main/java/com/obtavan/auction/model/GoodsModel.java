/*
 * One auction item as listed, with its pictures, its bid and its page link.
 */
package com.obtavan.auction.model;

public class GoodsModel {
    public String goodsName;
    public String picUrl;
    public String cornerUrl;
    // "0"：尚无出价
    public String bidPrice;
    // 拍品详情页
    public String url;
}
