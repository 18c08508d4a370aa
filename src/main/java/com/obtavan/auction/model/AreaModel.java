/*
 * Area list as Gson reads it: each area has a name, an order and its goods.
 */
package com.obtavan.auction.model;

import java.util.ArrayList;

public class AreaModel {
    public ArrayList<Area> areas;

    public static class Area {
        public String name;
        public int order;
        public ArrayList<GoodsModel> goods;
    }
}
