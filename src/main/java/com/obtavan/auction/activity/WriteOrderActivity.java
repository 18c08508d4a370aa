/*
 * Collects photos for an order and uploads them together with the order's fields in one multipart
 * request. Each photo comes back through onActivityResult, is decoded to prove it is an image, is
 * shown in the adapter, and has its file path added to photoPaths; deleting removes it from both
 * places. submit turns every field of data and every path into a part and finishes the activity
 * only when the server answers state 0.
 */
package com.obtavan.auction.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import com.common.log.Logger;
import com.obtavan.auction.R;
import com.obtavan.auction.adapter.WriteOrderAdapter;
import com.obtavan.auction.model.StateModel;
import com.obtavan.auction.net.ApiClient;
import com.obtavan.auction.net.ResultCallback;
import com.obtavan.auction.util.PhotoStorage;
import com.obtavan.auction.widget.dialog.SelectDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Writes an order: the fields of the JSON "data" extra are sent with up to three photos, taken
 * with the camera (request 2) or picked from the album (request 1).
 */
public class WriteOrderActivity extends Activity implements WriteOrderAdapter.OnImageActionListener {
    /**
     * Static, so it outlives the activity; onCreate clears it so that an earlier order's photos
     * are never sent with a new one, and onActivityResult and onDeleteClick keep it in step with
     * the adapter.
     */
    public static List<String> photoPaths = new ArrayList<>();

    private JSONObject data;
    private WriteOrderAdapter adapter;
    private SelectDialog selectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_order);
        try {
            data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            Logger.e("WriteOrderActivity data error = " + e);
            // Without valid data there is nothing to submit, so the screen closes before any view
            // is set up.
            finish();
            return;
        }
        photoPaths.clear();
        adapter = new WriteOrderAdapter(this);
        adapter.setOnImageActionListener(this);
        RecyclerView recyclerView = findViewById(R.id.auction_write_order_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
        findViewById(R.id.auction_write_order_submit).setOnClickListener(v -> submit());
    }

    // the add slot
    @Override
    public void onAddClick(int index) {
        selectDialog = new SelectDialog(this, 1);
        selectDialog.show();
    }

    // a photo's delete mark
    @Override
    public void onDeleteClick(int index, String path) {
        adapter.removePhoto(index);
        // Removes the first equal path; the adapter and the list change together so that their
        // contents keep matching.
        photoPaths.remove(path);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The chooser dialog is closed on every result, a cancel included.
        if (selectDialog != null) {
            selectDialog.dismiss();
        }
        if (resultCode != RESULT_OK || intent == null) {
            return;
        }
        String path = null;
        if (requestCode == 1) {
            // An album pick arrives as a content URI with no plain file path, so it is copied into
            // the photo folder first.
            path = copyToPhotoDir(intent.getData());
        } else if (requestCode == 2) {
            path = intent.getStringExtra("path");
        }
        // Decoding both checks that the file is a readable image and gives the preview; a missing
        // path or a file that is not an image ends in the error toast.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Toast.makeText(this, R.string.auction_write_order_photo_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The slot index is the adapter's current display count, and the path joins photoPaths
        // only after the preview is placed.
        adapter.replacePhoto(adapter.getDisplayCount(), path, bitmap);
        photoPaths.add(path);
    }

    private String copyToPhotoDir(Uri uri) {
        // Named by the current time in milliseconds with a .png extension whatever the source
        // format, for example "1234.png" in PhotoStorage's folder.
        File file = new File(PhotoStorage.getPhotoDir(), System.currentTimeMillis() + ".png");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The path is returned only after the whole stream is copied; any IOException gives
            // null, which onActivityResult reports as a photo error.
            return file.getPath();
        } catch (IOException e) {
            Logger.e("WriteOrderActivity copy error = " + e);
            return null;
        }
    }

    private void submit() {
        if (photoPaths.isEmpty()) {
            Toast.makeText(this, R.string.auction_write_order_no_photo, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, RequestBody> params = new HashMap<>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every field is sent in its text form, so numbers and nested objects reach the server
            // as strings.
            params.put(key, RequestBody.create(MediaType.parse("text/plain"), data.optString(key)));
        }
        for (int i = 0; i < photoPaths.size(); i++) {
            File file = new File(photoPaths.get(i));
            // Retrofit writes a PartMap key into name="…", so the extra quote and filename turn
            // key photo0 for 123.png into name="photo0"; filename="123.png", which makes the part
            // a file upload.
            params.put("photo" + i + "\"; filename=\"" + file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
        }
        ApiClient.getInstance().uploadState(params, new ResultCallback<StateModel>() {
            @Override
            public void onSuccess(StateModel result) {
                // State 0 means the order was accepted; any other state keeps the screen open and
                // shows the server's message, or a default text when that message is empty.
                if (result.state == 0) {
                    finish();
                } else {
                    Toast.makeText(WriteOrderActivity.this, TextUtils.isEmpty(result.msg) ? getString(R.string.auction_write_order_submit_error) : result.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable error) {
                Toast.makeText(WriteOrderActivity.this, R.string.auction_write_order_submit_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
