/*
 * Lists share targets inside ShareActivity, one row per integer share type. getView reuses or
 * inflates the row layout, and bindShareItem maps the type to a label and an icon, lit when the
 * matching app is reported installed and gray otherwise. The install flags are read from the
 * hosting ShareActivity at bind time, so the context passed in must be that activity and its flags
 * must be set before the list is drawn.
 */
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
    private ArrayList<Integer> shareTypes;

    public ShareAdapter(Context context, ArrayList<Integer> shareTypes) {
        this.context = context;
        this.shareTypes = shareTypes;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are never reached for it.
        return (shareTypes == null) ? 0 : shareTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return shareTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the list hands back no recycled row; otherwise the old row is rebound
        // in place.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.auction_share_item, null);
        }
        bindShareItem(convertView.findViewById(R.id.auction_share_app_icon),
                convertView.findViewById(R.id.auction_share_app_name), shareTypes.get(position));
        return convertView;
    }

    private void bindShareItem(ImageView iconView, TextView nameView, int type) {
        // WeChat friend and moments share the wxInstalled flag, and QQ friend and Qzone share
        // qqInstalled; an unknown type leaves a recycled row's previous text and icon.
        switch (type) {
            case ShareActivity.TYPE_WECHAT_FRIEND:
                nameView.setText(R.string.auction_share_weixin);
                setIconByState(((ShareActivity) context).wxInstalled, R.mipmap.auction_wx_friend_light, R.mipmap.auction_wx_friend_gray, iconView);
                break;
            case ShareActivity.TYPE_WECHAT_MOMENTS:
                nameView.setText(R.string.auction_share_time_line);
                setIconByState(((ShareActivity) context).wxInstalled, R.mipmap.auction_wx_circle_light, R.mipmap.auction_wx_circle_gray, iconView);
                break;
            case ShareActivity.TYPE_QQ_FRIEND:
                nameView.setText(R.string.auction_share_qq);
                setIconByState(((ShareActivity) context).qqInstalled, R.mipmap.auction_qq_friend_light, R.mipmap.auction_qq_friend_gray, iconView);
                break;
            case ShareActivity.TYPE_QZONE:
                nameView.setText(R.string.auction_share_qzone);
                setIconByState(((ShareActivity) context).qqInstalled, R.mipmap.auction_qq_zone_light, R.mipmap.auction_qq_zone_gray, iconView);
                break;
            case ShareActivity.TYPE_WEIBO:
                nameView.setText(R.string.auction_share_weibo);
                setIconByState(((ShareActivity) context).weiboInstalled, R.mipmap.auction_wb_light, R.mipmap.auction_wb_gray, iconView);
                break;
            default:
                break;
        }
    }

    /**
     * Picks one of two drawables by the flag; nothing else about the row changes.
     */
    private void setIconByState(boolean installed, int lightResId, int grayResId, ImageView iconView) {
        if (installed) {
            iconView.setImageResource(lightResId);
        } else {
            iconView.setImageResource(grayResId);
        }
    }
}
