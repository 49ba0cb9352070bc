/*
 * Runs ESPTouch provisioning so lamps join the Wi-Fi network the phone is on, then reports the
 * outcome through a StatusCallback. addDevices checks that the phone is connected to the named
 * SSID, starts the blocking request on a new thread, and warns if the network is 5 GHz. The worker
 * posts message 0 or 1 to a Handler made at construction, which updates the callback on that
 * Handler's thread. cancel and beginTask share a lock and a cancelled flag, so a cancel that comes
 * while no request is active makes the next start abort.
 */
package com.zalderix.multylamp.ui.firmware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.helper.WifiHelper;
import com.zalderix.multylamp.ui.dialog.MessageDialog;
import com.zalderix.multylamp.ui.view.StatusCallback;
import com.zalderix.multylamp.ui.firmware.request.GuardedRequester;
import com.zalderix.multylamp.ui.firmware.request.RequestGuard;

import java.util.List;

public class WifiProvisioner {
    private IEsptouchListener provisionTask;
    private Context context;
    private StatusCallback callback;
    private Handler resultHandler;
    /**
     * Replaced by a fresh RequestGuard each time beginTask succeeds, so cancel only reaches the
     * latest request.
     */
    private GuardedRequester esptouchAction;
    private final Object lock = new Object();
    /**
     * Set by cancel when there is no live request to stop; the next beginTask clears it and
     * refuses to start.
     */
    private volatile boolean cancelled = false;

    public WifiProvisioner(Context context,
                           StatusCallback callback,
                           IEsptouchListener provisionTask) {
        this.context = context;
        this.callback = callback;
        this.provisionTask = provisionTask;

        // new Handler() binds to the Looper of the constructing thread, so this object must be
        // built on a Looper thread such as the UI thread, and callback updates then run there.
        resultHandler = new ProvisionHandler();
    }

    // runs the esptouch task synchronously, so call it from a background thread
    private List<IEsptouchResult> runEsptouch(String apSsid, String apBssid, String apPassword,
                                   boolean isSsidHidden, boolean requiredActivate, int taskCount,
                                   IEsptouchListener provisionTask) {
        Log.d("", "doEsptouchTaskSynAddDeviceAsyn entrance");
        // Blocks this worker thread until the request returns, with 25000 passed as its timeout
        // and taskCount as the number of results wanted.
        final List<IEsptouchResult> deviceList = esptouchAction.request(taskCount, apSsid, apBssid, apPassword,
                isSsidHidden, 25000, provisionTask);

        Log.d("", "doEsptouchTaskSynAddDeviceAsyn requiredActivate = true");
        if (requiredActivate) {
            Log.d("", "doEsptouchTaskSynAddDeviceAsyn add sta device list last discovered");
            // check whether the task is cancelled and no results received
            if (esptouchAction.isCancelled() && !esptouchAction.isStopped()) {
                Log.d("", "doEsptouchTaskSynAddDeviceAsyn mActionDeviceEsptouch is cancelled");
                deviceList.clear();
                deviceList.add(new com.espressif.iot.esptouch.EsptouchResult(false, null, null));
                return deviceList;
            }
            Log.d("", "doEsptouchTaskSynAddDeviceAsyn clear the interrupted set by esptouch");
            // Clears the worker thread's interrupt flag so code running later on this thread does
            // not see a leftover interrupt.
            Thread.interrupted();
        }

        return deviceList;
    }

    /**
     * Bounds are exclusive, in MHz as WifiInfo.getFrequency reports: 5180 counts as 5 GHz, 2437
     * does not.
     */
    public static boolean isFiveGhz(int freq) {
        return freq > 4900 && freq < 5900;
    }

