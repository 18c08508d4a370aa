/*
 * Drives WebActivity's bridge through WeChat, QQ and Weibo logins and through both payment paths,
 * checking the JavaScript callback the page receives. A MockWebServer answers the third parties'
 * token and user-info calls by path. An interceptor sends every request from the app's HTTP client
 * to that server, whatever host it named. Each login first shows the loading dialog; the other
 * app's answer is then fed back, and the test waits for the callback URL.
 */
package com.obtavan.auction.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obtavan.auction.OtherApps;
import com.obtavan.auction.R;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.net.ApiClient;
import com.obtavan.auction.net.RetrofitClient;
import com.obtavan.auction.web.WebActivity;
import com.obtavan.auction.widget.dialog.LoadingDialog;
import com.pingplusplus.android.PaymentActivity;
import com.pingplusplus.android.Pingpp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LoginPayTest {
    private final MockWebServer server = new MockWebServer();
    private WebActivity activity;
    private WebView web;
    private WebJsBridge bridge;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Matching uses only the path and query, because the interceptor has already moved
                // the host to this server.
                String p = r.getPath();
                // The replies chain together. WeChat code c1 gives openid wo and token wt, which
                // the user-info call must then present. Weibo needs token bt and uid b1, and QQ
                // needs token qt and openid qo. Any other request gets a 404.
                String body = p.contains("code=c1") ? "{'openid':'wo','access_token':'wt'}"
                        : p.contains("userinfo?access_token=wt&openid=wo") ? "{'openid':'wo','unionid':'wu','sex':1,'headimgurl':'h','nickname':'N'}"
                        : p.contains("show.json?access_token=bt&uid=b1") ? "{'idstr':'b1','gender':'f ','profile_image_url':'p','name':'W'}"
                        : p.contains("get_user_info?access_token=qt") && p.contains("openid=qo") ? "{'ret':0,'gender':'男','figureurl_qq_2':'f','nickname':'Q'}"
                        : null;
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        AppConfig.baseUrl = server.url("/").toString();
        System.setProperty("qq.graph.url", AppConfig.baseUrl);
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Resetting the singleton makes getInstance build a new client, whose httpClient field is
        // then replaced.
        instance.set(null, null);
        Field client = RetrofitClient.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        client.set(ApiClient.getInstance(), new OkHttpClient.Builder().addInterceptor(chain -> {
            // Rewrites the scheme, host and port but keeps the path and query, so calls meant for
            // other hosts reach the dispatcher above.
            HttpUrl url = chain.request().url().newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build());
        activity = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "http://127.0.0.1/p")).setup().get();
        web = activity.findViewById(R.id.auction_web_view);
        // Takes the bridge that onCreate registered under "android" from the shadow WebView.
        bridge = (WebJsBridge) shadowOf(web).getJavascriptInterface("android");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Clears the paid state so the next test starts with payments unpaid.
        Pingpp.setPaidForTest(false);
    }

    private IntentForResult login(String from) {
        bridge.login("{'from':'" + from + "','callback':'cb'}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        // Returns the sign-in activity the bridge started for a result, so the test can answer it.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void assertPageGets(String call) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, because the reply reaches the page
        // only after the network calls and the main-looper tasks have run.
        for (int i = 0; i < 300 && !("javascript:cb" + call).equals(shadowOf(web).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("javascript:cb" + call, shadowOf(web).getLastLoadedUrl());
        // Whatever the outcome, the loading dialog must be closed by the time the page is called.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void wxAnswers(int errCode, String code) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        OtherApps.weChatAnswers(resp);
    }

    @Test
    public void weChatLoginCancelledThenDone() throws Exception {
        OtherApps.install("com.tencent.mm");
        login("WX");
        // errCode -2 is WeChat's user-cancel code, which WXEntryActivity passes on as "cancel", so
        // the page gets -2.
        wxAnswers(-2, null);
        assertPageGets("(-2,\"微信登录取消\")");
        login("WX");
        wxAnswers(0, "c1");
        // Code c1 leads through both WeChat calls. The page gets 1 and the user info wrapped in
        // thirddata, with oauth_from set to WX.
        assertPageGets("(1,\"{'thirddata':{'openid':'wo','unionid':'wu','sex':1,'headimgurl':'h','nickname':'N'},'oauth_from':'WX'}\")");
    }

    @Test
    public void qqLoginCancelledThenDone() throws Exception {
        bridge.login("{'from':'QQ','callback':'cb'}");
        // Without QQ installed, the bridge only shows a toast and starts nothing.
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
        OtherApps.install("com.tencent.mobileqq");
        shadowOf(activity).receiveResult(login("QQ").intent, Activity.RESULT_CANCELED, null);
        assertPageGets("(-2,\"QQ登录取消\")");
        IntentForResult qq = login("QQ");
        // WebActivity does not check this request code itself; it routes the answer by
        // WebJsBridge.loginType.
        assertEquals(11101, qq.requestCode);
        shadowOf(activity).receiveResult(qq.intent, Activity.RESULT_OK,
                new Intent().putExtra("key_response", "{'openid':'qo','access_token':'qt','expires_in':'9'}"));
        // QQ's reply has no unionid, so openid qo fills both fields. figureurl_qq_2 becomes
        // headimgurl, and the gender value maps to sex 1.
        assertPageGets("(1,\"{'thirddata':{'openid':'qo','unionid':'qo','sex':1,'headimgurl':'f','nickname':'Q'},'oauth_from':'QQ'}\")");
    }

    @Test
    public void weiboLoginFailsThenDone() throws Exception {
        OtherApps.install("com.sina.weibo");
        // An error extra inside an OK result is treated as a Weibo failure and reported to the
        // page as -1.
        shadowOf(activity).receiveResult(login("WB").intent, Activity.RESULT_OK, new Intent().putExtra("error", "e"));
        assertPageGets("(-1,\"微博登录失败\")");
        shadowOf(activity).receiveResult(login("WB").intent, Activity.RESULT_OK,
                new Intent().putExtra("uid", "b1").putExtra("access_token", "bt").putExtra("expires_in", "9"));
        // idstr b1 becomes both openid and unionid, and gender 'f ', trailing space included,
        // gives sex 2.
        assertPageGets("(1,\"{'thirddata':{'openid':'b1','unionid':'b1','sex':2,'headimgurl':'p','nickname':'W'},'oauth_from':'WB'}\")");
    }

    private String pay() {
        bridge.pingPay("cb", "{'id':'ch_1'}");
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The payment activity is created from the exact intent the bridge started. Its result
        // code and intent go back to WebActivity as the payment screen would return them.
        PaymentActivity ping = Robolectric.buildActivity(PaymentActivity.class, request.intent).create().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(ping).getResultCode(), shadowOf(ping).getResultIntent());
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void paymentUnpaidThenPaid() {
        // While unpaid, pay_result is "fail", so WebActivity sends -1.
        assertEquals("javascript:cb(-1,\"fail\")", pay());
        Pingpp.setPaidForTest(true);
        // Once paid, pay_result is "success", which gives 1.
        assertEquals("javascript:cb(1,\"success\")", pay());
    }

    @Test
    public void thirdPayNeedsWeChat() throws Exception {
        bridge.thirdPay("http://127.0.0.1/pay");
        // thirdPay needs WeChat; without it, only a toast appears.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        OtherApps.install("com.tencent.mm");
        bridge.thirdPay("http://127.0.0.1/pay");
        // After the install, the URL is loaded on the main looper, so the looper must be idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1/pay", shadowOf(web).getLastLoadedUrl());
    }
}
