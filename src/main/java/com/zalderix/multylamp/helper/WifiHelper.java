/*
 * Wraps the system WifiManager to find, add and join networks by SSID. connectWifi first looks for
 * a saved configuration with findNetworkId and calls addNetwork only when none exists. It then
 * asks the system to enable that network id with attemptConnect set, which disables the other
 * saved networks.
 */
package com.zalderix.multylamp.helper;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiHelper {
    private WifiManager wifiManager;
    private Context context;

    public WifiHelper(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Saved configurations store the SSID inside double quotes, so the bare name is quoted before
     * comparing. Returns -1 when no saved entry matches or Wi-Fi is off.
     */
    public int findNetworkId(String ssid) {
        Log.i("", "SSID:" + ssid);
        List<WifiConfiguration> mWifiConfiguration = wifiManager.getConfiguredNetworks();
        // With Wi-Fi off there is no list: no saved entry can match.
        if (mWifiConfiguration == null) return -1;
        for (int i = 0; i < mWifiConfiguration.size(); i++) {
            Log.i("", "SSID:" + ssid);
            Log.i("getConfiguration", "SSID:" + mWifiConfiguration.get(i).SSID);
            Log.i("getConfiguration", String.valueOf(mWifiConfiguration.get(i).networkId));
            if (mWifiConfiguration.get(i).SSID.equals("\"" + ssid + "\"")) {
                Log.i("", "找到该wifi的网络配置");
                return mWifiConfiguration.get(i).networkId;
            }
        }
        return  -1;
    }

    /**
     * Creates a WPA pre-shared-key configuration with both SSID and key wrapped in double quotes,
     * the form WifiConfiguration expects for plain text. It returns the new network id, or -1 if
     * the system rejects the entry.
     */
    public int addNetwork(String nameStr, String pswdStr) {
        int netId;
        Log.i("AddWifiConfig", "equals");
        WifiConfiguration wcg = new WifiConfiguration();
        wcg.SSID = "\"" + nameStr + "\"";
        wcg.preSharedKey = "\"" + pswdStr + "\"";
        wcg.hiddenSSID = false;
        wcg.status = WifiConfiguration.Status.ENABLED;
        netId = wifiManager.addNetwork(wcg);
        return netId;
    }

    /**
     * Returns the connected SSID with its surrounding double quotes removed, so it can be compared
     * with the bare names used elsewhere.
     */
    public String getCurrentSsid() {
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        String Currentssid = null;
        if (wifiinfo != null) Currentssid = wifiinfo.getSSID();
        Currentssid = Currentssid.replaceAll("\"", "");
        return Currentssid;
    }

    /**
     * Reuses a saved network when one exists, so no duplicate entry is created; the password is
     * used only when a new entry has to be added.
     */
    public boolean connectWifi(String ssid, String password) {
        int configuration = findNetworkId(ssid);
        if (configuration == -1) {
            Log.i("", "configuration==-1");
            configuration = addNetwork(ssid, password);
        }
        Log.i("", "connectWifi:" + configuration);
        wifiManager.enableNetwork(configuration, true);
        return false;
    }

}