    private WifiInfo getWifiInfo() {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    private boolean isWifiConnected() {
        NetworkInfo networkInfo = getWifiNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    private NetworkInfo getWifiNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    private boolean beginTask() {
        synchronized (lock) {
            if (cancelled) {
                cancelled = false;
                return false;
            }
            esptouchAction = new RequestGuard();
            cancelled = false;
            return true;
        }
    }

    public String getApBssid() {
        String apBssid = null;
        WifiInfo wifiInfo = getWifiInfo();
        // Returns null unless Wi-Fi is connected, even when the WifiInfo still carries a BSSID.
        if (wifiInfo != null && isWifiConnected()) {
            apBssid = wifiInfo.getBSSID();
        }
        return apBssid;
    }

    /**
     * Starts esptouch provisioning on a background thread.
     * @param apSsid SSID of AP
     * @param apPassword Password of AP
     */
    public void addDevices(final String apSsid, final String apPassword) {
        final String apBssid = getApBssid();
        String actualSsid = new WifiHelper(context).getCurrentSsid();
        // Provisioning starts only when the BSSID is known and the given SSID equals the one the
        // phone is on; otherwise the user is told to connect in system settings.
        if (!TextUtils.isEmpty(apBssid)
                && !TextUtils.isEmpty(apSsid)
                && apSsid.equals(actualSsid)) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("", "addDevicesSyn(apSsid=[" + apSsid + "],apBssid=[" + apBssid + "],apPassword=[***]");
                        // When a pending cancel was recorded, the thread exits here and the
                        // handler never receives a result.
                        if (!beginTask()) {
                            Log.d("", "addDevicesSyn fail for doEsptouchTaskPrepare()");
                            return;
                        }
                        if (esptouchAction.isRunning()) {
                            Log.d("", "addDevicesSyn fail for mActionDeviceEsptouch.isExecuted()");
                        }

                        boolean isBssidHidden = false;
                        int taskResultCount = 100;
                        // The hidden flag goes into both the isSsidHidden and requiredActivate
                        // parameters, so with false runEsptouch skips its cancellation and
                        // interrupt handling; 100 is the result count passed on.
                        List<IEsptouchResult> deviceList = runEsptouch(apSsid, apBssid, apPassword,
                                isBssidHidden, isBssidHidden, taskResultCount, provisionTask);

                        // Only the first result decides the outcome: message 0 for success, 1 for
                        // failure, and any exception also posts 1.
                        IEsptouchResult esptouchResult = deviceList.get(0);
                        if (esptouchResult.isSuc()) {
                            resultHandler.sendEmptyMessage(0);
                        } else {
                            resultHandler.sendEmptyMessage(1);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        resultHandler.sendEmptyMessage(1);
                    }

                }
            }).start();

            WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // getFrequency is used only from API 21, so older devices get no 5 GHz warning; the
            // dialog appears while the worker is still running.
            if (Build.VERSION.SDK_INT >= 21) {
                if (isFiveGhz(wifiInfo.getFrequency())) {
                    MessageDialog messageDialog = new MessageDialog(context);
                    messageDialog.setMessage(context.getString(R.string.CurrentIs5GWifi));
                    messageDialog.setType(1);
                    messageDialog.show();
                }
            }
        } else {
            callback.setInfo("please connect your wifi to " + apSsid + " in the system setting.");
            callback.hideProgressDelayed(0);
        }
    }

    /**
     * Does nothing before the first successful beginTask, while esptouchAction is still null.
     */
    public void cancel() {
        synchronized (lock) {
            if (esptouchAction != null) {
                if (!esptouchAction.isCancelled() && !esptouchAction.isStopped()) {
                    esptouchAction.cancel();
                    Log.d(WifiProvisioner.class.getSimpleName(), "mActionDeviceEsptouch.cancel()");
                } else {
                    // mark cancelled so that the next beginTask() aborts
                    Log.d(WifiProvisioner.class.getSimpleName(), "mActionDeviceEsptouch no need to cancel");
                    cancelled = true;
                }
            }
        }
    }

    private class ProvisionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 reports success and offers to continue to lamp setup; message 1 reports
            // failure with a retry label, except in the auto-test product, which shows only "..."
            // and no failure text.
            if (msg.what == 0) {
                String desString = context.getString(R.string.success);
                callback.setInfo(desString + "");
                callback.hideProgressDelayed(0);
                callback.setRetryText(context.getString(R.string.ContinueToConfigLamp));
            } else if (msg.what == 1) {
                // show something for auto test
                if (AppConfig.product ==
                        ConfigEntity.Product_Entity.AWS_AUTO_Test) {
                    callback.hideProgressDelayed(0);
                    callback.setRetryText("...");
                } else {
                    callback.setInfo(context.getString(R.string.failed));
                    callback.hideProgressDelayed(0);
                    callback.setRetryText(context.getString(R.string.TryAgain));
                }

            }

        }
    }
}
