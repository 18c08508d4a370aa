/*
 * Exposes native app functions to JavaScript running in a WebView. The page calls these methods to
 * read app and device identifiers, start third-party login or payment, open pages, share, and send
 * broadcasts that other screens react to. Login and Ping++ payment store the page's callback
 * function name in callbackName, and callJsCallback later runs that function in the WebView and
 * closes the loading dialog that login opened. Static AppConfig fields and the SpUtils store hold
 * the login identity. Several methods cast or check the context as an Activity or WebActivity, so
 * the bridge must be built with the hosting activity.
 */
package com.obtavan.auction.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.common.log.Logger;
import com.pingplusplus.android.Pingpp;
import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.activity.AboutActivity;
import com.obtavan.auction.activity.ShareActivity;
import com.obtavan.auction.activity.WriteOrderActivity;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.selfUpdate.SelfUpdateUtils;
import com.obtavan.auction.util.AppUtils;
import com.obtavan.auction.util.SpUtils;
import com.obtavan.auction.web.WebActivity;
import com.obtavan.auction.widget.dialog.LoadingDialog;
import com.obtavan.auction.widget.dialog.LoginDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class WebJsBridge implements JsBridge {

    /**
     * Prefix that makes loadUrl run the rest as script in the current page.
     */
    private static final String JS_PREFIX = "javascript:";

    /**
     * Intent actions this bridge broadcasts; the extras each one carries are set by the method
     * that sends it.
     */
    public static final String ACTION_REFRESH_DATA = "com.obtavan.auction.REFRESH_DATA";
    public static final String ACTION_REFRESH_PAGE = "com.obtavan.auction.REFRESH_PAGE";
    public static final String ACTION_BACK_PAGE = "com.obtavan.auction.BACK_PAGE";
    public static final String ACTION_DIMISS_DIALOG = "com.obtavan.auction.DIMISS_DIALOG";
    public static final String ACTION_DIMISS_DOT = "com.obtavan.auction.DIMISS_DOT";

    /**
     * Shared across instances: it is 0 after a QQ login starts, 1 after a Weibo login starts, and
     * back to -1 when callJsCallback runs; a WeChat login leaves it unchanged.
     */
    public static int loginType = -1;
    /**
     * Function name the page passed to the latest login or pingPay call; a later call overwrites
     * it, so only the last requester gets the callback.
     */
    private String callbackName = "";
    private Context context;
    private WebView webView;
    private WxLogin wxLogin;
    private QqLogin qqLogin;
    private WeiboLogin wbLogin;
    private LoadingDialog loadingDialog;

    public WebJsBridge(Context context, WebView view) {
        this.context = context;
        this.webView = view;
    }

    /**
     * 打印log
     */
    @Override
    @JavascriptInterface
    public void log(String msg) {
        Logger.e("log msg = " + msg);
    }

    /**
     * 弹出吐司
     */
    @Override
    @JavascriptInterface
    public void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 应用关于页
     */
    @Override
    @JavascriptInterface
    public void about() {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * 获取UUID
     */
    @Override
    @JavascriptInterface
    public String getUUID() {
        return AppUtils.getUUID(context);
    }

    @Override
    @JavascriptInterface
    public String getAppId() {
        return AppConfig.appId;
    }

    @Override
    @JavascriptInterface
    public String getChannelId() {
        return AppConfig.channelId;
    }

    @Override
    @JavascriptInterface
    public String getDeviceId() {
        return AppConfig.deviceId;
    }

    /**
     * 获取版本号
     */
    @Override
    @JavascriptInterface
    public int getVersionCode() {
        return AppConfig.versionCode;
    }

    /**
     * 获取版本名
     */
    @Override
    @JavascriptInterface
    public String getVersionName() {
        return AppUtils.getVersionName();
    }

    /**
     * 获取包名
     */
    @Override
    @JavascriptInterface
    public String getPackageName() {
        return AppUtils.getPackageName();
    }

    /**
     * 更新
     */
    @Override
    @JavascriptInterface
    public void update() {
        SelfUpdateUtils.checkUpdateWithToast((Activity) context);
    }

    /**
     * 登录
     *
     * @param data  JSON，含 from（QQ/WX/WB）与 callback（回调函数名）
     */
    @Override
    @JavascriptInterface
    public void login(String data) {
        Logger.e("login data = " + data);
        if (TextUtils.isEmpty(data)) {
            Toast.makeText(context, "参数不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // A new dialog is built on every non-empty call but shown only once a platform check
            // passes, so an unknown or missing from value, or bad JSON, leaves it unshown.
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setMessage("请稍后");
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            String from= "";
            // On a JSON parse error, from stays empty and falls to the default case, and
            // callbackName keeps whatever the previous call set.
            try {
                JSONObject object = new JSONObject(data);
                from= object.has("from") ? object.getString("from") : "";
                callbackName = object.has("callback") ? object.getString("callback") : "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            switch (from) {
                case "QQ":
                    // Each branch checks that the target app is installed before showing the
                    // dialog and handing this bridge to the platform login helper.
                    if (!AppUtils.isAppInstalled("com.tencent.mobileqq")) {
                        Toast.makeText(context, "请先安装QQ", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    loginType= 0;
                    loadingDialog.show();
                    qqLogin = new QqLogin(context, this);
                    qqLogin.login();
                    break;
                case "WX":
                    if (!CustomApplication.mWXApi.isWXAppInstalled()) {
                        Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    loadingDialog.show();
                    wxLogin = new WxLogin(context, this);
                    wxLogin.sendAuthRequest();
                    break;
                case "WB":
                    if (!AppUtils.isAppInstalled("com.sina.weibo")) {
                        Toast.makeText(context, "请先安装微博", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    loginType= 1;
                    loadingDialog.show();
                    wbLogin = new WeiboLogin(context, this);
                    wbLogin.login();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 登录成功
     */
    @Override
    @JavascriptInterface
    public void loginSuccess(String openId,String userId,int isFirst) {
        Logger.e("loginSuccess openId = "+openId + "  userId = "+userId+" isFirst = "+isFirst);
        // isFirst is stored unconditionally, while an empty openId or userId leaves the previous
        // value in both AppConfig and the userInfo store.
        AppConfig.isFirst= isFirst;
        if (!TextUtils.isEmpty(openId)){
            AppConfig.openId= openId;
            SpUtils.putString("userInfo", "openId", AppConfig.openId);
        }
        if (!TextUtils.isEmpty(userId)){
            AppConfig.userId= userId;
            SpUtils.putString("userInfo", "userId", AppConfig.userId);
        }
        // The refresh broadcast goes out whether or not the host WebActivity is then closed by its
        // finishOnLogin flag.
        Intent intent= new Intent(ACTION_REFRESH_DATA);
        context.sendBroadcast(intent);
        if (context instanceof WebActivity && WebActivity.finishOnLogin) {
            ((WebActivity) context).finish();
        }
    }

    /**
     * 退出登录
     */
    @Override
    @JavascriptInterface
    public void logout(int position) {
        Logger.e("logout position = "+position);
        // Clears the identity in memory and in storage, then sends the same refresh action as
        // loginSuccess, but with a position extra.
        AppConfig.openId= "";
        AppConfig.userId= "";
        SpUtils.putString("userInfo", "userId", "");
        SpUtils.putString("userInfo", "openId", "");
        Intent intent= new Intent(ACTION_REFRESH_DATA);
        intent.putExtra("position",position);
        context.sendBroadcast(intent);
    }

    /**
     * Ping++支付
     *
     * @param name 回调函数名
     * @param payPacket Json字符串
     */
    @Override
    @JavascriptInterface
    public void pingPay(String name, String payPacket) {
        Logger.e("pingPay callbackUrl = " + name + "  data = " + payPacket);
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(payPacket)) {
            Toast.makeText(context, "参数不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // Saved so that a later callJsCallback call runs this page function; the context must
            // be an Activity for the payment call.
            callbackName = name;
            Pingpp.createPayment((Activity) context, payPacket);
        }
    }

    /**
     * 支付
     */
    @Override
    @JavascriptInterface
    public void thirdPay(final String actionUrl) {
        Logger.e("thirdPay actionUrl = " + actionUrl);
        if (TextUtils.isEmpty(actionUrl)) {
            Toast.makeText(context, "参数不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // A non-empty URL is loaded only when WeChat is installed.
            if (!CustomApplication.mWXApi.isWXAppInstalled()) {
                Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
            } else {
                if (webView != null) {
                    // JavascriptInterface methods run on a WebView background thread, while
                    // WebView methods must run on its own thread, so the load is posted to the
                    // view.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(actionUrl);
                        }
                    });
                }
            }
        }
    }

    /**
     * 跳转到该链接
     */
    @Override
    @JavascriptInterface
    public void openUrl(String url) {
        Logger.e("openUrl url = " + url);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "参数不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // Opens the URL in a new WebActivity rather than in the current page.
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("from", 4);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    /**
     * 返回
     */
    @Override
    @JavascriptInterface
    public void back() {
        Logger.e("back");
        // Only a WebActivity host is closed; in any other context, back does nothing beyond
        // logging.
        if (context instanceof WebActivity) {
            ((WebActivity) context).finish();
        }
    }

    /**
     * 回到原生登录界面
     */
    @Override
    @JavascriptInterface
    public void loginDialog() {
        LoginDialog dialog = new LoginDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * 刷新页面
     */
    @Override
    @JavascriptInterface
    public void refreshPage(int position) {
        Logger.e("refreshPage position = " + position);
        // refreshPage and backPage differ only in the broadcast action; both pass the position to
        // listeners and then close a WebActivity host.
        Intent intent = new Intent(ACTION_REFRESH_PAGE);
        intent.putExtra("position", position);
        context.sendBroadcast(intent);
        if (context instanceof WebActivity) {
            ((WebActivity) context).finish();
        }
    }

    /**
     * 回到指定页面
     */
    @Override
    @JavascriptInterface
    public void backPage(int position) {
        Logger.e("backPage position = " + position);
        Intent intent = new Intent(ACTION_BACK_PAGE);
        intent.putExtra("position", position);
        context.sendBroadcast(intent);
        if (context instanceof WebActivity) {
            ((WebActivity) context).finish();
        }
    }

    /**
     * 分享
     */
    @Override
    @JavascriptInterface
    public void share(String data) {
        Logger.e("share data = "+data);
        if (TextUtils.isEmpty(data)){
            Toast.makeText(context, "参数不能为空", Toast.LENGTH_SHORT).show();
        }else {
            // The raw string is forwarded untouched as the data extra; this method does not parse
            // it.
            Intent intent= new Intent(context, ShareActivity.class);
            intent.putExtra("data",data);
            context.startActivity(intent);
        }
    }

    /**
     * 拍品订单下单
     */
    @Override
    @JavascriptInterface
    public void writeOrder(String data) {
        Logger.e("writeOrder data = "+data);
        if (TextUtils.isEmpty(data)){
            Toast.makeText(context, "参数不能为空", Toast.LENGTH_SHORT).show();
        }else {
            Intent intent= new Intent(context, WriteOrderActivity.class);
            intent.putExtra("data",data);
            context.startActivity(intent);
        }
    }

    /**
     * 跳转到浏览器
     */
    @Override
    @JavascriptInterface
    public void turnBrowser(String url) {
        Logger.e("turnBrowser url = "+url);
        if (TextUtils.isEmpty(url)){
            Toast.makeText(context, "参数不能为空", Toast.LENGTH_SHORT).show();
        }else {
            // Hands the URI to whatever app handles ACTION_VIEW; if none can, startActivity throws
            // ActivityNotFoundException, which is not caught here.
            Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * 发送关闭弹窗广播
     */
    @JavascriptInterface
    @Override
    public void dimissDialog(String data) {
        Logger.e("dimissDialog data = "+data);
        if (TextUtils.isEmpty(data)){
            Toast.makeText(context, "参数不能为空", Toast.LENGTH_SHORT).show();
        }else {
            try {
                Intent intent= new Intent(ACTION_DIMISS_DIALOG);
                JSONObject object= new JSONObject(data);
                // type is required: a missing key throws, the exception is caught, and no
                // broadcast is sent. Type 1 adds url, type 2 adds position, and any other type
                // sends only type; e.g. {"type":2,"position":3} broadcasts type 2 with position 3.
                int type= object.getInt("type");
                if (type==1){
                    intent.putExtra("url",object.getString("url"));
                }else if (type==2){
                    intent.putExtra("position",object.getInt("position"));
                }
                intent.putExtra("type",type);
                context.sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    @Override
    public void dimissDot() {
        Logger.e("dimissDot");
        Intent intent= new Intent(ACTION_DIMISS_DOT);
        context.sendBroadcast(intent);
    }

    /**
     * 调用JS回调函数
     */
    public void callJsCallback(int ret, String msg) {
        // Reset first so the login state is idle whatever the result.
        loginType = -1;
        // msg 作为转义后的 JS 字符串字面量传入
        String methodName = String.format(JS_PREFIX + callbackName + "(%d,%s)", ret, JSONObject.quote(String.valueOf(msg)));
        Logger.e("methodName = " + methodName);
        if (webView != null) {
            // This loadUrl is not posted, so the caller must already be on the WebView's thread.
            webView.loadUrl(methodName);
        }
        dismissLoading();
    }

    /**
     * 隐藏加载框
     */
    public void dismissLoading() {
        // The field is nulled only after a dismiss, so repeated calls do nothing, and a dialog
        // that never showed stays referenced until the next login replaces it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
