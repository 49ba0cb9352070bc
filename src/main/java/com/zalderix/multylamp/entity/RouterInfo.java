/*
 * Holds details of one router-type device as plain fields with getters and setters: its device id,
 * detail type, login username and password, MAC address, firmware, a time value, a function list,
 * a music mood light setting and an icon type. Nothing here validates or converts the values, and
 * with no xUtils annotations it is not mapped to a table by them.
 */
package com.zalderix.multylamp.entity;

public class RouterInfo {
    private int deviceId;
    private String detailType;
    private String username;
    private String password;
    private String macAddress;
    private String firmware;
    /**
     * A plain long with no unit fixed here; it stays zero until setTime is called.
     */
    private long time;
    private String functions;
    /**
     * Held as a String rather than a boolean, so callers compare text values, and a field never
     * set stays null.
     */
    private String isMusicMoodLight;
    private int iconType;

    public String getDetailType() {
        return detailType;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getFunctions() {
        return functions;
    }

    public int getIconType() {
        return iconType;
    }

    public String getIsMusicMoodLight() {
        return isMusicMoodLight;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getPassword() {
        return password;
    }

    public long getTime() {
        return time;
    }

    public String getUsername() {
        return username;
    }

    public void setDetailType(String detailType) {
        this.detailType = detailType;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setFunctions(String functions) {
        this.functions = functions;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public void setIsMusicMoodLight(String isMusicMoodLight) {
        this.isMusicMoodLight = isMusicMoodLight;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
