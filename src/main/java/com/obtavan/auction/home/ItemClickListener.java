/*
 * Opens the goods page in WebActivity when a goods cell is tapped, passing the goods URL as "url"
 * and 1 as "from"; of the constructor's arguments, only the goods and the layout are kept.
 */
package com.obtavan.auction.home;

import android.content.Intent;
import android.view.View;
import android.widget.TableRow;

import com.obtavan.auction.model.GoodsModel;
import com.obtavan.auction.web.WebActivity;

/**
 * A tap on a goods of an area row opens its page.
 */
public class ItemClickListener implements View.OnClickListener {
    private final GoodsModel model;
    private final AddLayout addLayout;

    public ItemClickListener(GoodsModel model, int index, AddLayout addLayout, TableRow row, int order, String name) {
        this.model = model;
        this.addLayout = addLayout;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(addLayout.getMContext(), WebActivity.class);
        intent.putExtra("url", model.url);
        intent.putExtra("from", 1);
        addLayout.getMContext().startActivity(intent);
    }
}
