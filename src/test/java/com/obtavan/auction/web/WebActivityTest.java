/*
 * Robolectric tests of the JavaScript bridge that WebActivity registers as "android" on its
 * WebView. setUp opens the activity on a loopback URL and takes the bridge from the WebView's
 * shadow. Each test calls bridge methods directly, as the page's script would, and checks the
 * effect: the next started activity, the latest toast, the latest application broadcast, AppConfig
 * and SpUtils values, or whether the activity is finishing. finishOnLogin is static and one test
 * sets it, so setUp clears it first.
 */
package com.obtavan.auction.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obtavan.auction.R;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.login.WebJsBridge;
import com.obtavan.auction.util.SpUtils;
import com.obtavan.auction.widget.dialog.LoginDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private WebActivity activity;
    private WebView web;
    private WebJsBridge bridge;

    @Before
    public void setUp() {
        WebActivity.finishOnLogin = false;
        // Robolectric's WebView only records the URL it is given, so nothing needs to listen on
        // this address.
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1/page");
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.auction_web_view);
        bridge = (WebJsBridge) shadowOf(web).getJavascriptInterface("android");
    }

    /**
     * Takes the next started intent off the queue; null when none is left.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A null value also passes when the extra is absent, which about relies on. The intent is
     * returned for checks on other extras.
     */
    private Intent assertOpens(Class<?> cls, String key, String value) {
        Intent intent = next();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(key));
        return intent;
    }

    /**
     * Expects the refusal toast and no started activity, so any earlier start must already be
     * consumed, as each caller does with its valid call first.
     */
    private void assertEmptyRefused(Runnable call) {
        call.run();
        assertEquals("参数不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    /**
     * Runs queued main-looper work first, so broadcasts posted there have been sent, then checks
     * the newest one; with no broadcast at all, get(-1) throws.
     */
    private Intent lastBroadcast(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(action, last.getAction());
        return last;
    }

    @Test
    public void showsPageWithScriptLogsAndToasts() {
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("http://127.0.0.1/page", shadowOf(web).getLastLoadedUrl());
        bridge.log("hello");
        // The message must reach android.util.Log with the "log msg = " prefix, where ShadowLog
        // captures it.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("log msg = hello")));
        bridge.toast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void about() {
        bridge.about();
        assertOpens(com.obtavan.auction.activity.AboutActivity.class, "data", null);
    }

    @Test
    public void valuesOfTheStart() {
        assertEquals(AppConfig.appId, bridge.getAppId());
        assertEquals(AppConfig.channelId, bridge.getChannelId());
        assertEquals(AppConfig.deviceId, bridge.getDeviceId());
        assertEquals(1, bridge.getVersionCode());
        assertEquals("1.0.0", bridge.getVersionName());
        assertEquals("com.obtavan.xyjp", bridge.getPackageName());
        String uuid = bridge.getUUID();
        assertFalse(uuid.isEmpty());
        // getUUID must give the same non-empty value on each call.
        assertEquals(uuid, bridge.getUUID());
    }

    @Test
    public void updateAsksTheServer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // One canned empty JSON answer; AppConfig.baseUrl is repointed so that update reaches
            // this server.
            server.enqueue(new MockResponse().setBody("{}"));
            AppConfig.baseUrl = server.url("/").toString();
            bridge.update();
            // takeRequest blocks until the call arrives, and its query must begin with appKey.
            assertTrue(server.takeRequest().getPath().startsWith("/update?appKey="));
            String want = activity.getString(R.string.auction_self_update_new);
            // The reply is handled off the main thread, so this polls up to 300 times, 10 ms
            // apart, running the looper each time, until the toast from
            // R.string.auction_self_update_new appears.
            for (int i = 0; i < 300 && !want.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(want, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void openUrl() {
        bridge.openUrl("http://127.0.0.1/next");
        // The new page also carries from=4; the default 0 makes a missing extra fail.
        assertEquals(4, assertOpens(WebActivity.class, "url", "http://127.0.0.1/next").getIntExtra("from", 0));
        assertEmptyRefused(() -> bridge.openUrl(""));
    }

    @Test
    public void back() {
        bridge.back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turnBrowser() {
        bridge.turnBrowser("http://127.0.0.1/b");
        Intent intent = next();
        // turnBrowser puts the URL into an ACTION_VIEW intent as its data instead of opening
        // WebActivity.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/b", intent.getDataString());
        assertEmptyRefused(() -> bridge.turnBrowser(""));
    }

    @Test
    public void share() {
        bridge.share("{\"title\":\"t\"}");
        // The JSON string is passed on unchanged as the data extra.
        assertOpens(com.obtavan.auction.activity.ShareActivity.class, "data", "{\"title\":\"t\"}");
        assertEmptyRefused(() -> bridge.share(""));
    }

    @Test
    public void writeOrder() {
        bridge.writeOrder("{\"id\":1}");
        assertOpens(com.obtavan.auction.activity.WriteOrderActivity.class, "data", "{\"id\":1}");
        // null is refused just like the empty string.
        assertEmptyRefused(() -> bridge.writeOrder(null));
    }

    @Test
    public void loginSuccessSavesAndClosesOnlyALoginPage() {
        bridge.loginSuccess("o1", "u1", 1);
        // Login stores openId in the userInfo prefs, sets AppConfig.userId and isFirst, and
        // broadcasts ACTION_REFRESH_DATA. It leaves the page open while finishOnLogin is false.
        lastBroadcast(WebJsBridge.ACTION_REFRESH_DATA);
        assertEquals("o1", SpUtils.getString("userInfo", "openId"));
        assertEquals("u1", AppConfig.userId);
        assertEquals(1, AppConfig.isFirst);
        assertFalse(activity.isFinishing());
        WebActivity.finishOnLogin = true;
        // With finishOnLogin set, the page closes, and empty ids do not overwrite the stored
        // userId, which stays u1.
        bridge.loginSuccess("", "", 0);
        assertEquals("u1", SpUtils.getString("userInfo", "userId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logout() {
        AppConfig.userId = "u1";
        bridge.logout(2);
        // The position reaches the broadcast, and both the in-memory userId and the stored openId
        // become empty strings.
        assertEquals(2, lastBroadcast(WebJsBridge.ACTION_REFRESH_DATA).getIntExtra("position", -1));
        assertEquals("", AppConfig.userId);
        assertEquals("", SpUtils.getString("userInfo", "openId"));
    }

    @Test
    public void refreshPageAndBackPageCloseThePage() {
        bridge.refreshPage(1);
        // refreshPage sends its position and closes the page; backPage still broadcasts after
        // that, carrying 3.
        assertEquals(1, lastBroadcast(WebJsBridge.ACTION_REFRESH_PAGE).getIntExtra("position", -1));
        assertTrue(activity.isFinishing());
        bridge.backPage(3);
        assertEquals(3, lastBroadcast(WebJsBridge.ACTION_BACK_PAGE).getIntExtra("position", -1));
    }

    @Test
    public void dimissDialogAndDot() {
        bridge.dimissDialog("{\"type\":1,\"url\":\"http://127.0.0.1/x\"}");
        // Type 1 forwards its url and type 2 its position under the same action; an empty argument
        // is refused.
        assertEquals("http://127.0.0.1/x", lastBroadcast(WebJsBridge.ACTION_DIMISS_DIALOG).getStringExtra("url"));
        bridge.dimissDialog("{\"type\":2,\"position\":3}");
        assertEquals(3, lastBroadcast(WebJsBridge.ACTION_DIMISS_DIALOG).getIntExtra("position", -1));
        assertEmptyRefused(() -> bridge.dimissDialog(""));
        bridge.dimissDot();
        lastBroadcast(WebJsBridge.ACTION_DIMISS_DOT);
    }

    @Test
    public void loginDialogOpensLoginPage() {
        AppConfig.loginUrl = "http://127.0.0.1/login";
        bridge.loginDialog();
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pressing the login button opens AppConfig.loginUrl in a new WebActivity and sets
        // finishOnLogin so that page closes after loginSuccess. It also dismisses the dialog.
        dialog.findViewById(R.id.auction_login_button).performClick();
        assertOpens(WebActivity.class, "url", "http://127.0.0.1/login");
        assertTrue(WebActivity.finishOnLogin);
        assertFalse(dialog.isShowing());
    }
}
