/* Stand-in for the Gizwits cloud SDK, a device cloud that can't be had here: a plain stand-in that lets the app run. It knows no devices, so the app finds none through it. */
package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import java.util.concurrent.ConcurrentHashMap;

public class GizWifiDevice {
    public String getMacAddress() {
        // The address, the IP and the offline status are fixed here, and listener, subscribe and
        // write do nothing; the real device reports and acts for itself.
        return "";
    }

    public String getIPAddress() {
        return "";
    }

    public GizWifiDeviceNetStatus getNetStatus() {
        return GizWifiDeviceNetStatus.GizDeviceOffline;
    }

    public void setListener(GizWifiDeviceListener listener) {
    }

    public void setSubscribe(String productSecret, boolean subscribed) {
    }

    public void write(ConcurrentHashMap<String, Object> data, int sn) {
    }
}
