/*
 * Gathers device, app and configuration details into one shared DeviceInfo, then copies it into a
 * new DeviceLog each time one is requested. The constructor builds the snapshot through buildInfo
 * only while the static field is empty, so every instance reads the same data, and getInstance
 * hands out one lazily created provider. collectInfo adds cell and channel details only while
 * infoCollected is false, then sets the flag, so those two fields are refreshed only after a
 * caller clears it. Identifiers guarded by READ_PHONE_STATE or ACCESS_COARSE_LOCATION fall back to
 * empty or default values when the permission is not granted.
 */
package com.obtavan.auction.statistics;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.statistics.model.DeviceInfo;
import com.obtavan.auction.statistics.model.DeviceLog;
import com.obtavan.auction.util.AppUtils;
import com.obtavan.auction.util.ChannelUtils;

public class DeviceInfoProvider {

    private static DeviceInfoProvider instance;
    /**
     * Static, so the snapshot built by the first constructor call is kept for every later
     * instance.
     */
    private static DeviceInfo sharedInfo = null;
    /**
     * Public so callers can reset it to false, which makes the next collectInfo call refresh cell
     * and channel data.
     */
    public boolean infoCollected = false;

    /**
     * The null check is repeated inside the class lock so two threads that both see null still
     * create only one provider.
     */
    public static DeviceInfoProvider getInstance() {
        if (instance == null) {
            synchronized (DeviceInfoProvider.class) {
                if (instance == null) {
                    instance = new DeviceInfoProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the shared snapshot from the application context on first construction only; later
     * instances reuse it unchanged.
     */
    public DeviceInfoProvider() {
        if (sharedInfo == null) {
            sharedInfo = this.buildInfo(CustomApplication.getContext());
        }
    }

    /**
     * Runs each fill step against one new DeviceInfo; cell and channel details are left out here
     * and added later by collectInfo.
     */
    private DeviceInfo buildInfo(Context context) {

        DeviceInfo info = new DeviceInfo();

        this.fillBaseInfo(info);
        this.fillPhoneIds(context, info);
        this.fillScreenSize(context, info);
        this.fillDeviceHardware(info);

        this.fillMemory(info);
        this.fillStorage(info);
        this.fillMacAddress(context, info);
        this.fillAppVersion(context, info);

        this.fillAppKeys(info);

        return info;
    }

    private void fillBaseInfo(DeviceInfo info) {
        info.setUuid(AppConfig.uuid);
        info.setUserId(AppConfig.userId);
        info.setAppId(AppConfig.appId);
    }

    private void fillAppKeys(DeviceInfo info) {
        info.setProductKey(AppConfig.productKey);
        info.setAppKey(AppConfig.appKey);
    }

    private void fillPhoneIds(Context context, DeviceInfo info) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId = "";
        String deviceId = "";
        // Without READ_PHONE_STATE both identifiers stay empty strings and the telephony service
        // is not queried.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            subscriberId = telephonyManager.getSubscriberId();
            deviceId = telephonyManager.getDeviceId();
        }
        info.setImsi(TextUtils.isEmpty(subscriberId) ? "" : subscriberId);
        // An empty device ID, or one containing a run of eight zeros, is replaced by the
        // configured uuid; a null subscriber ID is stored as an empty string.
        info.setImei(TextUtils.isEmpty(deviceId) || deviceId.contains("00000000") ? AppConfig.uuid : deviceId);
    }

    private void fillScreenSize(Context context, DeviceInfo info) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Stored as width and height in pixels, for example 1080 and 1920 give "1080x1920".
        info.setResolution(screenWidth + "x" + screenHeight);
    }

    private void fillDeviceHardware(DeviceInfo info) {
        info.setManufacturer(android.os.Build.MANUFACTURER);
        info.setHardware(android.os.Build.HARDWARE);
        info.setOsVersion(android.os.Build.VERSION.RELEASE);
        info.setModel(android.os.Build.MODEL);
        info.setCpuAbi(android.os.Build.CPU_ABI);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter is null on devices without Bluetooth, and then no name is set.
        if (adapter != null) {
            info.setBluetoothName(adapter.getName());
        }
    }

    private void fillMemory(DeviceInfo info) {
        String[] memTotal = {"MemTotal:"};
        long[] mem = new long[]{-1};
        try {
            // Calls android.os.Process.readProcLines by reflection, asking for the MemTotal line
            // of /proc/meminfo; the value is written into mem[0].
            Class<?> localClass = Class.forName("android.os.Process");
            Object localObject = localClass.newInstance();
            localClass.getMethod("readProcLines", new Class[]{String.class, String[].class, long[].class}).invoke(localObject, "/proc/meminfo", memTotal, mem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mem[0] stays -1 when the reflective call fails, and then no memory value is set;
        // /proc/meminfo reports kB, so 3906250 kB becomes "3814M".
        if (mem[0] != -1) {
            info.setMemory(Long.toString(mem[0] / 1024) + "M");
        }
    }

    private void fillStorage(DeviceInfo info) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Block size times block count is the total size of the data partition; the cast to long
        // before multiplying keeps large partitions from overflowing int, e.g. 4096-byte blocks
        // times 7864320 blocks is 32212254720 bytes, stored as "30720M".
        long byteAvailable = (long) stat.getBlockSize() * stat.getBlockCount();
        info.setStorage(Long.toString(byteAvailable / 1024 / 1024) + "M");
    }

    /**
     * Builds an mcc:mnc:cid:lac string from the SIM operator code and the current cell location;
     * it is called from collectInfo rather than buildInfo.
     */
    private void fillCellInfo(Context context, DeviceInfo info) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String operator = "";
        CellLocation cellLocation = null;

        // Without coarse location permission, or with no telephony service, operator stays empty
        // and the location null, so the defaults below are kept.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && tm != null) {
            operator = tm.getSimOperator();
            cellLocation = tm.getCellLocation();
        }
        int cid = 0;
        int lac = 0;
        //国家代码
        String mcc = "000";
        //网络代码
        String mnc = "00";


        // Only a GSM location yields cell and area codes; any other CellLocation type leaves both
        // at 0.
        if (null != cellLocation && cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            cid = gsmCellLocation.getCid();
            lac = gsmCellLocation.getLac();
        }

        // The operator code is split after its first three characters: "46000" gives mcc "460" and
        // mnc "00".
        if (!TextUtils.isEmpty(operator)) {
            mcc = operator.substring(0, 3);
            mnc = operator.substring(3);
        }



        // With no permission or operator, the result is "000:00:0:0".
        info.setCellInfo(mcc + ":" + mnc + ":" + Integer.toString(cid) + ":" + Integer.toString(lac));
    }

