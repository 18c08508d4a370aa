/*
 * Fills a table with one row of up to three goods cards, each inflated from a layout and given its
 * model's picture, corner badge, name and price. The table is emptied first, so calling it again
 * replaces the row instead of adding another. Each card gets an ItemClickListener that carries its
 * model, its index, the row, the order and the name.
 */
package com.obtavan.auction.home

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import com.obtavan.auction.R
import com.obtavan.auction.model.GoodsModel
import com.obtavan.auction.util.AppUtils
import com.obtavan.auction.util.ImageLoader

/**
 * 向表格中添加一行商品，最多展示3个。
 */
class AddLayout(var mContext: Context) {

    fun setLayout(parent: TableLayout?, name: String, order: Int, mData: ArrayList<GoodsModel>?) {
        // Both parent and mData must be non-null, or the !! throws; an empty list still adds an
        // empty row.
        parent!!.removeAllViews()     // 避免重复填充
        val row: TableRow = TableRow(mContext)

        mData!!.forEachIndexed { index, model ->
            if (index > 2) return@forEachIndexed
            val goods = LayoutInflater.from(mContext).inflate(R.layout.auction_recycler_item, null)
            ImageLoader.getInstance().loadImage(model.picUrl, goods.findViewById(R.id.auction_goods_image) as ImageView, R.mipmap.auction_default_goods)
            ImageLoader.getInstance().loadImage(model.cornerUrl, goods.findViewById(R.id.auction_goods_corner) as ImageView)
            (goods.findViewById(R.id.auction_goods_name) as TextView).text = AppUtils.formatText(model.goodsName)
            (goods.findViewById(R.id.auction_goods_price) as TextView).text = if ("0" == model.bidPrice) "最新上架" else "￥${model.bidPrice}"

            // Only cards after the first get a left margin, which spaces the cards apart without
            // indenting the first one.
            if (index != 0) {
                val params = TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.leftMargin = mContext.resources.getDimensionPixelOffset(R.dimen.auction_line_height)
                goods.layoutParams = params
            }

            row.addView(goods)
            goods.setOnClickListener(ItemClickListener(model, index, this, row, order, name))
        }

        parent.addView(row)
    }
}
