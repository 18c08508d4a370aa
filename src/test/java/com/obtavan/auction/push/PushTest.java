/*
 * Drives the app's push message handler with custom messages and checks what each type and login
 * state produces. push() nests a JSON string with type, title, content and the page URL inside
 * body.custom, hands it to the handler registered on PushAgent, then idles the main looper so
 * posted UI work runs. Types 0 and 1 become notification 100, whose tap leads to WebActivity. Type
 * 2 shows a WinDialog over the front activity when AppConfig.openId is set, and otherwise becomes
 * a notification carrying the type and the push JSON.
 */
package com.obtavan.auction.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.obtavan.auction.R;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.login.WebJsBridge;
import com.obtavan.auction.ui.view.MainActivity;
import com.obtavan.auction.web.WebActivity;
import com.obtavan.auction.widget.dialog.WinDialog;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String URL = "http://127.0.0.1:1/page";

    @Before
    public void setUp() {
        // Both fields are static, so they are reset here: each test starts logged out with no
        // dialog flagged, whatever ran before.
        AppConfig.openId = null;
        WinDialog.isShowing = false;
    }

    /** Plays the push service: hands a custom message to the handler the application registered. */
    private void push(int type, String title, String content) throws Exception {
        // The custom part is serialized into a string inside body, so the handler must parse JSON
        // twice to reach type and data.
        JSONObject custom = new JSONObject().put("type", type).put("if_show", true)
                .put("title", title).put("content", content).put("data", URL);
        JSONObject message = new JSONObject().put("display_type", "custom").put("msg_id", "m1")
                .put("body", new JSONObject().put("custom", custom.toString()));
        PushAgent.getInstance(RuntimeEnvironment.getApplication()).getMessageHandler()
                .handleMessage(RuntimeEnvironment.getApplication(), new UMessage(message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the notification posted under id 100; it is null when none was posted, which the
     * dialog tests rely on.
     */
    private static Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(100);
    }

    @Test
    public void urlPushShowsNotificationWhoseTapOpensUrl() throws Exception {
        push(1, "标题", "内容");
        Notification n = notification();
        assertEquals("标题", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("内容", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent opens MainActivity, and launching it with that intent must forward to
        // WebActivity with the URL.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(URL, web.getStringExtra("url"));
    }

    @Test
    public void emptyTitleAndContentTakeAppDefaults() throws Exception {
        // Empty strings, not missing keys, must still fall back to app_name and
        // auction_push_content.
        push(0, "", "");
        Notification n = notification();
        Activity a = Robolectric.buildActivity(Activity.class).get();
        assertEquals(a.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(a.getString(R.string.auction_push_content), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(URL, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void messageToLoggedInUserShowsDialogThatOpensData() throws Exception {
        AppConfig.openId = "o1";
        // This started activity is the screen in front: the dialog shows over it and its open
        // button starts WebActivity from it.
        Activity front = Robolectric.buildActivity(Activity.class).setup().get();
        push(2, "标题", "内容");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WinDialog && dialog.isShowing() && WinDialog.isShowing);
        assertNull(notification());
        dialog.findViewById(R.id.auction_win_open).performClick();
        Intent web = shadowOf(front).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(URL, web.getStringExtra("url"));
        // Opening the page dismisses the dialog and also clears the static isShowing flag.
        assertFalse(dialog.isShowing() || WinDialog.isShowing);
    }

    @Test
    public void dismissBroadcastClosesDialog() throws Exception {
        AppConfig.openId = "o1";
        Robolectric.buildActivity(Activity.class).setup();
        push(2, "标题", "内容");
        // The bridge's dismiss action, sent as an application broadcast, must close the dialog and
        // reset the static flag.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WebJsBridge.ACTION_DIMISS_DIALOG));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || WinDialog.isShowing);
    }

    @Test
    public void messageToLoggedOutUserBecomesNotification() throws Exception {
        // An activity is in front but openId is null, so no dialog appears and a notification is
        // posted instead.
        Robolectric.buildActivity(Activity.class).setup();
        push(2, "标题", "内容");
        assertNull(ShadowDialog.getLatestDialog());
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(2, tap.getIntExtra("type", -1));
        // The push extra is the message serialized by Gson; parsing it back as PushBean must give
        // the original data URL.
        assertEquals(URL, new Gson().fromJson(tap.getStringExtra("push"), PushBean.class).getData());
    }
}
