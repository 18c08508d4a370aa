/*
 * Runs the camera once per visit and passes the target path back unchanged, so the caller reads
 * the picture from its own file.
 */
package com.obtavan.auction.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes a photo with the device's camera into the file named by the "path" extra, and answers
 * RESULT_OK with the same "path" once the camera has saved it.
 */
public class TakePhotoActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra("path");
        // A restored instance skips the launch, because the camera was already started before the
        // activity was recreated and its result still arrives in onActivityResult; path is read
        // again from the intent in both cases.
        if (savedInstanceState == null) {
            Uri uri = FileProvider.getUriForFile(this, "com.obtavan.xyjp.fileProvider", new File(path));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write through the content URI without any file access of its
            // own.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent().putExtra("path", path));
        }
        // Finishes on every result; without RESULT_OK no result is set, so the caller sees
        // RESULT_CANCELED with no data.
        finish();
    }
}
