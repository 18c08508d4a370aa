/*
 * Describes the device and the app for statistics, with every value held as a plain string. Each
 * field carries Gson's @Expose, so a Gson set to honor that annotation writes all of them, and
 * with Gson's default naming the JSON keys are the field names. DeviceLog extends this class with
 * time, log type and session fields. uuid and userId can only be set; all the other fields also
 * have getters.
 */
package com.obtavan.auction.statistics.model;

import com.google.gson.annotations.Expose;

/**
 * 设备信息
 */
public class DeviceInfo {

    /**
     * Like userId it has no getter, so only serialization reads it.
     */
    @Expose
    private String uuid;
    @Expose
    private String userId;
    @Expose
    private String appId;
    @Expose
    private String productKey;
    @Expose
    private String appKey;
    @Expose
    private String imsi;
    @Expose
    private String imei;
    /**
     * Free-form text: no format is enforced, and whatever string the caller sets is sent as is.
     */
    @Expose
    private String resolution;
    @Expose
    private String manufacturer;
    @Expose
    private String hardware;
    @Expose
    private String osVersion;
    @Expose
    private String model;
    @Expose
    private String cpuAbi;
    @Expose
    private String bluetoothName;
    /**
     * Memory and storage are strings too, so the units and the formatting are up to whoever sets
     * them.
     */
    @Expose
    private String memory;
    @Expose
    private String storage;
    /**
     * Like every field here it stays null until set, and by default Gson leaves null fields out of
     * the JSON.
     */
    @Expose
    private String cellInfo;
    @Expose
    private String macAddress;
    @Expose
    private String packageName;
    /**
     * Stored as a string, while AppUtils.getVersionCode returns an int (0 when package info is
     * missing), so that number has to be converted before it is set.
     */
    @Expose
    private String versionCode;
    /**
     * AppUtils.getVersionName returns an empty string rather than null when package info is
     * missing.
     */
    @Expose
    private String versionName;
    /**
     * ChannelUtils.getChannel never returns an empty value, because it falls back to its default
     * channel.
     */
    @Expose
    private String channel;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCpuAbi() {
        return cpuAbi;
    }

    public void setCpuAbi(String cpuAbi) {
        this.cpuAbi = cpuAbi;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getMemory() {
        return memory;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public String getCellInfo() {
        return cellInfo;
    }

    public void setCellInfo(String cellInfo) {
        this.cellInfo = cellInfo;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
