/*
 * Static helpers that start the update service with typed intents, run the foreground version
 * checks from an Activity, and keep the last check time and the latest update record in a private
 * SharedPreferences file. The record is stored as the string from info.toString() and parsed back
 * by a Gson that reads only @Expose fields, so that string must be JSON Gson can read. isCheckDue
 * spaces network checks four hours apart from the saved time, and the network helpers gate both
 * checks and silent downloads. The manager and the Activity checks read, write and clear the same
 * stored record and check time.
 */
package com.obtavan.auction.selfUpdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.common.log.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.R;
import com.obtavan.auction.util.AppUtils;

import java.io.File;

public class SelfUpdateUtils {
    public static final String APK_DIR = "/QMAuction/selfUpdate";
    /**
     * Broadcast actions sent by the manager's download when sendBroadcast is set; EXTRA_DATA holds
     * the int progress or the boolean success.
     */
    public static final String ACTION_PROGRESS = "android.intent.action.auction_progress";
    public static final String ACTION_FINISH = "android.intent.action.auction_finish";
    public static final String EXTRA_DATA = "auction_data";
    public static final String PREFS_NAME = "self_update_sp";
    public static final String KEY_GET_DATE = "getDate";
    public static final String KEY_SELF_UPDATE_DATE = "selfUpdateDate";
    /**
     * POLICY_RESERVED matches no case in the switches here, so checkUpdateWithToast reports it as
     * no update and checkUpdateSilently neither saves nor shows it.
     */
    public static final int POLICY_PROMPT = 2;
    public static final int POLICY_FORCE_PROMPT = 1;
    public static final int POLICY_RESERVED = 3;
    public static final int POLICY_SILENT_INSTALL = 4;

    /**
     * Keys for the service-start intents built below: EXTRA_TYPE carries one of the TYPE_ values,
     * EXTRA_OPTION a boolean, EXTRA_DATA_BUNDLE the serialized info.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_DATA_BUNDLE = "data";
    public static final String EXTRA_OPTION = "option";
    public static final int TYPE_DOWNLOAD = 0x01;
    public static final int TYPE_INSTALL = 0x02;
    public static final int TYPE_CHECK = 0x03;
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, four hours, well inside int range.
     */
    private static final int CHECK_INTERVAL_MS = 4 * 60 * 60 * 1000;
    /**
     * Separate from the manager's isChecking, so a foreground check and a background check can run
     * at the same time.
     */
    private static boolean isChecking = false;

    // 从后台检查新的APK是否可用。
    public static void startCheckService() {
        Intent intent = new Intent(CustomApplication.getContext(), SelfUpdateService.class);
        intent.putExtra(EXTRA_TYPE, TYPE_CHECK);
        CustomApplication.getContext().startService(intent);
    }

    /**
     * 检查APK是否已经下载到本地。
     *
     * @param info 需要检查的APK包信息。
     * @return true表示APK已经在本地，false表示需要下载APK。
     */
    public static boolean isApkDownloaded(SelfUpdateInfo info) {
        // Only checks that a file exists at the path; nothing here compares its size or content.
        return new File(info.getApkPath()).exists();
    }

