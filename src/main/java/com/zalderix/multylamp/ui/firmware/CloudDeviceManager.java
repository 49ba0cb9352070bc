/*
 * Keeps the app's lamp list in step with a remote device service over HTTP. syncDevicesFromServer
 * pulls the account's device list and merges the lamp JSON held in each device into
 * LampManager.allLamps. The other public methods push one lamp, delete it, or bind its MAC address
 * to the current account. Every request needs PermissionUtils.currentUser: a token for the list,
 * delete and account calls, and a nonzero main account id for uploads; without it the method logs
 * and returns without calling its callback. Upload, delete and account binding run on the shared
 * executor, while the list sync calls HttpRequest from the caller's thread.
 */
package com.zalderix.multylamp.ui.firmware;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.Device;
import com.zalderix.multylamp.entity.DeviceNetStatus;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Result;
import com.zalderix.multylamp.helper.TextCodec;
import com.zalderix.multylamp.net.HttpRequest;
import com.zalderix.multylamp.net.JsonHelper;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.service.MqttPublisher;
import com.zalderix.multylamp.service.device.DeviceMessageHandler;
import com.zalderix.multylamp.ui.callback.DoneCallback;
import com.zalderix.multylamp.ui.callback.LoginCallback;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudDeviceManager
{
    private final String tag = CloudDeviceManager.class.getSimpleName();
    private static CloudDeviceManager instance;
    /**
     * A cached pool makes threads on demand and reuses idle ones. It is shared by
     * uploadDeviceWithRoom, deleteDevice and updateDeviceAccount, so several of these requests can
     * run at the same time.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Sends the token and productType as query parameters. On a successful Result it first gives
     * the callback the server's device list as received, before any merging. It then parses each
     * device's info field as a Lamp and matches it against the local lamps with
     * LampManager.isSameLamp. Last, it broadcasts ACTION_NewLampAdded. The callback is not called
     * when the server reports failure.
     */
    public void syncDevicesFromServer(final Context context,String productType, final DeviceListCallback callback)
    {
        if (PermissionUtils.currentUser == null)
        {
            Log.e("aaa", "Permission.user is null");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", PermissionUtils.currentUser.getToken());
        params.put("productType", productType);
        HttpRequest.get("https://www.zalderix.cn/device/getDeviceList", params, new HttpRequest.HttpCallback<Object>()
        {
            @Override
            public void onSuccess(String response, Object extra)
            {
                System.out.println(response);
                // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
                // Device objects for the list elements instead of generic maps.
                Type type = new TypeToken<Result<List<Device>>>()
                {
                }.getType();
                Result<List<Device>> result = JsonHelper.getInstance().getGson().fromJson(response, type);
                if (result.isSuccess())
                {
                    List<Device> deviceList = result.getData();
                    // The callback gets the server's raw list, so lamps added in the loop below
                    // are not yet in allLamps when it runs.
                    if (callback != null) callback.onResult(true, deviceList);
                    for (int i = 0; i < deviceList.size(); i++)
                    {
                        Device device = deviceList.get(i);
                        Log.i("tag", "服务器device.mac:" + device.getMacAddress());

                        // The try is inside the loop, so info that fails to parse skips only that
                        // device and the loop moves on to the next.
                        try
                        {
                            String info = device.getInfo();
                            // A device with empty info gives no Lamp at all and is never added
                            // locally.
                            if (TextUtils.isEmpty(info)) continue;
                            Lamp serverLamp = JsonHelper.getInstance().getGson().fromJson(info, Lamp.class);
                            // When the server copy has no outer group name, the name is filled
                            // from local data by outer group id before the merge, so a merged or
                            // newly added lamp always carries a name lookup.
                            if (TextUtils.isEmpty(serverLamp.getOuterGroupName()))
                                serverLamp.setOuterGroupName(DataService.getOuterGroupName(context, serverLamp.getOuterGroupId()));

                            // Looked up and added in one step with a status packet's lamp (LampManager.upsertLampFromPacket),
                            // as the status query above may be answered meanwhile.
                            synchronized (LampManager.class) {
                            boolean contain = false;
                            for (int j = 0; j < LampManager.allLamps.size(); j++)
                            {
                                Lamp localLamp = LampManager.allLamps.get(j);
                                // isSameLamp decides identity, and the break means only the first
                                // matching local lamp is updated.
                                if (LampManager.isSameLamp(localLamp, serverLamp))
                                {

                                    // Only name, room, group and outer group fields are copied
                                    // onto the local lamp. Its id, connection flag and other
                                    // runtime state stay as they were.
                                    localLamp.setName(serverLamp.getName());
                                    localLamp.setRoomId(serverLamp.getRoomId());
                                    localLamp.setGroupId(serverLamp.getGroupId());
                                    localLamp.setOuterGroupId(serverLamp.getOuterGroupId());
                                    localLamp.setOuterGroupName(serverLamp.getOuterGroupName());

                                    contain = true;
                                    break;
                                }
                            }
                            if (!contain)
                            {
                                System.out.println("服务器中发现新灯具");
                                // A lamp known only to the server gets id 0, an intName from
                                // LampManager.nextFreeIntName rather than the server's value, and
                                // a disconnected flag before it joins allLamps.
                                serverLamp.setId(0L);
                                serverLamp.setIntName(LampManager.nextFreeIntName());
                                serverLamp.setConnected(false);
                                LampManager.allLamps.add(serverLamp);
                                System.out.println("allLamps.size:" + LampManager.allLamps.size());

                            }
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    for (int i = 0; i < LampManager.allLamps.size(); i++)
                    {
                        System.out.println("roomId:" + LampManager.allLamps.get(i).getRoomId());
                    }
                    // The broadcast goes out after every successful fetch, even when no lamp was
                    // added, so receivers should reload the list rather than expect a new entry.
                    Intent intent = new Intent("com.zalderix.multylamp.service.ACTION_NewLampAdded");
                    context.sendBroadcast(intent);

                } else
                {
                    Log.e("tag", "获取服务器灯具失败：" + result.getError());
                }
            }

            @Override
            public void onFailure(String error)
            {

            }
        });

    }

    /**
     * Builds a Device record from the lamp. productType is the topic prefix of the first MQTT
     * handler whose MAC list holds the lamp's MAC. The record is posted as one JSON string under
     * deviceJson, and DoneCallback.onDone runs only when the HTTP call succeeds.
     */
    public void uploadDeviceWithRoom(final Lamp lamp,final int roomId, final DoneCallback callback)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {

                // productType stays empty when no connected handler claims this MAC.
                String productType = "";

                List<DeviceMessageHandler> deviceMessageHandlers = MqttPublisher.getInstance().getDevices();
                for (int j = 0; j < deviceMessageHandlers.size(); j++)
                {
                    if (deviceMessageHandlers.get(j).getMacList().contains(lamp.getMac()))
                    {
                        productType = deviceMessageHandlers.get(j).getTopicPrefix();
                        break;
                    }
                }

                Device device = new Device();
                device.setIpAddress(lamp.getIp());
                device.setMacAddress(lamp.getMac());
                // The ordinal is sent, so reordering the DeviceNetStatus constants changes the
                // number the server receives.
                device.setNetStatus(DeviceNetStatus.DeviceOnline.ordinal());
                device.setProductName(lamp.getName());
                device.setProductType(productType);
                device.setDeviceId(lamp.getLampId());
                // 0 stands for both "no user" and an account id of 0. Either way the upload stops
                // here, with no request made and no callback.
                long mainAccountId=PermissionUtils.currentUser == null ? 0L : PermissionUtils.currentUser.getMainAccountId();
				if(mainAccountId==0){
					Log.e("tag", "未登录用户，终止发送设备操作");
					return;
				}
                device.setUser_group_id(mainAccountId);
                // Serializing and parsing back gives a separate Lamp object, so setting the room
                // below never changes the lamp the caller holds. For example, a lamp in room 3
                // uploaded with roomId 5 sends 5 while the local lamp keeps 3.
                String lampJson=JsonHelper.getInstance().getGson().toJson(lamp);
                Lamp lampCopy=JsonHelper.getInstance().getGson().fromJson(lampJson, Lamp.class);
                lampCopy.setRoomId(roomId);
                String lampInfo = JsonHelper.getInstance().getGson().toJson(lampCopy);
                System.out.println("lampInfo:" + lampInfo);
                device.setInfo(lampInfo);

                String deviceJson= JsonHelper.getInstance().getGson().toJson(device);
                Map<String, String> params = new HashMap<>();
                params.put("deviceJson",deviceJson);
                System.out.println("deviceJson" + deviceJson);
                System.out.println("deviceJson encoding guess:"+ TextCodec.guessEncoding(deviceJson));

                HttpRequest.post("https://www.zalderix.cn/device/saveOrUpdate", params, new HttpRequest.HttpCallback<Object>()
                {
                    @Override
                    public void onSuccess(String response, Object extra)
                    {
                        System.out.println("send device to server success:" + response);
                        if (callback != null) callback.onDone();
                    }

                    @Override
                    public void onFailure(String error)
                    {

                    }
                });
            }
        });



    }

    /**
     * Uploads the lamp under the room it already has.
     */
    public void uploadDevice(final Lamp lamp, final DoneCallback callback)
    {
       uploadDeviceWithRoom(lamp,lamp.getRoomId(),callback);

    }

    /**
     * Deletes the server record, naming the lamp by MAC address and lamp id. The LoginCallback
     * gets (true, null) on success, and (false, message) when the server reports an error or the
     * request itself fails.
     */
    public void deleteDevice(final Lamp lamp, final LoginCallback callback)
    {
        // The user is checked on the caller's thread but read again on the worker thread when the
        // token is put into the parameters.
        if (PermissionUtils.currentUser == null)
        {
            Log.e("aaa", "Permission.user is null");
            return;
        }
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Map<String, String> params = new HashMap<>();
                params.put("token", PermissionUtils.currentUser.getToken());
                params.put("macAddress", lamp.getMac());
                params.put("deviceId", lamp.getLampId() + "");
                HttpRequest.post("https://www.zalderix.cn/device/deleteDevice", params, new HttpRequest.HttpCallback<Object>()
                {
                    @Override
                    public void onSuccess(String response, Object extra)
                    {
                        System.out.println(response);
                        // The raw Result type is enough here because only the success flag and
                        // error text are read.
                        Result result = JsonHelper.getInstance().getGson().fromJson(response, Result.class);
                        if (result.isSuccess())
                        {
                            Log.i("tag", "成功删除云端设备");
                            if (callback != null) callback.onResult(true, null);
                        } else
                        {
                            Log.e("tag", "删除云端设备失败：" + result.getError());
                            if (callback != null) callback.onResult(false, result.getError());
                        }
                    }

                    @Override
                    public void onFailure(String error)
                    {
                        if (callback != null) callback.onResult(false, error);
                    }
                });
            }
        });


    }

    /**
     * Posts the MAC address with the current user's token. onDone runs on any HTTP success without
     * looking at the response body.
     */
    public void updateDeviceAccount(final String macAddress, final DoneCallback callback)
    {
        if (PermissionUtils.currentUser == null)
        {
            Log.e("aaa", "Permission.user is null");
            return;
        }
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Map<String, String> params = new HashMap<>();
                params.put("macAddress", macAddress);
                params.put("token", PermissionUtils.currentUser.getToken());
                HttpRequest.post("https://www.zalderix.cn/device/updateDeviceAccountInfo", params, new HttpRequest.HttpCallback<Object>()
                {
                    @Override
                    public void onSuccess(String response, Object extra)
                    {
                        System.out.println(response);
                        if (callback != null) callback.onDone();
                    }

                    @Override
                    public void onFailure(String error)
                    {

                    }
                });
            }
        });


    }


    /**
     * In the code shown, success is always true and the list is the server's unmerged device list.
     */
    public interface DeviceListCallback
    {
        void onResult(boolean success, List<Device> deviceList);
    }

    /**
     * Makes the instance on the first call and returns that same object on every later call.
     */
    public static CloudDeviceManager getInstance()
    {
        if (instance == null) instance = new CloudDeviceManager();
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an object.
     */
    private CloudDeviceManager()
    {

    }

}
