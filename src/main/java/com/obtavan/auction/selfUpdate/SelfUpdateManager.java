/*
 * Runs the background side of self-update for a hosting Service: a version check, an APK download
 * and an install, each guarded by its own busy flag so that a second request while one is running
 * is dropped. The check either reuses the saved update record, when no check is due or the network
 * is down, or fetches a fresh record and saves it by policy, starting a silent download only on
 * Wi-Fi. Every completion path clears its flag and then calls stopServiceIfIdle, which stops the
 * held Service once no flag is set and drops the reference. The Service is static and each
 * getInstance call replaces it, so the latest caller's Service is the one stopped.
 */
package com.obtavan.auction.selfUpdate;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.common.log.Logger;
import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.util.AppUtils;

import java.io.File;
import java.util.List;

public class SelfUpdateManager {
    /**
     * Shared by the single instance and set to null right after stopSelf, so a handed-in Service
     * is stopped at most once until getInstance sets it again.
     */
    private static Service service = null;
    private static SelfUpdateManager instance = null;
    /**
     * Busy flags read by stopServiceIfIdle; each is set when its task starts and cleared only in
     * that task's callback.
     */
    private boolean isDownloading = false;
    private boolean isInstalling = false;
    private boolean isChecking = false;

    public SelfUpdateManager(Service service) {
        SelfUpdateManager.service = service;
    }

    /**
     * Creates the one instance with double-checked locking, but the service argument is stored
     * even when the instance already exists, so the current caller's Service is the one stopped
     * later.
     */
    public static SelfUpdateManager getInstance(Service service) {
        if (instance == null) {
            synchronized (SelfUpdateManager.class) {
                if (instance == null) {
                    instance = new SelfUpdateManager(service);
                }
            }
        }
        SelfUpdateManager.service = service;
        return instance;
    }

    public void checkUpdate() {
        // Without a due check or a network, falls back to the stored record: it is cleared once
        // the installed version has caught up, and otherwise only a missing silent-install APK is
        // fetched, and only on Wi-Fi.
        if (!SelfUpdateUtils.isCheckDue() || !SelfUpdateUtils.isNetworkAvailable()) {
            SelfUpdateInfo info = SelfUpdateUtils.loadSavedUpdateInfo();
            if (info == null) {
                stopServiceIfIdle();
                return;
            }
            // Example: installed code 12 and saved ver 12 means the update is already applied, so
            // its APK and record are removed.
            if (AppUtils.getVersionCode() >= info.getVer()) {
                SelfUpdateUtils.deleteApk(info.getApkPath());
                SelfUpdateUtils.clearSavedUpdateInfo();
                stopServiceIfIdle();
                return;
            }
            if (info.getPolicy() == SelfUpdateUtils.POLICY_SILENT_INSTALL &&
                    !SelfUpdateUtils.isApkDownloaded(info) &&
                    SelfUpdateUtils.isWifiConnected()) {
                // download sets isDownloading before the stopServiceIfIdle call below runs, so the
                // service stays alive until the download finishes.
                download(info, false);
            }
            stopServiceIfIdle();
            return;
        }
        // This guard comes after the fallback branch, so a running check only blocks a second
        // network check.
        if (isChecking) {
            return;
        }
        isChecking = true;
        // The time is saved before the request, so a failed or empty result still pushes the next
        // due check out by the full interval.
        SelfUpdateUtils.saveCheckTime(System.currentTimeMillis());
        UpdateCheckTask task = new UpdateCheckTask(new UpdateCheckTask.UpdateCheckListener() {
            @Override
            public void onResult(SelfUpdateInfo info) {
                if (info == null) {
                    isChecking = false;
                    stopServiceIfIdle();
                    return;
                }
                // A result with no file URL is treated as no update, and nothing is saved.
                if (TextUtils.isEmpty(info.getFileUrl())) {
                    isChecking = false;
                    stopServiceIfIdle();
                    return;
                }
                switch (info.getPolicy()) {
                    case SelfUpdateUtils.POLICY_PROMPT:
                    case SelfUpdateUtils.POLICY_FORCE_PROMPT:
                        // Prompt policies only store the record here; this class never shows a
                        // dialog.
                        SelfUpdateUtils.saveUpdateInfo(info.toString());
                        break;
                    case SelfUpdateUtils.POLICY_SILENT_INSTALL:
                        SelfUpdateUtils.saveUpdateInfo(info.toString());
                        if (!SelfUpdateUtils.isApkDownloaded(info) &&
                                SelfUpdateUtils.isWifiConnected()) {
                            download(info, false);
                        }
                        break;
                }
                // Cleared after download may have set isDownloading, so the stop check below still
                // sees the download as busy.
                isChecking = false;
                stopServiceIfIdle();
            }
        });
        task.execute();
    }

