/*
 * Identity of the app and the device, sent with the home request.
 */
package com.obtavan.auction.model;

import android.os.Build;

import com.obtavan.auction.config.AppConfig;

/**
 * The device header of the home request.
 */
public class DeviceInfoModel {
    /**
     * Copied from AppConfig when the object is built, so an object built before the app has
     * started holds empty strings.
     */
    public String uuid = AppConfig.uuid;
    public String deviceId = AppConfig.deviceId;
    public String channel = AppConfig.channel;
    public String appVersion = AppConfig.appVersion;
    public String manufacturer = Build.MANUFACTURER;
    public String model = Build.MODEL;
    public String osVersion = Build.VERSION.RELEASE;
}
