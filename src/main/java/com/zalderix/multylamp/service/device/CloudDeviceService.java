/*
 * Connects the app to lamps reached through the GizWifi cloud SDK, building on
 * DeviceMessageHandler, whose buffers, startReader and feedBuffer handle the bytes. attachService
 * loads lamps, registers the SDK listener, logs in anonymously and starts the SDK. It then polls
 * every four seconds to refresh the shared static device list, resync, and retry login while
 * loginState is 0. Each sync subscribes online devices, queues two DataService requests per device
 * and starts a reader for each new MAC. writeData looks up the target device by MAC on
 * readExecutor and writes the bytes under the "binary" key.
 */
package com.zalderix.multylamp.service.device;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.common.codec.HexUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.BleUtils;
import com.zalderix.multylamp.service.DataService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CloudDeviceService extends DeviceMessageHandler {

    /**
     * Set on each synced device. Only the "binary" entry of a successful report is handed to
     * feedBuffer; the "data" entry is only logged.
     */
    protected GizWifiDeviceListener deviceListener = new GizWifiDeviceListener() {
        @Override
        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
            Log.i("", "收到云端数据");
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                if (dataMap.get("data") != null) {
                    // 取data数据
                    ConcurrentHashMap<String, Object> map = (ConcurrentHashMap<String, Object>) dataMap.get("data");
                    byte[] printerStatusObj = (byte[]) map.get("IOT_Lamp");
                    if (printerStatusObj != null) {
                        Log.i("", HexUtil.toHexString(printerStatusObj));
                    }
                }

                if (dataMap.get("binary") != null) {
                    byte[] byteObj = (byte[]) dataMap.get("binary");
                    if (byteObj != null) {
                        Log.e("info", device.getMacAddress() + "收到数据" + "Binary data:" + HexUtil.toHexString(byteObj));
                        // The whole array length is passed, so the handler's buffer for this MAC
                        // receives every byte of the payload.
                        feedBuffer(device.getMacAddress(), byteObj.length, byteObj);
                    }
                }
            }
        }

        @Override
        public void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {
        }

        @Override
        public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
            if (isSubscribed) {
                BleUtils.logError("订阅成功！" + "device.mac:" + device.getMacAddress());
            } else {
                BleUtils.logError("订阅失败！");
            }
        }

        @Override
        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
        }
    };

    /**
     * Discovery replaces the shared list and resyncs. The login result sets loginState, which the
     * polling thread reads to decide whether to log in again.
     */
    private GizWifiSDKListener sdkListener = new GizWifiSDKListener() {
        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            // 这里是发现设备回调
            Log.i("", "发现设备！");
            // This swaps the static reference rather than editing the list, so loops that took a
            // local reference keep iterating the old list undisturbed.
            CloudDeviceService.deviceList = deviceList;
            syncDevices();
        }

        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            if (GizWifiErrorCode.GIZ_SDK_SUCCESS != result) { // 登入未成功
                BleUtils.logError("登陆失败！" + result.ordinal());
                // Only 0 triggers the automatic retry in the polling loop; 3 marks success, and no
                // other value is assigned in this class.
                loginState = 0;
            } else {
                loginState = 3;
                BleUtils.logError("登陆成功!");
            }
        }

        @Override
        public void didBindDevice(GizWifiErrorCode result, String did) {

        }

        @Override
        public void didUnbindDevice(GizWifiErrorCode result, String did) {

        }

        @Override
        public void didChannelIDBind(GizWifiErrorCode result) {

        }
    };

    private final String appId = "YOUR_GIZWITS_APP_ID";
    private final String appSecret = "YOUR_GIZWITS_APP_SECRET";
    private final String productSecret = "YOUR_GIZWITS_PRODUCT_SECRET";
    private final String productKey = "YOUR_GIZWITS_PRODUCT_KEY";

    public CloudDeviceService(Context con) {
        super(con);
    }

    /**
     * Runs on every discovery callback and every polling pass. For online devices it repeats the
     * listener, the subscription and both sends each time; only the reader start is guarded.
     */
    private void syncDevices() {
        Log.e("aaa", "获取到云端设备" + deviceList.size() + "个");
        List<GizWifiDevice> devices = deviceList;
        for (int i = 0; i < devices.size(); i++) {
            final GizWifiDevice device = devices.get(i);
            // A device counts when it is either online or controlled. An offline device gets no
            // listener, no subscription, no requests and no reader.
            if (GizWifiDeviceNetStatus.GizDeviceOnline != device.getNetStatus() && GizWifiDeviceNetStatus.GizDeviceControlled != device.getNetStatus()) {
                Log.e("aaa", "发现离线设备，不做处理");
                continue;
            }
            device.setListener(deviceListener);
            device.setSubscribe(productKey, true);
            String deviceMac = device.getMacAddress();
            String deviceIP = device.getIPAddress();
            Log.e("", "deviceMac:" + deviceMac);
            // These two requests go out for every online device on each sync, so roughly every
            // four seconds while polling runs.
            DataService.getInstance().send(context, deviceMac, 228, 0);
            DataService.getInstance().send(context, deviceMac, 47, 0);

            // A reader is started only when buffers holds nothing for this MAC, so repeated syncs
            // do not start a second reader for the same device.
            if (buffers.get(deviceMac) == null) {
                startReader(deviceMac, deviceIP);
            }

        }
    }

    @Override
    public void searchDevices() {

    }

    @Override
    public void attachService(Service service) {
        Log.i("", "GizBiz start");
        // context must be set before syncDevices, because the DataService sends and the log writes
        // use it.
        context = service;
        LampManager.loadLampsFromDB(service);

        System.out.println("Cache.allLamps.size:" + LampManager.allLamps.size());

        Intent intent = new Intent("com.zalderix.multylamp.service.ACTION_NewLampAdded");
        service.sendBroadcast(intent);

        // The first sync uses whatever list the SDK already holds, before the listener is
        // registered or any login happens.
        deviceList = GizWifiSDK.sharedInstance().getDeviceList();
        syncDevices();

        GizWifiSDK.sharedInstance().setListener(sdkListener);
        GizWifiSDK.sharedInstance().userLoginAnonymous();

        GizWifiSDK.sharedInstance().startWithAppID(service.getApplicationContext(), appId);
        
        // Loops while running is true. Each pass re-registers sdkListener, resyncs from the SDK's
        // list, and logs in again if the last login failed. An interrupt is printed and the loop
        // continues.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(4000);
                        GizWifiSDK.sharedInstance().setListener(sdkListener);
                        deviceList = GizWifiSDK.sharedInstance().getDeviceList();
                        syncDevices();
                        if (loginState == 0) {
                            Log.i("", "检查到登陆失败，再次自动登陆");
                            GizWifiSDK.sharedInstance().userLoginAnonymous();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

    /**
     * Static and shared by every instance. Discovery and polling replace it as a whole, and
     * writeData and syncDevices read it.
     */
    protected static List<GizWifiDevice> deviceList = new ArrayList<>();
    public static int loginState;

    @Override
    public void writeData(final byte[] data, final String deviceMac) {
        Log.i("", "deviceslist.size:" + deviceList.size());
        // This checks the list as it is at call time. The queued task reads deviceList again when
        // it runs, which may be a different list.
        if (deviceList.size() == 0) {
            Log.e("sendError", "error! no device.");
            return;
        }

        // Writes run on readExecutor. The task sleeps 150 ms after each write, so it holds its
        // thread that long whether or not a device matched.
        readExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // One list for the whole loop: discovery and polling replace the shared one.
                List<GizWifiDevice> devices = deviceList;
                for (int i = 0; i < devices.size(); i++) {
                    GizWifiDevice device = devices.get(i);
                    // Only the first device whose MAC matches receives the data. If none matches,
                    // nothing is written or logged.
                    if (device.getMacAddress().equals(deviceMac)) {
                        ConcurrentHashMap<String, Object> writeMap;
                        writeMap = new ConcurrentHashMap<String, Object>();
                        writeMap.put("binary", data);
                        device.write(writeMap, 0);
                        BleUtils.logError(deviceMac + " send success:" + BleUtils.toHexString(data));
                        AppFileUtils.writeLog(context, deviceMac + "发送数据：" + BleUtils.toHexString(data));
                        break;
                    }
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