    public static void deleteApk(String apkPath) {
        if (!TextUtils.isEmpty(apkPath)) {
            File file = new File(apkPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static void startDownloadService(SelfUpdateInfo info, boolean sendBroadcast) {
        Intent intent = new Intent(CustomApplication.getContext(), SelfUpdateService.class);
        intent.putExtra(EXTRA_TYPE, TYPE_DOWNLOAD);
        // EXTRA_OPTION means sendBroadcast here but installNow in startInstallService; the TYPE_
        // value decides how it is read.
        intent.putExtra(EXTRA_OPTION, sendBroadcast);
        Bundle data = new Bundle();
        data.putSerializable(EXTRA_DATA_BUNDLE, info);
        intent.putExtras(data);
        CustomApplication.getContext().startService(intent);
    }

    public static void installSavedUpdate() {
        SelfUpdateInfo info = SelfUpdateUtils.loadSavedUpdateInfo();
        // Does nothing when no record is stored or the stored record fails to parse.
        if (info != null) {
            SelfUpdateUtils.startInstallService(info, true);
        }
    }

    public static void startInstallService(SelfUpdateInfo info, boolean installNow) {
        Intent intent = new Intent(CustomApplication.getContext(), SelfUpdateService.class);
        intent.putExtra(EXTRA_TYPE, TYPE_INSTALL);
        intent.putExtra(EXTRA_OPTION, installNow);
        Bundle data = new Bundle();
        data.putSerializable(EXTRA_DATA_BUNDLE, info);
        intent.putExtras(data);
        CustomApplication.getContext().startService(intent);
    }

    /**
     * 检查APK是否有可用升级。
     *
     * @param activity the current Window.
     */
    public static void checkUpdateWithToast(final Activity activity) {
        // Ignores the check interval, but still saves the time, which pushes back the next
        // interval-gated check.
        if (isNetworkAvailable()) {
            // A second request while a check is in flight returns without any toast.
            if (isChecking) {
                return;
            }
            isChecking = true;
            SelfUpdateUtils.saveCheckTime(System.currentTimeMillis());
            UpdateCheckTask task = new UpdateCheckTask(new UpdateCheckTask.UpdateCheckListener() {
                @Override
                public void onResult(SelfUpdateInfo info) {
                    // Null info, an empty URL, an installed version at or above the offered one,
                    // and an unknown policy all show the same up-to-date toast.
                    if (null == info) {
                        Toast.makeText(activity, R.string.auction_self_update_new, Toast.LENGTH_SHORT).show();
                    } else {
                        if (TextUtils.isEmpty(info.getFileUrl())) {
                            Toast.makeText(activity, R.string.auction_self_update_new, Toast.LENGTH_SHORT).show();
                        } else if (AppUtils.getVersionCode() >= info.getVer()) {
                            Toast.makeText(activity, R.string.auction_self_update_new, Toast.LENGTH_SHORT).show();
                        } else {
                            switch (info.getPolicy()) {
                                case SelfUpdateUtils.POLICY_PROMPT:
                                case SelfUpdateUtils.POLICY_FORCE_PROMPT:
                                case SelfUpdateUtils.POLICY_SILENT_INSTALL:
                                    // Every known policy, silent install included, shows the
                                    // dialog here whether or not the APK is already on disk.
                                    SelfUpdateUtils.saveUpdateInfo(info.toString());
                                    showUpdateDialog(activity, info);
                                    break;
                                default:
                                    Toast.makeText(activity, R.string.auction_self_update_new, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }
                    isChecking = false;
                }
            });
            task.execute();
        } else {
            Toast.makeText(activity, R.string.auction_self_update_net, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 检查APK是否有可用升级。
     *
     * @param activity the current Window.
     */
    public static void checkUpdateSilently(final Activity activity) {
        // Fetches at most once per interval; otherwise it reuses the saved record, whether or not
        // a network is present.
        if (isCheckDue() && isNetworkAvailable()) {
            SelfUpdateUtils.saveCheckTime(System.currentTimeMillis());
            UpdateCheckTask task = new UpdateCheckTask(new UpdateCheckTask.UpdateCheckListener() {
                @Override
                public void onResult(SelfUpdateInfo info) {
                    if (null == info) {
                        return;
                    }
                    if (TextUtils.isEmpty(info.getFileUrl())) {
                        return;
                    }
                    // No version comparison is made on the fresh result here; any record with a
                    // URL and a known policy is saved and acted on.
                    switch (info.getPolicy()) {
                        case SelfUpdateUtils.POLICY_PROMPT:
                        case SelfUpdateUtils.POLICY_FORCE_PROMPT:
                            SelfUpdateUtils.saveUpdateInfo(info.toString());
                            showUpdateDialog(activity, info);
                            break;
                        case SelfUpdateUtils.POLICY_SILENT_INSTALL:
                            SelfUpdateUtils.saveUpdateInfo(info.toString());
                            // A silent-install update is offered only once its APK is on disk;
                            // otherwise it is downloaded in the background on Wi-Fi without
                            // progress broadcasts.
                            if (isApkDownloaded(info)) {
                                showUpdateDialog(activity, info);
                            } else if (isWifiConnected()) {
                                startDownloadService(info, false);
                            }
                            break;
                    }
                }
            });
            task.execute();
        } else {
            SelfUpdateInfo info = SelfUpdateUtils.loadSavedUpdateInfo();
            if (info != null) {
                // Same cleanup rule as the manager: once the installed code reaches the saved ver,
                // the APK and the record are dropped.
                if (AppUtils.getVersionCode() >= info.getVer()) {
                    SelfUpdateUtils.deleteApk(info.getApkPath());
                    SelfUpdateUtils.clearSavedUpdateInfo();
                } else {
                    switch (info.getPolicy()) {
                        case POLICY_PROMPT:
                        case POLICY_FORCE_PROMPT:
                            showUpdateDialog(activity, info);
                            break;
                        case POLICY_SILENT_INSTALL:
                            if (isApkDownloaded(info)) {
                                showUpdateDialog(activity, info);
                            } else if (isWifiConnected()) {
                                startDownloadService(info, false);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * 显示升级确认对话框。
     *
     * @param activity the current Window.
     * @param info     更新包信息。
     */
    private static void showUpdateDialog(Activity activity, SelfUpdateInfo info) {
        // A null activity skips the dialog while the record stays saved.
        if (activity != null) {
            SelfUpdateDialog dialog = new SelfUpdateDialog(activity, info);
            dialog.show();
        }
    }

    /**
     * 保存APK检查版本的时间。
     *
     * @param date the valid date.
     */
    public static void saveCheckTime(long date) {
        Logger.e("Save date = " + date);
        SharedPreferences sp = CustomApplication.getContext().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(KEY_GET_DATE, date);
        // commit writes synchronously, so the time is stored before the check request starts.
        editor.commit();
    }

    public static boolean isCheckDue() {
        long delta = System.currentTimeMillis() - getLastCheckTime();
        // Example: with no saved time the default 0 makes delta the whole current epoch time, so
        // the first check is due; a check saved one hour ago gives 3,600,000, not due.
        return delta > CHECK_INTERVAL_MS;
    }

    /**
     * 读取APK检查版本的时间。
     *
     * @return the last date.
     */
    private static long getLastCheckTime() {
        SharedPreferences sp = CustomApplication.getContext().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        return sp.getLong(KEY_GET_DATE, 0L);
    }

    /**
     * 保存具体的APK版本信息。
     *
     * @param json the current valid apk json.
     */
    public static void saveUpdateInfo(String json) {
        Logger.e("Save date = " + json);
        // Empty strings are skipped, so they never overwrite a stored record.
        if (!TextUtils.isEmpty(json)) {
            SharedPreferences sp = CustomApplication.getContext().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_SELF_UPDATE_DATE, json);
            editor.commit();
        }
    }

    /**
     * 清除保存的APK包信息。
     */
    public static void clearSavedUpdateInfo() {
        SharedPreferences sp = CustomApplication.getContext().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(KEY_SELF_UPDATE_DATE);
        editor.commit();
    }

    public static SelfUpdateInfo loadSavedUpdateInfo() {
        String data = readSavedUpdateJson();
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        SelfUpdateInfo info = null;
        try {
            // Only @Expose fields are read; a parse error is printed and gives null, the same
            // result as having no record.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            info = gson.fromJson(data, SelfUpdateInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 读取当前保存的版本数据。
     *
     * @return 当前保存的版本信息。
     */
    private static String readSavedUpdateJson() {
        SharedPreferences sp = CustomApplication.getContext().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        // The empty default makes loadSavedUpdateInfo return null when nothing is stored.
        return sp.getString(KEY_SELF_UPDATE_DATE, "");
    }

    /**
     * 检查Wifi是否开启。
     *
     * @return boolean
     */
    public static boolean isWifiConnected() {
        // Any exception while reading connectivity, including a null manager, counts as not on
        // Wi-Fi.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) CustomApplication.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable() && info.isConnected()) {
                // The active network itself must be Wi-Fi; connected Wi-Fi that is not the active
                // network gives false.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 检查网络是否开启。
     *
     * @return boolean
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) CustomApplication.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Any connected active network counts here, mobile data included.
            if (info != null && info.isAvailable() && info.isConnected()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
