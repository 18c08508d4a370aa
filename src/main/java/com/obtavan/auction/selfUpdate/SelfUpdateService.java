/*
 * A started service that turns each intent into one call on the SelfUpdateManager singleton:
 * check, download or install, chosen by EXTRA_TYPE.
 */
package com.obtavan.auction.selfUpdate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台检查、下载和安装更新
 */
public class SelfUpdateService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Read for every type, but only download and install use the option and the info.
            boolean option = intent.getBooleanExtra(SelfUpdateUtils.EXTRA_OPTION, false);
            SelfUpdateInfo info = (SelfUpdateInfo) intent.getSerializableExtra(SelfUpdateUtils.EXTRA_DATA_BUNDLE);
            switch (intent.getIntExtra(SelfUpdateUtils.EXTRA_TYPE, 0)) {
                case SelfUpdateUtils.TYPE_CHECK:
                    SelfUpdateManager.getInstance(this).checkUpdate();
                    break;
                case SelfUpdateUtils.TYPE_DOWNLOAD:
                    SelfUpdateManager.getInstance(this).download(info, option);
                    break;
                case SelfUpdateUtils.TYPE_INSTALL:
                    SelfUpdateManager.getInstance(this).install(info, option);
                    break;
            }
        }
        // A null intent does nothing, and START_NOT_STICKY keeps the system from restarting the
        // service with a null intent after a kill.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
