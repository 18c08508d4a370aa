/*
 * A dialog with no title bar whose single button opens the login page in WebActivity and then
 * closes the dialog.
 */
package com.obtavan.auction.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Window;

import com.obtavan.auction.R;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.web.WebActivity;

/**
 * 原生登录框，按钮打开登录页
 */
public class LoginDialog extends Dialog {

    public LoginDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.auction_login_dialog);
        findViewById(R.id.auction_login_button).setOnClickListener(v -> {
            // This must be set before startActivity, because WebActivity copies the flag in
            // onCreate. Only then does that screen know to close after a successful login.
            WebActivity.finishOnLogin = true;
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", AppConfig.loginUrl);
            intent.putExtra("from", 5);
            context.startActivity(intent);
            // dismiss runs after startActivity, so the dialog does not stay behind the login page.
            dismiss();
        });
    }
}
