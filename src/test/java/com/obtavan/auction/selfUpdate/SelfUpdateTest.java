/*
 * Exercises the About screen and the self-update flow against a MockWebServer. The update check is
 * answered with the JSON in answer, and any /files/ path serves the 200000-byte apk. That apk
 * response can start at a Range offset, fail with fileCode, or come chunked without
 * Content-Length. waitFor plays the system by idling the main looper and running every
 * SelfUpdateService the app starts, so checks, downloads and installs proceed. info() builds the
 * update JSON, by default with the apk's real MD5. Tests then inspect toasts, dialogs, progress
 * broadcasts and the ACTION_VIEW installer intent.
 */
package com.obtavan.auction.selfUpdate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obtavan.auction.R;
import com.obtavan.auction.activity.AboutActivity;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.net.ApiClient;
import com.obtavan.auction.ui.view.MainActivity;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** About screen and self-update against a loopback server that answers the update check and serves the apk. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    private final MockWebServer server = new MockWebServer();
    private final byte[] apk = new byte[200000];
    /**
     * Body for every request outside /files/. "{}" makes the check end with the
     * auction_self_update_new toast; info() offers version 2.
     */
    private String answer = "{}";
    /**
     * Status for /files/ requests; any value but 200 is answered with that code and a short text
     * body.
     */
    private int fileCode = 200;
    /**
     * When true, the apk is sent in 4096-byte chunks, so the response has no Content-Length.
     */
    private boolean chunked;
    private Application app;
    private AboutActivity about;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only paths under /files/ are the apk; the update check and everything else get
                // the answer JSON.
                if (!request.getPath().startsWith("/files/")) return new MockResponse().setBody(answer);
                String range = request.getHeader("Range"); // bytes=N-
                // Strips every non-digit, so "bytes=1000-" gives 1000. The body then starts there,
                // 199000 bytes with status 206; no header means the whole 200000 bytes with 200.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                Buffer body = new Buffer().write(apk, from, apk.length - from);
                return fileCode != 200 ? new MockResponse().setResponseCode(fileCode).setBody("not found")
                        : chunked ? new MockResponse().setChunkedBody(body, 4096)
                        : new MockResponse().setResponseCode(range == null ? 200 : 206).setBody(body);
            }
        });
        server.start();
        AppConfig.baseUrl = server.url("/").toString();
        app = RuntimeEnvironment.getApplication();
        Field cache = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's storage
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        about = Robolectric.setupActivity(AboutActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String info(int policy, String md5) throws Exception {
        // With no MD5 given, computes the apk's own: the digest as an unsigned BigInteger, printed
        // as 32 lowercase hex digits, zero-padded on the left.
        if (md5 == null) md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // ver 2 is above the versionCode 1 that the check sends, so this answer offers an update.
        return "{\"content\":\"新版本\",\"policy\":" + policy + ",\"ver\":2,\"md5\":\"" + md5
                + "\",\"fileUrl\":\"" + server.url("/files/a.apk") + "\"}";
    }

    /** Idles the main looper and plays the system by running each service the app starts, until done. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // Up to 250 rounds about 20 ms apart, roughly 5 s. Robolectric only records started
        // services, so each one is built and sent its start command here, in order.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(SelfUpdateService.class, service).create().startCommand(0, 1);
            }
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void wifi(boolean on) {
        // Off means no active network at all, not a disconnected one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private boolean installerStarted() {
        // peek leaves the intent queued, so a test can still take it with getNextStartedActivity
        // afterwards.
        Intent i = shadowOf(app).peekNextStartedActivity();
        return i != null && Intent.ACTION_VIEW.equals(i.getAction());
    }

    @Test
    public void aboutShowsVersionSixteenTapsAndBack() {
        TextView version = about.findViewById(R.id.about_version);
        String text = about.getString(R.string.app_name) + "  V1.0.0_1";
        assertEquals(text, version.getText().toString());
        // Fifteen taps on the image leave the version line alone; the sixteenth appends channel
        // and build type.
        for (int i = 0; i < 15; i++) about.findViewById(R.id.about_image).performClick();
        assertEquals(text, version.getText().toString());
        about.findViewById(R.id.about_image).performClick();
        assertEquals(text + "_" + AppConfig.channel + "_" + AppConfig.buildType, version.getText().toString());
        about.findViewById(R.id.about_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void checkWithoutNetworkOrNewerVersionToasts() throws Exception {
        wifi(false);
        about.findViewById(R.id.about_update).performClick();
        // Without an active network, the click ends with the auction_self_update_net toast.
        assertEquals(about.getString(R.string.auction_self_update_net), ShadowToast.getTextOfLatestToast());
        wifi(true);
        about.findViewById(R.id.about_update).performClick();
        waitFor(() -> about.getString(R.string.auction_self_update_new).equals(ShadowToast.getTextOfLatestToast()));
        // The check request carries the app's versionCode, here 1, as a query parameter.
        assertEquals("1", server.takeRequest().getRequestUrl().queryParameter("versionCode"));
    }

    @Test
    public void newerVersionDownloadsWithProgressThenInstallsThroughFileProvider() throws Exception {
        answer = info(SelfUpdateUtils.POLICY_PROMPT, null);
        SelfUpdateUtils.startCheckService(); // the check at launch runs and ends first
        about.findViewById(R.id.about_update).performClick();
        // Waits until the manual check shows the update dialog with the answer's content.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SelfUpdateDialog);
        SelfUpdateDialog dialog = (SelfUpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals("新版本", ((TextView) dialog.findViewById(R.id.auction_self_update_content)).getText().toString());
        dialog.findViewById(R.id.auction_self_update_now).performClick();
        waitFor(this::installerStarted);
        // At least one progress broadcast must have gone out while the apk downloaded.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> SelfUpdateUtils.ACTION_PROGRESS.equals(i.getAction())));
        Intent install = shadowOf(app).getNextStartedActivity();
        // The install intent's data is a content URI under the app's FileProvider authority, not a
        // file path.
        assertEquals("com.obtavan.xyjp.fileProvider", install.getData().getAuthority());
        // The update's info is saved, so loading it back gives version 2.
        assertEquals(2, SelfUpdateUtils.loadSavedUpdateInfo().getVer());
    }

    @Test
    public void downloadFailsOnErrorStatusResumesWithRangeAndTakesUnknownLength() throws Exception {
        SelfUpdateInfo info = new Gson().fromJson(info(SelfUpdateUtils.POLICY_FORCE_PROMPT, null), SelfUpdateInfo.class);
        File apkFile = new File(info.getApkPath());
        boolean[] ok = new boolean[1];
        SelfUpdateDownloader.DownloadListener listener = new SelfUpdateDownloader.DownloadListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinish(boolean result) {
                ok[0] = result;
            }
        };
        // A 404 must report failure to the listener and leave no apk behind.
        fileCode = 404;
        new SelfUpdateDownloader(info, listener).run();
        assertFalse(ok[0] || apkFile.exists());

        fileCode = 200;
        // Writes the first 1000 bytes to the download's file path, as a partial download to resume
        // from.
        try (java.io.FileOutputStream tmp = new java.io.FileOutputStream(info.getFilePath())) {
            tmp.write(apk, 0, 1000);
        }
        new SelfUpdateDownloader(info, listener).run();
        // Discards the earlier 404 request, so the next one taken is the resumed download.
        server.takeRequest();
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        assertTrue(ok[0]);
        // The resumed bytes, appended after the 1000 already saved, must rebuild the full apk.
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));

        // Removes the finished apk before the chunked run.
        apkFile.delete();
        chunked = true; // no Content-Length
        new SelfUpdateDownloader(info, listener).run();
        assertTrue(ok[0]);
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
    }

    @Test
    public void wrongMd5DeletesTheApk() throws Exception {
        SelfUpdateInfo info = new Gson().fromJson(info(SelfUpdateUtils.POLICY_FORCE_PROMPT, "bad"), SelfUpdateInfo.class);
        File file = new File(info.getApkPath());
        // An empty file at the apk path is what the install service checks against the MD5 "bad".
        file.getParentFile().mkdirs();
        new java.io.FileOutputStream(file).close();
        SelfUpdateUtils.startInstallService(info, true);
        waitFor(() -> !file.exists());
        // A failed MD5 check deletes the file without starting the installer.
        assertFalse(installerStarted());
    }

    @Test
    public void closeFollowsPolicy() throws Exception {
        // With POLICY_PROMPT, close only dismisses the dialog.
        SelfUpdateDialog dialog = new SelfUpdateDialog(about, new Gson().fromJson(info(SelfUpdateUtils.POLICY_PROMPT, null), SelfUpdateInfo.class));
        dialog.show();
        dialog.findViewById(R.id.auction_self_update_close).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(about.isFinishing());
        // With POLICY_FORCE_PROMPT, close finishes the activity behind the dialog.
        dialog = new SelfUpdateDialog(about, new Gson().fromJson(info(SelfUpdateUtils.POLICY_FORCE_PROMPT, null), SelfUpdateInfo.class));
        dialog.show();
        dialog.findViewById(R.id.auction_self_update_close).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void checkServiceDownloadsSilentUpdateOnWifiAndSavedUpdateInstalls() throws Exception {
        // Wifi is on before the check, so the silent policy downloads in the background.
        wifi(true);
        answer = info(SelfUpdateUtils.POLICY_SILENT_INSTALL, null);
        SelfUpdateUtils.startCheckService();
        SelfUpdateInfo info = new Gson().fromJson(answer, SelfUpdateInfo.class);
        // Done once the apk on disk reaches the full 200000 bytes.
        waitFor(() -> new File(info.getApkPath()).length() == apk.length);
        // Installs from the saved info and file without a new check.
        SelfUpdateUtils.installSavedUpdate();
        waitFor(this::installerStarted);
    }

    @Test
    public void silentCheckAtLaunchPromptsByPolicy() throws Exception {
        BackendServer backend = new BackendServer(); // its update.json: a newer version to prompt for
        AppConfig.baseUrl = backend.start();
        // Clears the ApiClient singleton, so it is rebuilt against the backend's base URL rather
        // than the MockWebServer one set in setUp.
        Field client = ApiClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        // Launching MainActivity starts the silent check, and the backend's answer leads to the
        // update dialog.
        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SelfUpdateDialog);
        // The backend records each request; one must be the update check's GET.
        assertTrue(backend.getRequests().stream().anyMatch(r -> r.startsWith("GET update?")));
        backend.stop();
    }
}
