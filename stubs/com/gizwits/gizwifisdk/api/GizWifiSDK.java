/* Stand-in for the Gizwits cloud SDK, a device cloud that can't be had here: a plain stand-in that lets the app run. It knows no devices, so the app finds none through it. */
package com.gizwits.gizwifisdk.api;

import android.content.Context;

import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.List;

public class GizWifiSDK {
    private static final GizWifiSDK instance = new GizWifiSDK();

    public static GizWifiSDK sharedInstance() {
        return instance;
    }

    /**
     * The listener is dropped and nothing starts or logs in, so no callback ever comes; the real
     * SDK reports through it.
     */
    public void setListener(GizWifiSDKListener listener) {
    }

    public void startWithAppID(Context context, String appId) {
    }

    public void userLoginAnonymous() {
    }

    public List<GizWifiDevice> getDeviceList() {
        return new ArrayList<>();
    }
}
