/*
 * Tests StatisticsService uploads and the helpers it relies on, against a MockWebServer on
 * 127.0.0.1. Each intent names a log type under type_key. The service posts JSON whose content
 * field is Base64 of the log JSON to AppConfig.logUrl, and the dispatcher decodes it into logs. A
 * failed log is kept in the save_log_sp preferences and replayed after later successful uploads.
 * The last tests cover device info, AES with Base64, and gzip.
 */
package com.obtavan.auction.statistics;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.obtavan.auction.R;
import com.obtavan.auction.activity.AboutActivity;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.statistics.model.DeviceLog;
import com.obtavan.auction.util.AppUtils;
import com.obtavan.auction.util.ChannelUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final MockWebServer server = new MockWebServer();
    /** Decoded content of each post to /log; a log tagged "fail" is answered 500. */
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Anything but /log gets an empty JSON answer.
                if (!request.getPath().startsWith("/log")) {
                    return new MockResponse().setBody("{}");
                }
                try {
                    String content = new JSONObject(request.getBody().readUtf8()).getString("content");
                    JSONObject log = new JSONObject(new String(Base64.getDecoder().decode(content), UTF_8));
                    logs.add(log);
                    // Answering 500 for tag fail makes the service treat that upload as failed.
                    return new MockResponse().setResponseCode("fail".equals(log.optString("tag")) ? 500 : 200);
                } catch (Exception e) {
                    // A body that is not the expected JSON, or whose content is not Base64 JSON,
                    // gets 400 and is not recorded.
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        AppConfig.baseUrl = server.url("/").toString();
        // Logs go to baseUrl plus log, the path the dispatcher decodes.
        AppConfig.logUrl = AppConfig.baseUrl + "log";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Hands the intent to the service and waits until the upload thread has stopped it. */
    private void run(Intent intent) throws InterruptedException {
        StatisticsService service = Robolectric.buildService(StatisticsService.class, intent)
                .create().startCommand(0, 1).get();
        // Up to 1000 rounds 5 ms apart, about 5 s, idling the main looper each round.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static Intent event(String tag) {
        // type_key 5 with a tag, the same shape as the About screen's click in the first test.
        return new Intent().putExtra("type_key", 5).putExtra("tag_key", tag);
    }

    @Test
    public void eventFromScreenReachesLogEndpoint() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The update button's click starts StatisticsService with an intent, which the test then
        // runs by hand.
        activity.findViewById(R.id.about_update).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StatisticsService.class.getName(), intent.getComponent().getClassName());
        run(intent);
        JSONObject log = logs.get(0);
        assertEquals("5", log.getString("logType"));
        // The click is logged under tag 100022 with its display name.
        assertEquals("100022", log.getString("tag"));
        assertEquals("检查更新", log.getString("name"));
    }

    @Test
    public void eachKnownLogTypeIsSent() throws Exception {
        int[] types = {1, 2, 3, 4, 5, 11};
        for (int type : types) {
            // Each type gets its own time value, so each log can be matched to its intent.
            run(new Intent().putExtra("type_key", type).putExtra("time_key", "t" + type)
                    .putExtra("messageId", "m1").putExtra("extra_key", "{\"k\":\"v\"}"));
        }
        assertEquals(types.length, logs.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals(String.valueOf(types[i]), logs.get(i).getString("logType"));
            assertEquals("t" + types[i], logs.get(i).getString("time"));
        }
        // Index 0 is type 1, index 4 is type 5 with its extra parsed into an object, and index 5
        // is type 11 carrying messageId.
        assertEquals(AppUtils.getPackageName(), logs.get(0).getString("packageName"));
        assertEquals("v", logs.get(4).getJSONObject("extra").getString("k"));
        assertEquals("m1", logs.get(5).getString("messageId"));
    }

    @Test
    public void unknownTypeSendsNothing() throws Exception {
        // Type 7 is not handled: the service stops without making any request.
        run(new Intent().putExtra("type_key", 7));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failedLogIsReplayedAfterSuccessAtMostThreeTimes() throws Exception {
        run(event("fail"));
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("save_log_sp", 0);
        assertTrue(sp.getAll().values().iterator().next().toString().startsWith("1-----0-----"));
        for (int i = 1; i <= 4; i++) {
            run(event("ok"));
            int fails = 0;
            for (JSONObject log : logs) {
                fails += "fail".equals(log.getString("tag")) ? 1 : 0;
            }
            // three attempts live, then three attempts on each of three replays
            assertEquals(Math.min(3 + 3 * i, 12), fails);
        }
        // Once dropped, nothing is left in save_log_sp.
        assertTrue(sp.getAll().isEmpty());
    }

    @Test
    public void deviceInfoSplitsOperatorIntoCellInfo() {
        Application app = RuntimeEnvironment.getApplication();
        // The cell info is built from coarse location access and a SIM operator of 46001.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("46001");
        DeviceInfoProvider provider = DeviceInfoProvider.getInstance();
        // DeviceInfoProvider is a shared singleton, so its infoCollected flag is reset before
        // collectInfo is called.
        provider.infoCollected = false;
        DeviceLog log = provider.collectInfo(app);
        // 46001 splits into its first three digits and its last two, followed by 0:0.
        assertEquals("460:01:0:0", log.getCellInfo());
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels + "x" + dm.heightPixels, log.getResolution());
        assertEquals(Build.MANUFACTURER, log.getManufacturer());
        assertEquals(ChannelUtils.getChannel(app), log.getChannel());
    }

    @Test
    public void aesRoundTripAndBase64() {
        String text = "{\"tag\":\"100022\"}";
        String encrypted = AesCryptoUtils.encryptToBase64(text);
        // Encryption must change the text, so its output differs from plain Base64 of the same
        // text.
        assertNotEquals(AesCryptoUtils.encodeBase64(text), encrypted);
        assertEquals(text, AesCryptoUtils.decryptFromBase64(encrypted));
        // encodeBase64 works on the UTF-8 bytes, so Chinese text decodes back unchanged.
        assertEquals("中文", new String(Base64.getDecoder().decode(AesCryptoUtils.encodeBase64("中文")), UTF_8));
        // Empty input gives null rather than an encrypted empty string.
        assertNull(AesCryptoUtils.encryptToBase64(""));
    }

    @Test
    public void gzipCompresses() throws Exception {
        byte[] raw = "log,log,log,log,log,log,log,log,log,log,log,log,log,log,log,log".getBytes(UTF_8);
        byte[] compressed = GzipUtils.gzipCompress(raw);
        // The text repeats enough that gzip's header overhead is outweighed and the output is
        // shorter.
        assertTrue(compressed.length < raw.length);
        assertArrayEquals(raw, new GZIPInputStream(new ByteArrayInputStream(compressed)).readAllBytes());
        // compressToString maps each gzip byte to one char, so ISO-8859-1 recovers the exact
        // bytes.
        byte[] fromString = GzipUtils.compressToString(new String(raw, UTF_8)).getBytes(ISO_8859_1);
        assertArrayEquals(raw, new GZIPInputStream(new ByteArrayInputStream(fromString)).readAllBytes());
        // Empty text gives null.
        assertNull(GzipUtils.compressToString(""));
    }
}
