/*
 * Holds a snapshot of one networked device as plain fields with getters and setters: identifiers,
 * addresses, product details, network status, subscription flag and owning user group. Unlike the
 * table classes beside it, it has no xUtils annotations, so those annotations do not map it to a
 * table. Every field keeps its Java default (zero, false or null) until it is set.
 */
package com.zalderix.multylamp.entity;

public class Device {

    private int deviceId;

    /**
     * A string identifier kept apart from the int deviceId; the two are set independently, and
     * nothing here keeps them in step.
     */
    private String did;

    private String info;

    /**
     * 设备的ip地址
     */
    private String ipAddress;

    /**
     * 设备的mac地址
     */
    private String macAddress;

    /**
     * 设备的状态
     */
    private int netStatus;

    /**
     * 设备的产品key
     */
    private String productKey;

    /**
     * 设备的产品名称
     */
    private String productName;

    /**
     * 设备的产品类型
     */
    private String productType;

    /**
     * 设备是否被订阅
     */
    private boolean subscribed;

    /**
     * 所属用户组 ID
     */
    private long user_group_id;

    public int getDeviceId() {
        return deviceId;
    }

    public String getDid() {
        return did;
    }

    public String getInfo() {
        return info;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Returns the raw code. DeviceNetStatus.valueOf(int) maps 0 to 3 onto its constants in order
     * and reads any other code, such as 7, as DeviceOffline.
     */
    public int getNetStatus() {
        return netStatus;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductType() {
        return productType;
    }

    public long getUser_group_id() {
        return user_group_id;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setNetStatus(int netStatus) {
        this.netStatus = netStatus;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setUser_group_id(long user_group_id) {
        this.user_group_id = user_group_id;
    }
}