    /**
     * Ignored while a download is running, so a second caller's sendBroadcast choice is lost;
     * progress broadcasts also stop as soon as isDownloading is cleared.
     */
    public void download(SelfUpdateInfo info, final boolean sendBroadcast) {
        if (!isDownloading) {
            isDownloading = true;
            SelfUpdateDownloader downloader = new SelfUpdateDownloader(info, new SelfUpdateDownloader.DownloadListener() {
                @Override
                public void onProgress(int progress) {
                    if (sendBroadcast && service != null && isDownloading) {
                        final Intent intent = new Intent(SelfUpdateUtils.ACTION_PROGRESS);
                        intent.putExtra(SelfUpdateUtils.EXTRA_DATA, progress);
                        service.sendBroadcast(intent);
                    }
                }

                @Override
                public void onFinish(boolean success) {
                    // The finish broadcast carries the success flag and goes out before the flag
                    // is cleared, so listeners hear it before the service may stop.
                    if (sendBroadcast && service != null) {
                        final Intent intent = new Intent(SelfUpdateUtils.ACTION_FINISH);
                        intent.putExtra(SelfUpdateUtils.EXTRA_DATA, success);
                        service.sendBroadcast(intent);
                    }
                    isDownloading = false;
                    stopServiceIfIdle();
                }
            });
            downloader.start();
        }
    }

    /**
     * 安装最新版本。
     *
     * @param info       安装的住apk包信息。
     * @param needResume 安装结束后是否需要执行。
     */
    public void install(final SelfUpdateInfo info, final boolean needResume) {
        // On failure with needResume, falls back to the system installer screen through
        // installApk; success, MD5 mismatch and already-installed all delete the APK, and any
        // other code keeps it.
        if (!isInstalling) {
            isInstalling = true;
            SelfUpdateInstaller installer = new SelfUpdateInstaller(info, new SelfUpdateInstaller.StatusListener() {
                @Override
                public void onStatus(int code) {
                    Logger.e("Install bg result = " + code + " installNow = " + needResume);
                    switch (code) {
                        case SelfUpdateInstaller.STATUS_FAILED: {
                            if (needResume) {
                                installApk(info);
                            }
                            break;
                        }

                        case SelfUpdateInstaller.STATUS_SUCCESS:
                        case SelfUpdateInstaller.STATUS_MD5_MISMATCH:
                        case SelfUpdateInstaller.STATUS_ALREADY_INSTALLED: {
                            SelfUpdateUtils.deleteApk(info.getApkPath());
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    isInstalling = false;
                    stopServiceIfIdle();
                }
            });
            installer.start();
        }
    }

    /**
     * 安装APK。
     *
     * @param info the update info.
     */
    private void installApk(SelfUpdateInfo info) {
        if (info != null) {
            File file = new File(info.getApkPath());
            if (file.exists()) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                // From Android N a file Uri may not be handed to another app, so the APK is shared
                // through a FileProvider content Uri with a read grant; older versions use the
                // file Uri directly. NEW_TASK is needed because the activity is started from the
                // application context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri contentUri = FileProvider.getUriForFile(CustomApplication.getContext(),
                            "com.obtavan.xyjp.fileProvider", file);
                    install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                CustomApplication.getContext().startActivity(install);
            }
        }
    }

    /**
     * Synchronized because several callbacks can reach it; the null check and reset let only the
     * first idle caller stop the service.
     */
    private synchronized void stopServiceIfIdle() {
        if (!isInstalling && !isDownloading && !isChecking && service != null) {
            service.stopSelf();
            service = null;
        }
    }

    private static boolean isAppOnTop() {
        String packageName = AppUtils.getPackageName();
        Logger.e("packageName = " + packageName);
        // True only when a non-empty package name equals the package of the top task.
        return !TextUtils.isEmpty(packageName) && packageName.equals(getTopPackageName());
    }

    private static String getTopPackageName() {
        ActivityManager manager = (ActivityManager)
                CustomApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(1);
        // Gives an empty string when no task is returned, which never equals the non-empty name
        // isAppOnTop requires.
        return list.size() > 0 ? list.get(0).topActivity.getPackageName() : "";
    }
}
