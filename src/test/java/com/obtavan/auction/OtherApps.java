/*
 * Test helpers for WeChat, QQ and Weibo. install makes their packages appear installed to the
 * package manager. weChatAnswers delivers a WeChat reply to WXEntryActivity in the form WeChat's
 * own intent would carry it.
 */
package com.obtavan.auction;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.obtavan.xyjp.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The apps the app hands over to: WeChat, QQ and Weibo. */
public final class OtherApps {
    private OtherApps() {
    }

    /** Installs each package, signed as the WeChat SDK expects of WeChat (the others check none). */
    public static void install(String... packages) throws Exception {
        // The expected signature is a private constant of the WeChat SDK, read by reflection so
        // the fake package carries exactly that value.
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        for (String app : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.signatures = new Signature[]{new Signature((String) f.get(null))};
            // Robolectric's package manager then reports the package as installed, which is what
            // the app's install checks look at.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** WeChat's answer, as WeChat sends it to the app's WXEntryActivity. */
    public static void weChatAnswers(BaseResp resp) throws Exception {
        Bundle bundle = new Bundle();
        // toBundle writes the reply fields under the SDK's own keys, so handleIntent can rebuild
        // the same reply object.
        resp.toBundle(bundle);
        // The SDK's checksum function is found by reflection and called with the same content and
        // package that go into the intent. This gives the checksum that handleIntent compares
        // against.
        Method sum = Class.forName("com.tencent.mm.opensdk.channel.a.a").getMethod("a", String.class, int.class, String.class);
        Intent intent = new Intent().putExtras(bundle).putExtra("_mmessage_content", "c")
                .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("_mmessage_checksum", (byte[]) sum.invoke(null, "c", 0, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", resp.getType()).putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // create runs onCreate, which passes this intent to the WeChat API. That sends out the
        // matching broadcast before the activity finishes.
        Robolectric.buildActivity(WXEntryActivity.class, intent).create();
    }
}
