/*
 * Builds the path of the photo folder inside the app's private files directory on every call, and
 * creates the folder first when it is missing.
 */
package com.obtavan.auction.util;

import com.obtavan.auction.CustomApplication;

import java.io.File;

/**
 * The folder where new photos are saved: inside the app's files, which the FileProvider shares
 * with the camera app.
 */
public class PhotoStorage {

    public static File getPhotoDir() {
        File dir = new File(CustomApplication.getContext().getFilesDir(), "photo");
        // Creating the folder here lets callers write into the returned path at once. When the
        // folder already exists, the call changes nothing.
        dir.mkdirs();
        return dir;
    }
}
