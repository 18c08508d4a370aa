package com.obtavan.auction.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtavan.auction.R;
import com.obtavan.auction.activity.ShareActivity;

import java.util.ArrayList;

public class ShareAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Integer> iconIds;

    public ShareAdapter(Context context, ArrayList<Integer> iconIds) {
        this.context = context;
        this.iconIds = iconIds;
    }

    @Override
    public int getCount() {
        return (iconIds == null) ? 0 : iconIds.size();
    }

    @Override
    public Object getItem(int position) {
        return iconIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.auction_share_item, null);
        }
        bindShareItem((ImageView) convertView.findViewById(R.id.auction_share_app_icon),
                (TextView) convertView.findViewById(R.id.auction_share_app_name), iconIds.get(position));
        return convertView;
    }

    private void bindShareItem(ImageView iconView, TextView nameView, int type) {
        switch (type) {
            case 1:
                nameView.setText(R.string.auction_share_weixin);
                setIconByState(((ShareActivity) context).wxInstalled, R.mipmap.auction_wx_friend_light, R.mipmap.auction_wx_friend_gray, iconView);
                break;
            case 2:
                nameView.setText(R.string.auction_share_time_line);
                setIconByState(((ShareActivity) context).wxInstalled, R.mipmap.auction_wx_circle_light, R.mipmap.auction_wx_circle_gray, iconView);
                break;
            case 3:
                nameView.setText(R.string.auction_share_qq);
                setIconByState(((ShareActivity) context).qqInstalled, R.mipmap.auction_qq_friend_light, R.mipmap.auction_qq_friend_gray, iconView);
                break;
            case 4:
                nameView.setText(R.string.auction_share_qzone);
                setIconByState(((ShareActivity) context).qqInstalled, R.mipmap.auction_qq_zone_light, R.mipmap.auction_qq_zone_gray, iconView);
                break;
            case 5:
                nameView.setText(R.string.auction_share_weibo);
                setIconByState(((ShareActivity) context).weiboInstalled, R.mipmap.auction_wb_light, R.mipmap.auction_wb_gray, iconView);
                break;
            default:
                break;
        }
    }

    private void setIconByState(boolean installed, int lightResId, int grayResId, ImageView iconView) {
        if (installed) {
            iconView.setImageResource(lightResId);
        } else {
            iconView.setImageResource(grayResId);
        }
    }
}
