/*
 * Shows a pushed message's title and content in a dialog with an open button and a close button.
 * Open starts WebActivity on the message's data URL when there is one, and both buttons close the
 * dialog. While the dialog is shown, it listens for the WebJsBridge dismiss broadcast so other
 * code can close it. The static isShowing flag, shared by all instances, tells dismiss whether the
 * receiver is still registered.
 */
package com.obtavan.auction.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obtavan.auction.R;
import com.obtavan.auction.login.WebJsBridge;
import com.obtavan.auction.push.PushBean;
import com.obtavan.auction.web.WebActivity;

/**
 * 站内消息弹窗
 */
public class WinDialog extends Dialog implements View.OnClickListener {

    /**
     * This is true from show until the next dismiss. Because it is static, other code can check
     * whether any message dialog is currently up.
     */
    public static boolean isShowing = false;
    private Activity activity;
    private PushBean bean;

    public WinDialog(Activity activity, PushBean bean) {
        super(activity);
        this.activity = activity;
        this.bean = bean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.auction_win_dialog);
        ((TextView) findViewById(R.id.auction_win_title)).setText(bean.getTitle());
        ((TextView) findViewById(R.id.auction_win_content)).setText(bean.getContent());
        findViewById(R.id.auction_win_open).setOnClickListener(this);
        findViewById(R.id.auction_win_close).setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
        isShowing = true;
        // The receiver is registered on the activity, so it must be unregistered there before the
        // activity goes away; dismiss does that.
        activity.registerReceiver(dismissReceiver, new IntentFilter(WebJsBridge.ACTION_DIMISS_DIALOG));
    }

    @Override
    public void dismiss() {
        // The isShowing check keeps a repeated dismiss from unregistering a receiver that is no
        // longer registered, since unregisterReceiver throws in that case.
        if (isShowing) {
            isShowing = false;
            activity.unregisterReceiver(dismissReceiver);
        }
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Null or empty data means there is nothing to open, so the tap only closes the dialog.
        if (v.getId() == R.id.auction_win_open && !TextUtils.isEmpty(bean.getData())) {
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("url", bean.getData());
            activity.startActivity(intent);
        }
        dismiss();
    }

    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };
}
