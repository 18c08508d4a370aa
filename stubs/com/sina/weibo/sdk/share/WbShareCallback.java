package com.sina.weibo.sdk.share;

/**
 * Stand-in for the old Weibo SDK's share-result listener.
 */
public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
