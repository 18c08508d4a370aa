/*
 * Binds a list of GoodsModel items into RecyclerView goods cards. setGoods copies the caller's
 * list into the adapter's own list and refreshes, and onCreateViewHolder inflates one card layout
 * for every position. bindItemHolder fills the name, the image and the optional corner badge, plus
 * the price depending on the display mode fixed at construction. Clicks on the name, the image and
 * visible price views all report the position and the whole list to one listener, which must be
 * set before rows are bound to take effect.
 */
package com.obtavan.auction.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtavan.auction.R;
import com.obtavan.auction.model.GoodsModel;
import com.obtavan.auction.util.AppUtils;
import com.obtavan.auction.util.ImageLoader;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<GoodsModel> goods;
    private int displayMode;
    private OnItemClickListener listener;

    public HomeAdapter(Context context, int displayMode) {
        this.displayMode = displayMode;
        this.context = context;
        goods = new ArrayList<>();
    }

    /**
     * Clears and refills rather than keeping the reference, so later changes to the caller's list
     * don't reach the adapter until setGoods is called again.
     */
    public void setGoods(ArrayList<GoodsModel> goods){
        this.goods.clear();
        this.goods.addAll(goods);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener= listener;
    }

    @Override
    public int getItemCount() {
        return goods.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((GoodsViewHolder) holder, position);
    }

    public void bindItemHolder(GoodsViewHolder holder,final int position) {
        holder.nameView.setText(AppUtils.formatText(goods.get(position).goodsName));
        ImageLoader.getInstance().display(goods.get(position).picUrl, holder.imageView, R.mipmap.auction_default_goods);

        // An empty or null corner URL hides the badge; the explicit VISIBLE branch is needed
        // because a recycled holder may still carry GONE from an earlier row.
        if (TextUtils.isEmpty(goods.get(position).cornerUrl)){
            holder.cornerView.setVisibility(View.GONE);
        }else {
            holder.cornerView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().display(goods.get(position).cornerUrl,holder.cornerView);
        }

        // 1：显示价格；2：隐藏价格
        if (displayMode == 1) {
            // Mode 1 shows both price views with the bid price after a yuan sign, e.g. bidPrice 88
            // shows ￥88; a mode other than 1 or 2 leaves visibility as the reused holder had it.
            holder.lastPriceView.setVisibility(View.VISIBLE);
            holder.priceView.setVisibility(View.VISIBLE);
            holder.priceView.setText("￥" + goods.get(position).bidPrice);
        } else if (displayMode == 2) {
            holder.priceView.setVisibility(View.GONE);
            holder.lastPriceView.setVisibility(View.GONE);
        }

        if (listener!=null){
            holder.nameView.setOnClickListener(v -> listener.onItemClick(position,goods));
            holder.imageView.setOnClickListener(v -> listener.onItemClick(position,goods));
            // Price views get click handlers only when both are visible, which mode 1 guarantees.
            if (holder.lastPriceView.getVisibility()==View.VISIBLE&&holder.priceView.getVisibility()==View.VISIBLE){
                holder.lastPriceView.setOnClickListener(v -> listener.onItemClick(position,goods));
                holder.priceView.setOnClickListener(v -> listener.onItemClick(position,goods));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public GoodsViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.auction_recycler_item, parent, false);
        return new GoodsViewHolder(view);
    }

    class GoodsViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView imageView;
        private TextView priceView;
        private ImageView cornerView;
        private TextView lastPriceView;

        GoodsViewHolder(View view) {
            super(view);
            nameView = view.findViewById(com.obtavan.xyjp.R.id.auction_goods_name);
            imageView = view.findViewById(com.obtavan.xyjp.R.id.auction_goods_image);
            cornerView= view.findViewById(com.obtavan.xyjp.R.id.auction_goods_corner);
            lastPriceView= view.findViewById(R.id.auction_last_price);
            priceView= view.findViewById(com.obtavan.xyjp.R.id.auction_goods_price);
        }
    }

    public interface OnItemClickListener{
        void onItemClick(int index,ArrayList<GoodsModel> list);
    }
}
