/*
 * Holds the title, summary, link and image URL for a share, plus an optional thumbnail bitmap. The
 * constructor fills in the app name and default summary text, and parseJson replaces them from a
 * JSON string. After parsing, empty text is restored to those defaults and an empty link becomes a
 * fixed home link. The share helpers read the getters, and the WeChat helper also sets the
 * thumbnail and checks thumbReady to choose how to attach it.
 */
package com.obtavan.auction.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.obtavan.auction.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存分享的参数
 */

public class ShareContent {
    private String title;

    private String content;

    private String actionUrl;

    private String imageUrl;

    /**
     * 是否已获取好分享缩略图
     */
    private boolean thumbReady = false;

    /**
     * Either a downloaded image (thumbReady true) or the launcher-icon fallback set by
     * setThumbnail(null) (thumbReady false).
     */
    private Bitmap thumbnail;

    private Context context;

    public ShareContent(Context context) {
        this.context = context;
        loadDefaults();
    }

    private void loadDefaults() {
        title = context.getResources().getString(R.string.app_name);
        content = context.getResources().getString(R.string.auction_share_content);
        actionUrl = "";
        imageUrl = "";
    }

    /**
     * 解析json字符串获取分享参数
     */
    public void parseJson(String jsonString) {
        try {
            if (null != jsonString) {
                JSONObject jsonObj = new JSONObject(jsonString);
                // Missing keys become empty strings, and the image is read from the key imgUrl. A
                // malformed string throws in the JSONObject constructor, before any field changes.
                title = jsonObj.has("title") ? jsonObj.getString("title") : "";
                content = jsonObj.has("content") ? jsonObj.getString("content") : "";
                actionUrl = jsonObj.has("actionUrl") ? jsonObj.getString("actionUrl") : "";
                this.imageUrl = jsonObj.has("imgUrl") ? jsonObj.getString("imgUrl") : "";
                fillDefaults();
                // ensureActionUrl changes the field only when it is empty, so passing the field's
                // own value does nothing otherwise.
                ensureActionUrl(actionUrl);
                // Re-applies the parsed value through setImageUrl to trim it; an empty value
                // leaves imageUrl as the empty string set above.
                setImageUrl(imageUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isThumbReady() {
        return thumbReady;
    }

    public void setThumbReady(boolean thumbReady) {
        this.thumbReady = thumbReady;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumb) {
        // Null means no downloaded image: the launcher icon is used and thumbReady cleared, so
        // WeChat attaches it with setThumbImage rather than the size-checked bytes.
        if (thumb == null) {
            thumbReady = false;
            thumbnail = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        } else {
            thumbnail = thumb;
            thumbReady = true;
        }
    }

    /**
     * 填充缺省信息
     */
    private void fillDefaults() {
        if (TextUtils.isEmpty(title)) {
            title = context.getResources().getString(R.string.app_name);
        }
        if (TextUtils.isEmpty(content)) {
            content = context.getResources().getString(R.string.auction_share_content);
        }
    }

    public void setImageUrl(String imageUrl) {
        // Null or empty input is ignored and the old URL kept; otherwise surrounding spaces are
        // trimmed, e.g. " a.jpg " becomes "a.jpg".
        if (!TextUtils.isEmpty(imageUrl)) {
            this.imageUrl = imageUrl.trim();
        }
    }

    public void ensureActionUrl(String actionUrl) {
        if (TextUtils.isEmpty(actionUrl)) {
            this.actionUrl = "http://www.auction.example";
        }
    }

}
