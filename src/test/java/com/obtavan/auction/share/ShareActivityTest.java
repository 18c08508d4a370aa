/*
 * Tests ShareActivity opened with a JSON data extra. OtherApps installs the chosen target packages
 * and delivers WeChat replies. Grid positions are fixed: 0 WeChat friend, 1 WeChat Moments, 2 QQ
 * friend, 3 Qzone, 4 Weibo. tap() clicks a position and waits for the sheet to start the other
 * app. The test then answers as that app: through OtherApps for WeChat, an activity result for QQ,
 * or a new intent for Weibo. assertEnded checks the toast and that the sheet finishes.
 */
package com.obtavan.auction.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtavan.auction.OtherApps;
import com.obtavan.auction.R;
import com.obtavan.auction.activity.ShareActivity;
import com.obtavan.auction.web.WebActivity;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The share sheet as WebJsBridge.share starts it; the test plays WeChat, QQ and Weibo. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private ActivityController<ShareActivity> controller;
    private ShareActivity sheet;

    private void open(String data, String... apps) throws Exception {
        // The packages named here are installed before the sheet starts, which decides each
        // target's icon and whether tapping it starts that app.
        OtherApps.install(apps);
        Intent intent = new Intent().putExtra("data", data);
        controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        sheet = controller.get();
    }

    /** Taps a target and waits until the app under test starts the other app. */
    private Intent tap(int position) throws Exception {
        click(position);
        // Polls up to 200 times, sleeping 20 ms and advancing the main looper clock 20 ms each
        // round, because a target may first download the image.
        for (int i = 0; i < 200 && shadowOf(sheet).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Takes the intent off the queue, so later checks see only newer starts.
        return shadowOf(sheet).getNextStartedActivity();
    }

    private void click(int position) {
        ((GridView) sheet.findViewById(R.id.auction_share_grid)).performItemClick(null, position, position);
    }

    /**
     * Runs pending main-looper work first, so the result handling's toast and finish have already
     * happened.
     */
    private void assertEnded(int toast) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sheet.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isFinishing());
    }

    private int icon(int position) {
        GridView grid = sheet.findViewById(R.id.auction_share_grid);
        // Builds a fresh item view from the adapter rather than reading the laid-out grid, then
        // reads which resource its icon drawable came from.
        View item = grid.getAdapter().getView(position, null, grid);
        return shadowOf(((ImageView) item.findViewById(R.id.auction_share_app_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sheetShowsDefaultsGrayIconsAndRuleLink() throws Exception {
        // Empty title and content fall back to app defaults. With only QQ installed, the QQ icons
        // are light and the WeChat and Weibo ones gray.
        open("{\"title\":\"\",\"content\":\"\",\"ruleUrl\":\"http://127.0.0.1/rule\"}", "com.tencent.mobileqq");
        assertEquals(sheet.getString(R.string.app_name), ((TextView) sheet.findViewById(R.id.auction_share_title)).getText().toString());
        assertEquals(sheet.getString(R.string.auction_share_content), ((TextView) sheet.findViewById(R.id.auction_share_content)).getText().toString());
        assertEquals(R.mipmap.auction_qq_friend_light, icon(2));
        assertEquals(R.mipmap.auction_wx_friend_gray, icon(0));
        assertEquals(R.mipmap.auction_wb_gray, icon(4));

        // Tapping a target that is not installed only toasts; the sheet stays open.
        click(4);
        assertEquals("请先安装微博", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isFinishing());

        sheet.findViewById(R.id.auction_share_rule).performClick();
        Intent web = shadowOf(sheet).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/rule", web.getStringExtra("url"));
    }

    @Test
    public void tapOutsideAndBackClose() throws Exception {
        open("{\"title\":\"t\"}");
        View layout = sheet.findViewById(R.id.auction_share_layout);
        // An ACTION_UP at (1, 1) on the outer layout closes the sheet; the clock then moves 1 s so
        // the delayed finish runs.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(sheet.isFinishing());

        // Opens a second sheet, replacing controller and sheet, so back is checked on its own.
        open("{\"title\":\"t\"}");
        sheet.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(sheet.isFinishing());
    }

    private static void weChatAnswers(int errCode) throws Exception {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // The assertions below read errCode 0 as success and -2 as cancel.
        resp.errCode = errCode;
        OtherApps.weChatAnswers(resp);
    }

    @Test
    public void weChatFriendSuccess() throws Exception {
        open("{\"title\":\"t\",\"content\":\"c\"}", "com.tencent.mm");
        assertEquals("com.tencent.mm", tap(0).getComponent().getPackageName());
        weChatAnswers(0);
        assertEnded(R.string.auction_share_success);
    }

    @Test
    public void weChatMomentsWithPhotoCancelled() throws Exception {
        Buffer png = new Buffer();
        // a tall photo: its 100 px wide JPEG thumbnail is 78 KB at full quality, over WeChat's 64 KB
        Bitmap.createBitmap(new Random(1).ints(300 * 1200).toArray(), 300, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        // The server has a single response queued: the photo.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(png));
        open("{\"imgUrl\":\"" + server.url("/i.png") + "\"}", "com.tencent.mm");
        Intent weChat = tap(1);
        assertEquals("com.tencent.mm", weChat.getComponent().getPackageName());
        // The thumbnail sent must shrink to at most 32 KB, well under the 78 KB a full-quality
        // thumbnail of this photo takes.
        assertTrue(weChat.getByteArrayExtra("_wxobject_thumbdata").length <= 32 * 1024);
        // The photo is downloaded exactly once.
        assertEquals(1, server.getRequestCount());
        weChatAnswers(-2);
        assertEnded(R.string.auction_share_cancel);
        server.shutdown();
    }

    @Test
    public void qqFriendWithoutImageSharesAppIcon() throws Exception {
        open("{\"title\":\"t\"}", "com.tencent.mobileqq");
        Intent qq = tap(2);
        // With no imgUrl, the QQ intent points at a local image file.
        assertTrue(new File(qq.getStringExtra(QQShare.SHARE_TO_QQ_IMAGE_URL)).isFile());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second, the panel is GONE.
        assertEquals(View.GONE, sheet.findViewById(R.id.auction_share_layout).getVisibility());
        assertFalse(sheet.isFinishing()); // the sheet hides and waits for QQ's answer
        // QQ replies through the activity result; ret 0 in key_response counts as success.
        shadowOf(sheet).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));
        assertEnded(R.string.auction_share_success);
    }

    @Test
    public void qzoneError() throws Exception {
        open("{\"title\":\"t\"}", "com.tencent.mobileqq");
        Intent qq = tap(3);
        // key_error_code -6 ends the share as failed.
        shadowOf(sheet).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra("key_error_code", -6));
        assertEnded(R.string.auction_share_fail);
    }

    @Test
    public void weiboCancelledComesBackAsNewIntent() throws Exception {
        open("{\"title\":\"t\"}", "com.sina.weibo");
        // Weibo is started by package rather than by component, so getPackage is what is checked.
        assertEquals("com.sina.weibo", tap(4).getPackage());
        // Weibo's reply arrives as a new intent, and errcode 1 counts as cancel.
        controller.newIntent(new Intent().putExtra("_weibo_resp_errcode", 1));
        assertEnded(R.string.auction_share_cancel);
    }
}
