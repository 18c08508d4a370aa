package com.obtavan.auction.util;

import android.content.Context;
import android.os.Environment;

import com.obtavan.auction.CustomApplication;

import java.io.File;

/**
 * The folder where new photos are saved.
 */
public class PhotoStorage {

    public static File getPhotoDir() {
        Context context = CustomApplication.getContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        return dir;
    }
}