    private void fillMacAddress(Context context, DeviceInfo info) {
        String macAddr = "";
        try {
            // A missing Wi-Fi service or connection info throws and is caught, leaving the MAC
            // address as an empty string.
            macAddr = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        info.setMacAddress(macAddr);
    }

    private void fillAppVersion(Context context, DeviceInfo info) {
        String pkgName = AppUtils.getPackageName();
        info.setPackageName(pkgName);
        String appVersion = "";
        int appVersionCode = 0;
        // If the package lookup throws, the exception is ignored and the version code stays 0 and
        // the name empty.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            appVersionCode = packageInfo.versionCode;
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
        }
        // The numeric code is stored as text, so 42 becomes "42".
        info.setVersionCode(appVersionCode + "");
        info.setVersionName(appVersion);
    }

    private void fillChannel(Context context, DeviceInfo info) {
        info.setChannel(ChannelUtils.getChannel(context));
    }

    /**
     * Copies the snapshot field by field into a new DeviceLog, so setters later called on the
     * returned log leave the shared snapshot unchanged.
     */
    public DeviceLog collectInfo(Context ctx) {

        if (!infoCollected) {
            // Set before filling, so later calls skip the refresh until another caller resets the
            // flag.
            infoCollected = true;
            // 以下信息会变
            fillCellInfo(ctx, sharedInfo);
            fillChannel(ctx, sharedInfo);
        }

        // The uuid and user ID held in the snapshot are not copied; callers set them on the log
        // themselves.
        DeviceLog collectInfo = new DeviceLog();
        collectInfo.setAppId(sharedInfo.getAppId());
        collectInfo.setImsi(sharedInfo.getImsi());
        collectInfo.setImei(sharedInfo.getImei());
        collectInfo.setResolution(sharedInfo.getResolution());
        collectInfo.setManufacturer(sharedInfo.getManufacturer());
        collectInfo.setHardware(sharedInfo.getHardware());
        collectInfo.setMemory(sharedInfo.getMemory());
        collectInfo.setStorage(sharedInfo.getStorage());
        collectInfo.setOsVersion(sharedInfo.getOsVersion());
        collectInfo.setCellInfo(sharedInfo.getCellInfo());
        collectInfo.setChannel(sharedInfo.getChannel());
        collectInfo.setMacAddress(sharedInfo.getMacAddress());
        collectInfo.setModel(sharedInfo.getModel());
        collectInfo.setVersionCode(sharedInfo.getVersionCode());
        collectInfo.setPackageName(sharedInfo.getPackageName());
        collectInfo.setProductKey(sharedInfo.getProductKey());
        collectInfo.setAppKey(sharedInfo.getAppKey());
        collectInfo.setCpuAbi(sharedInfo.getCpuAbi());
        collectInfo.setBluetoothName(sharedInfo.getBluetoothName());
        collectInfo.setVersionName(sharedInfo.getVersionName());

        return collectInfo;

    }

}
