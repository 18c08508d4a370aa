/*
 * Goods answer: the items and how their prices are shown.
 */
package com.obtavan.auction.model;

import java.util.ArrayList;

public class ReGoodsModel {
    // 1：显示价格；2：隐藏价格
    public int displayMode;
    public ArrayList<GoodsModel> goods;
}
