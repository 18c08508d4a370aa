/*
 * Hosts a WebView for the page named in the url extra and exposes WebJsBridge to its scripts under
 * the name "android". Results of the activities the bridge starts come back through
 * onActivityResult. A payment result becomes a numeric code for the page's callback, and a login
 * answer goes to the QQ or Weibo handler picked by WebJsBridge.loginType. LoginDialog sets the
 * static finishOnLogin flag before this screen starts, and the screen reads it once in onCreate.
 */
package com.obtavan.auction.web;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pingplusplus.android.Pingpp;
import com.obtavan.auction.R;
import com.obtavan.auction.login.QqLogin;
import com.obtavan.auction.login.WebJsBridge;
import com.obtavan.auction.login.WeiboLogin;

/**
 * 网页容器。extras: url 要打开的网页，from 打开它的地方
 */
public class WebActivity extends AppCompatActivity {
    /**
     * 为登录打开时置 true，登录成功后关闭页面
     */
    public static boolean finishOnLogin = false;

    private WebJsBridge jsBridge;
    /**
     * Holds a copy of finishOnLogin taken at creation, so only the screen opened for login clears
     * the shared flag when it is destroyed.
     */
    private boolean loginPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        loginPage = finishOnLogin;
        WebView webView = findViewById(R.id.auction_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this view instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        jsBridge = new WebJsBridge(this, webView);
        // The bridge is registered before loadUrl, so the page's scripts can find it from the
        // first load.
        webView.addJavascriptInterface(jsBridge, "android");
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            // A payment result that is not RESULT_OK, or that has no data, sends nothing to the
            // page.
            if (resultCode == RESULT_OK && data != null) {
                // success, fail, cancel, invalid
                String result = data.getStringExtra("pay_result");
                // For example, "success" gives 1 and "cancel" gives -2. "fail", "invalid" or a
                // missing value gives -1.
                int ret = "success".equals(result) ? 1 : "cancel".equals(result) ? -2 : -1;
                jsBridge.callJsCallback(ret, result);
            }
        } else if (WebJsBridge.loginType == 0) {
            // Every other request code is treated as a login answer. A loginType of 0 sends it to
            // QQ and 1 sends it to Weibo; any other value drops it.
            QqLogin.handleAuthResult(requestCode, resultCode, data);
        } else if (WebJsBridge.loginType == 1) {
            WeiboLogin.handleAuthResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (loginPage) {
            finishOnLogin = false;
        }
        super.onDestroy();
    }
}
