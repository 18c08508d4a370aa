/*
 * A dialog with no title bar that shows a waiting message, which can be changed at any time after
 * construction.
 */
package com.obtavan.auction.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.obtavan.auction.R;

/**
 * 等待框
 */
public class LoadingDialog extends Dialog {
    private TextView messageText;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.auction_loading_dialog);
        // The layout is set in the constructor, so the message view exists and setMessage works
        // even before show().
        messageText = findViewById(R.id.auction_loading_message);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }
}
