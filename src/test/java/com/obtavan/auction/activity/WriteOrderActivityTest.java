/*
 * Tests WriteOrderActivity as the web bridge opens it. It covers adding photos from the album and
 * the camera after denied permissions, the three-photo limit, deleting a photo, and submitting the
 * form to a MockWebServer whose answers decide whether the screen closes. Each test starts from
 * openAsBridge. Helpers drive the add slot, the source dialog and the results that Robolectric
 * records.
 */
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
import com.obtavan.auction.LoopbackApi;
import com.obtavan.auction.login.WebJsBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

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
        // A plain activity takes the place of the web screen, and writeOrder starts the form from
        // it.
        Activity web = Robolectric.buildActivity(Activity.class).setup().get();
        new WebJsBridge(web, null).writeOrder("{\"orderId\":\"77\"}");
        // The started intent carries what writeOrder put into it, including order id 77, so the
        // form opens exactly as it would from the page.
        Intent intent = shadowOf(web).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(WriteOrderActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.auction_write_order_recycler);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The add slot is always the last row. Tapping it opens the source dialog, and the button
     * picks album or camera. The method returns the activity started for a result, or null if none
     * was started.
     */
    private IntentForResult choose(int button) {
        idle();
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.auction_default_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * A 4x4 bitmap saved as PNG gives a real, decodable image file without needing a camera or
     * gallery.
     */
    private File png(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void addFromAlbum(String name) throws Exception {
        // With write permission granted, the album tap goes straight to ACTION_PICK.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentForResult pick = choose(R.id.auction_album);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File file = png(new File(app.getCacheDir(), name));
        // The picked file's URI goes back as the pick result, the way a gallery app returns it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Denial path: the tap asks for the permission and starts an activity for a result. Answering
     * that with RESULT_CANCELED must start nothing more, so no photo is added.
     */
    private void deny(int button, String permission) {
        IntentForResult ask = choose(button);
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void addsPhotosFromAlbumAndCameraUpToThreeAndDeletesOne() throws Exception {
        deny(R.id.auction_album, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addFromAlbum("a.png");
        deny(R.id.auction_camera, Manifest.permission.CAMERA);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        IntentForResult take = choose(R.id.auction_camera);
        // Request code 2 is the code the form uses when it starts TakePhotoActivity.
        assertEquals(2, take.requestCode);
        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class, take.intent).setup().get();
        IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output goes through the FileProvider authority, so the camera app is handed a
        // content URI rather than a file path.
        assertEquals("com.obtavan.xyjp.fileProvider", output.getAuthority());
        // Writes an image at the path the form chose, as the camera app would fill the output URI.
        png(new File(take.intent.getStringExtra("path")));
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(activity).receiveResult(take.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        // The camera photo becomes the second entry, after a.png from the album.
        assertEquals(take.intent.getStringExtra("path"), WriteOrderActivity.photoPaths.get(1));

        addFromAlbum("c.png");
        idle();
        // Three photos fill all three rows, so no add slot is left.
        assertEquals(3, list.getAdapter().getItemCount());
        // The third row holds a photo, so its add area is hidden.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.auction_default_layout).getVisibility());

        String second = WriteOrderActivity.photoPaths.get(1);
        list.getChildAt(1).findViewById(R.id.auction_delete_image).performClick();
        idle();
        assertEquals(2, WriteOrderActivity.photoPaths.size());
        assertFalse(WriteOrderActivity.photoPaths.contains(second));
        // With two photos, the third row is the add slot again, so deleting a photo frees a place.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.auction_default_layout).getVisibility());
    }

    /** Taps submit and waits for the answer's toast or for the screen to close. */
    private String submit(MockWebServer server) throws Exception {
        // Resetting the toasts means a toast from the previous submit cannot be mistaken for this
        // one's.
        ShadowToast.reset();
        activity.findViewById(R.id.auction_write_order_submit).performClick();
        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        // The body is multipart: orderId carries 77, and the first photo is sent as photo0 with a
        // file name.
        assertTrue(body, body.contains("name=\"orderId\"") && body.contains("77") && body.contains("name=\"photo0\"; filename=\""));
        // Polls up to 100 times at 50 ms, about five seconds, and idles the looper on each pass so
        // the response callback can run.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Returns null when the screen closed without showing a toast.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void submitsDataAndPhotosAndFinishesOnlyWhenAccepted() throws Exception {
        MockWebServer server = new MockWebServer();
        // Four answers, taken in order by the four submits: a server error, state 1 with a
        // message, state 1 without one, and state 0.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"state\":1,\"msg\":\"已截拍\"}"));
        server.enqueue(new MockResponse().setBody("{\"state\":1}"));
        server.enqueue(new MockResponse().setBody("{\"state\":0}"));
        server.start();
        LoopbackApi.useServer(server.url("/").toString());
        addFromAlbum("d.png");
        String error = app.getString(R.string.auction_write_order_submit_error);
        // An HTTP 500 shows the generic submit-error string.
        assertEquals(error, submit(server));
        // With state 1 and a msg field, the server's text is shown as it is.
        assertEquals("已截拍", submit(server));
        // With state 1 and no msg field, the generic error string is shown instead.
        assertEquals(error, submit(server));
        assertFalse(activity.isFinishing());
        // The photo is kept after the failed submits, so the user can retry without adding it
        // again.
        assertEquals(1, WriteOrderActivity.photoPaths.size());
        // state 0 is accepted: no toast is shown and the screen closes.
        assertNull(submit(server));
        assertTrue(activity.isFinishing());
        server.shutdown();
    }

    @Test
    public void submitWithoutPhotosAsksForOne() {
        // With no photo added, the form stops before sending any request, which is why this test
        // needs no server.
        activity.findViewById(R.id.auction_write_order_submit).performClick();
        assertEquals(app.getString(R.string.auction_write_order_no_photo), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
