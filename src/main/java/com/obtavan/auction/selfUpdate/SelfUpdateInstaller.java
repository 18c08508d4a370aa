/*
 * Checks a downloaded update APK and installs it silently on its own thread, reporting one STATUS_
 * code through StatusListener. It skips the install when the app's version code is already at or
 * above the update's, and refuses when the file's MD5 differs from the expected one. Otherwise it
 * runs the package manager as a child process and judges success only from that process's standard
 * output.
 */
package com.obtavan.auction.selfUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import com.common.log.Logger;
import com.obtavan.auction.util.AppUtils;

public class SelfUpdateInstaller extends Thread {
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_MD5_MISMATCH = 2;
    public static final int STATUS_ALREADY_INSTALLED = 3;
    private StatusListener listener = null;
    private SelfUpdateInfo updateInfo = null;

    public SelfUpdateInstaller(SelfUpdateInfo info, StatusListener listener) {
        this.listener = listener;
        this.updateInfo = info;
    }

    @Override
    public void run() {
        checkAndInstall();
    }

    private void checkAndInstall() {
        if(updateInfo == null) {
            if(listener != null) {
                listener.onStatus(STATUS_FAILED);
            }
            return;
        }

        //判断已安装的Apk版本是否>=更新版本
        int localVer = AppUtils.getVersionCode();
        // Equal versions count as installed, so sending the same version again never reinstalls
        // it.
        if(localVer >= updateInfo.getVer()) {
            Logger.e("Installed apk ver = " + localVer + " Get apk ver = " + updateInfo.getVer());
            if(listener != null) {
                listener.onStatus(STATUS_ALREADY_INSTALLED);
            }
            return;
        }

        //校验下载的Apk包的MD5
        String src = updateInfo.getApkPath();
        String md5 = computeMd5(src);
        // A null MD5 means the file could not be read and is reported as a mismatch, not as a
        // failure. The comparison is case-sensitive against the lowercase hex from computeMd5.
        if(md5 != null && md5.equals(updateInfo.getMd5())) {
            //校验成功，开始安装更新
            boolean result = installApk(new File(src));

            if(listener != null) {
                if(result) {
                    listener.onStatus(STATUS_SUCCESS);
                } else {
                    listener.onStatus(STATUS_FAILED);
                }
            }
        } else {
            Logger.e("Install apk md5 = " + md5);
            Logger.e("Get apk md5 = " + updateInfo.getMd5());
            if(listener != null) {
                listener.onStatus(STATUS_MD5_MISMATCH);
            }
        }
    }

    private boolean installApk(File file) {
        Logger.e("Install apk background file = " + file.getPath());
        // pm install -r replaces the existing installation while keeping its data.
        List<String> list = new ArrayList<String>();
        list.add("pm");
        list.add("install");
        list.add("-r");
        list.add(file.getPath());
        ProcessBuilder builder = new ProcessBuilder(list);

        InputStream errIn = null;
        InputStream in = null;
        Process process = null;
        String res = null;

        try {
            ByteArrayOutputStream errBuilder = new ByteArrayOutputStream();
            ByteArrayOutputStream outBuilder  = new ByteArrayOutputStream();
            process = builder.start();
            errIn = process.getErrorStream();
            int read = -1;
            // Standard error is read to its end before standard output. The error buffer collects
            // both streams, separated by a newline, for the log.
            while((read = errIn.read()) != -1) {
                errBuilder.write(read);
            }
            errBuilder.write('\n');

            in = process.getInputStream();
            while((read = in.read()) != -1) {
                outBuilder.write(read);
                errBuilder.write(read);
            }

            // Only stdout is kept in res. res stays null if starting or reading the process
            // throws, and null yields false below.
            res = new String(outBuilder.toByteArray());
            String err = new String(errBuilder.toByteArray());
            Logger.e("Install apk background result = " + err);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (errIn != null) {
                    errIn.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (process != null) {
                process.destroy();
            }
        }

        // pm prints a line starting with "Success" for a completed install; anything else,
        // including empty output, counts as failure.
        if(res != null && res.startsWith("Success")) {
            Logger.e("Install apk background success!!!");
            return true;
        } else {
            Logger.e("Install apk background  failed!!!");
            return false;
        }
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex characters, or null if the file cannot be opened
     * or read.
     */
    public String computeMd5(String filePath) {
        StringBuffer buffer = new StringBuffer();
        FileInputStream in = null;
        String res = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filePath);
            int len = -1;
            byte[] bytes = new byte[10240];
            while((len = in.read(bytes)) != -1) {
                digest.update(bytes, 0, len);
            }
            byte[] digestBytes = digest.digest();
            if (null == digestBytes) {
                return res;
            }

            int tmp = 0;
            for (int i = 0; i < digestBytes.length; i++) {
                tmp = digestBytes[i];
                // Java bytes are signed, so adding 256 gives the unsigned value: byte -1 becomes
                // 255 and prints as "ff". Values below 16 get a leading zero, so byte 10 prints as
                // "0a" and every byte takes two characters.
                if (tmp < 0) {
                    tmp += 256;
                }
                if (tmp < 16) {
                    buffer.append("0");
                }
                buffer.append(Integer.toHexString(tmp));
            }
            res = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    public interface StatusListener {
        void onStatus(int status);
    }
}
