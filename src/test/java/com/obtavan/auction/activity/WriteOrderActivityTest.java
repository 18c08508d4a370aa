package com.obtavan.auction.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtavan.auction.R;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.login.WebJsBridge;
import com.obtavan.auction.net.ApiClient;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WriteOrderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WriteOrderActivity activity;
    private RecyclerView list;

    @Before
    public void openAsBridge() {
        new WebJsBridge(app, null).writeOrder("{\"orderId\":\"77\"}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(WriteOrderActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.auction_write_order_recycler);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentForResult choose(int button) {
        idle();
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.auction_default_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void addFromAlbum(String name) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentForResult pick = choose(R.id.auction_album);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File file = new File(app.getCacheDir(), name);
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void addsPhotosFromAlbumAndCameraUpToThreeAndDeletesOne() throws Exception {
        assertNull(choose(R.id.auction_album));
        assertEquals(0x401, shadowOf(activity).getLastRequestedPermission().requestCode);
        addFromAlbum("a.png");
        assertNull(choose(R.id.auction_camera));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        IntentForResult take = choose(R.id.auction_camera);
        assertEquals(2, take.requestCode);
        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class, take.intent).setup().get();
        IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(activity).receiveResult(take.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        assertEquals(take.intent.getStringExtra("path"), WriteOrderActivity.photoPaths.get(1));

        addFromAlbum("c.png");
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.auction_default_layout).getVisibility());

        String second = WriteOrderActivity.photoPaths.get(1);
        list.getChildAt(1).findViewById(R.id.auction_delete_image).performClick();
        idle();
        assertEquals(2, WriteOrderActivity.photoPaths.size());
        assertFalse(WriteOrderActivity.photoPaths.contains(second));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.auction_default_layout).getVisibility());
    }

    @Test
    public void submitsDataAndPhotosThenFinishes() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppConfig.baseUrl = server.url("/").toString();
        addFromAlbum("d.png");
        activity.findViewById(R.id.auction_write_order_submit).performClick();
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"orderId\"") && body.contains("77"));
        assertTrue(body, body.contains("name=\"photo0\"; filename=\""));
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(activity.isFinishing());
        server.shutdown();
    }

    @Test
    public void submitWithoutPhotosAsksForOne() {
        activity.findViewById(R.id.auction_write_order_submit).performClick();
        assertEquals(app.getString(R.string.auction_write_order_no_photo), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
