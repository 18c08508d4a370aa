/*
 * Update details read by Gson and made Serializable so they can travel in an Intent to
 * SelfUpdateService.
 */
package com.obtavan.auction.selfUpdate;

import android.os.Environment;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 更新包信息
 */
public class SelfUpdateInfo implements Serializable {
    @Expose
    private String content;
    @Expose
    private int policy;
    @Expose
    private int ver;
    @Expose
    private String md5;
    @Expose
    private String fileUrl;

    public String getContent() {
        return content;
    }

    public int getPolicy() {
        return policy;
    }

    public int getVer() {
        return ver;
    }

    public String getMd5() {
        return md5;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * The download folder sits on external storage under APK_DIR.
     */
    public String getFolderPath() {
        return Environment.getExternalStorageDirectory().getPath() + SelfUpdateUtils.APK_DIR;
    }

    /**
     * 下载中的临时文件
     */
    public String getFilePath() {
        // For ver 12 the download is auction_12.tmp and the finished package is auction_12.apk in
        // the same folder, so each version has its own pair of files.
        return getFolderPath() + "/auction_" + ver + ".tmp";
    }

    public String getApkPath() {
        return getFolderPath() + "/auction_" + ver + ".apk";
    }

    @Override
    public String toString() {
        // Only the @Expose fields are written, which gives the five data fields under their own
        // names.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
    }
}
