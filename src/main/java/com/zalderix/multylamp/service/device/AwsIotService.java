/*
 * Connects to an AWS IoT MQTT broker with Cognito credentials and relays lamp traffic over it,
 * using topic bookkeeping inherited from DeviceMessageHandler. attachService sets the "ESP32"
 * filter and a random client id, then connects on its own thread. It also starts a poller that
 * asks CloudDeviceManager for the account's devices once connected, and loads cached lamps.
 * Devices reach ensureConnected either from that list through onResult or from local UDP discovery
 * replies through onIpFound. ensureConnected subscribes their topics on sendExecutor, and arriving
 * messages go to onTopicMessage. Every publish or subscribe path checks mqttManager and the
 * inherited active flag, which only the Connected status sets to true.
 */
package com.zalderix.multylamp.service.device;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Regions;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Device;
import com.zalderix.multylamp.helper.BleUtils;
import com.zalderix.multylamp.service.ConnectionListener;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.service.DiscoveryTask;
import com.zalderix.multylamp.service.UdpBroadcaster;
import com.zalderix.multylamp.ui.callback.DoneCallback;
import com.zalderix.multylamp.ui.firmware.CloudDeviceManager;

import java.util.List;
import java.util.UUID;

public class AwsIotService extends DeviceMessageHandler implements ConnectionListener, CloudDeviceManager.DeviceListCallback {

    private static final Regions region = Regions.US_WEST_2; // 根据您的AWS区域设置

    /**
     * Passed to setTopicPrefix in attachService, and handed to the cloud sync as the prefix.
     */
    public final String typeName = "LAMP_AWS_IOT";


    // --- AWS IoT配置 ---
    String clientId;

    AWSIotMqttManager mqttManager;

    CognitoCachingCredentialsProvider credentialsProvider;

    /**
     * Set only by a successful onResult; once it is set while connected, the discovery poller
     * stops.
     */
    private boolean deviceListReceived;


    public AwsIotService(Context context) {
        super(context);
    }

    /**
     * One callback is shared by every subscription and forwards topic and payload to the inherited
     * onTopicMessage.
     */
    AWSIotMqttNewMessageCallback messageCallback = new AWSIotMqttNewMessageCallback() {
        @Override
        public void onMessageArrived(final String topic, final byte[] data) {
            onTopicMessage(topic, data);
        }
    };

    /**
     * The manager is built and connected on a new thread, so attachService returns before a
     * connection exists; mqttManager stays null until that thread assigns it, which is why every
     * sender checks for null.
     */
    private void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 初始化AWS Mobile Client (使用Cognito凭证)
                    credentialsProvider = new CognitoCachingCredentialsProvider(
                            context.getApplicationContext(), // 获取应用上下文
                            "YOUR_IDENTITY_POOL_ID",
                            region
                    );

                    // 初始化MQTT管理器
                    mqttManager = new AWSIotMqttManager(clientId, "iot-endpoint.example");

                    // 设置自动重连
                    mqttManager.setAutoReconnect(true);

                    mqttManager.connect(credentialsProvider, new AWSIotMqttClientStatusCallback() {
                        @Override
                        public void onStatusChanged(final AWSIotMqttClientStatus status, final Throwable throwable) {
                            Log.d("tag", "AWS Status = " + String.valueOf(status));
                            // Cleared first, so every status other than Connected, including
                            // Connecting, leaves the service inactive and blocks publish and
                            // subscribe.
                            active = false;
                            if (status == AWSIotMqttClientStatus.Connecting) {

                            } else if (status == AWSIotMqttClientStatus.Connected) {
                                Log.i("tag", "AWS mqttManager Connected");
                                active = true;
                                // Runs on every move to Connected, including after an automatic
                                // reconnect.
                                reconnectLamps();
                            } else if (status == AWSIotMqttClientStatus.Reconnecting) {

                                Log.d("tag", "AWS Reconnecting");
                                active = false;
                            } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
                                Log.d("tag", "AWS ConnectionLost");
                                active = false;
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.e("tag", "AWS Connection error.", e);
                }
            }
        }).start();
    }

    @Override
    public void searchDevices() {
        startDiscovery();
    }

    @Override
    public void attachService(final Service service) {

        // The service replaces the context used by later DataService sends.
        context = service;

        setTopicPrefix(typeName);
        setMacFilter("ESP32");

        // A new client id is made on every attach, before connect() reads it.
        clientId = UUID.randomUUID().toString(); // 随机ID

        connect();

        // 发现
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Gives the connection a one-second head start before the first check.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (true) {
                    if (running == false) {
                        return;
                    }
                    // Requests the device list again every three seconds while connected until a
                    // successful onResult arrives; while inactive it only waits.
                    if (deviceListReceived == false && active == true) {
                        CloudDeviceManager.getInstance().syncDevicesFromServer(service, getTopicPrefix(), AwsIotService.this);
                    }
                    // The poller ends either here, once the list is received while connected, or
                    // when the inherited running flag is false.
                    if (deviceListReceived == true && active == true) {
                        return;
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(runnable).start();
        //use local cache
        LampManager.loadLampsFromDB(service);


        System.out.println("Cache.allLamps.size:" + LampManager.allLamps.size());
        // Announced right after the cache loads, before any cloud result arrives.
        service.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_NewLampAdded"));
    }

    @Override
    public void onIpFound(String data) {
        Log.i("tag", "AWS onGetIp:" + data);
        String[] ss = data.split("xxx");
        final String ip = ss[0];
        final String mac = ss[1];
        if(!mac.startsWith(macFilter)){
            return;
        }
        ensureConnected(mac);
        // Sends the same 0xe4/0x01 command that ensureConnected sends again after its
        // subscriptions succeed.
        DataService.getInstance().send(context, mac, 0xe4, 0x01);
        // The mac joins macList only after updateDeviceAccount reports done; the check repeated
        // inside the callback covers another path adding it meanwhile.
        if (!macList.contains(mac)) {
            CloudDeviceManager.getInstance().updateDeviceAccount(mac, new DoneCallback() {
                @Override
                public void onDone() {
                    if (!macList.contains(mac)) {
                        macList.add(mac);
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceEvent(final String msg, final String topic) {
        // Publishes the text payload at QoS 0 on readExecutor; when disconnected the message is
        // dropped with only a log line.
        if (mqttManager == null) {
            return;
        }
        Log.i("tag", "AWS准备发送数据topic:" + topic);
        if (!active) {
            Log.e("tag", "AWS mqtt failed to send to topic:" + topic + " ,  mqtt not connected");
            return;
        }
        readExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mqttManager.publishData(msg.getBytes(), topic, AWSIotMqttQos.QOS0);
                    Log.e("tag", "AWS发送成功:" + topic + " " + msg);
                } catch (Exception e) {
                    Log.e("tag", "AWS Publish error.", e);
                }
            }
        });

    }

    @Override
    public void onResult(boolean ok, List<Device> result) {
        if (ok) {
            Log.d("aaa", "AWS hasGetDeviceListFromServer");
            deviceListReceived = true;
            if (result == null) {
                return;
            }
            for (int i = 0; i < result.size(); i++) {
                Device device = result.get(i);
                // Duplicate macs in the result are added to macList once, but every entry is still
                // connected and sent a command.
                if (!macList.contains(device.getMacAddress())) {
                    Log.i("aaa", "AWS mac:" + device.getMacAddress());
                    macList.add(device.getMacAddress());
                }
                // Every device from the cloud list gets "wwwIp" as its address.
                device.setIpAddress("wwwIp");
                ensureConnected(device.getMacAddress());
                // Uses 0x00 as the second byte, where onIpFound and ensureConnected use 0x01.
                DataService.getInstance().send(context, device.getMacAddress(), 0xe4, 0x00);
            }
        }
    }

    @Override
    public void writeData(final byte[] data, String macAddress) {
        if (mqttManager == null) {
            return;
        }
        // Raw bytes go to the mac plus "A": mac "ESP32_01" publishes to "ESP32_01A".
        final String topic = macAddress + "A";
        Log.i("tag", "AWS准备发送数据topic:" + topic);
        if (!active) {
            Log.e("tag", "AWS mqtt failed to send to topic:" + topic + " ,  mqtt not connected");
            return;
        }
        readExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mqttManager.publishData(data, topic, AWSIotMqttQos.QOS0);
                    Log.e("tag", "AWS发送成功:" + topic + " " + BleUtils.toHexString(data));
                } catch (Exception e) {
                    Log.e("tag", "Publish error.", e);
                }
            }
        });
    }

    public void startDiscovery() {
        // Registers this service as the listener, so discovery replies come back through
        // onIpFound.
        DiscoveryTask task = new DiscoveryTask();
        task.setListener(this);
        task.start();
    }

    @Override
    public void ensureConnected(final String mac) {
        // Only macs starting with "ESP32" are handled; others never reach the superclass.
        if (!mac.startsWith("ESP32")) {
            return;
        }
        super.ensureConnected(mac);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mqttManager == null) {
                    return;
                }
                if (!active) {
                    Log.e("tag", "AWS mqtt failed to subscribe to topic: ,  mqtt not connected");
                    return;
                }
                try {
                    // The topics come from the inherited buildTopics for this mac, and each is
                    // subscribed with the shared messageCallback.
                    List<String> topics = buildTopics(mac);
                    for (String topic : topics) {
                        Log.i("tag", "AWS 开始订阅：" + topic);
                        mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0, messageCallback);
                    }
                    DataService.getInstance().send(context, mac, 0xe4, 0x01);
                } catch (Exception e) {
                    Log.e("tag", "AWS Subscription error.", e);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    // After a failed subscribe the same runnable waits three seconds and queues
                    // itself again, so it retries until it succeeds or finds the manager null or
                    // the service inactive.
                    sendExecutor.execute(this);
                }
            }
        };
        sendExecutor.execute(runnable);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Detaches this service from the shared broadcaster before disconnecting MQTT.
        UdpBroadcaster.getInstance().removeListener(this);
        if (mqttManager != null) {
            mqttManager.disconnect();
        }
    }

    @Override
    public void onDisconnect(final String mac) {
        if (!mac.startsWith("ESP32")) {
            return;
        }
        super.ensureConnected(mac);

        // Unsubscribes each topic built for the mac on sendExecutor; errors are only logged, with
        // no retry.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mqttManager == null) {
                    return;
                }
                if (!active) {
                    Log.e("tag", "AWS mqtt failed to subscribe to topic: ,  mqtt not connected");
                    return;
                }
                try {
                    List<String> topics = buildTopics(mac);
                    for (String topic : topics) {
                        Log.i("tag", "AWS 开始订阅：" + topic);
                        mqttManager.unsubscribeTopic(topic);
                    }
                } catch (Exception e) {
                    Log.e("tag", "AWS Subscription error.", e);
                }
            }
        };
        sendExecutor.execute(runnable);
    }

    @Override
    public void onTopicSubscribed(String topic) throws Exception {
        // Unlike the other paths, this one throws on a null manager or an inactive connection, so
        // the caller learns of the failure.
        if (mqttManager == null) {
            throw new Exception("AWS mqtt client in null");
        }
        if (!active) {
            Log.e("tag", "AWS mqtt failed to subscribe topic:" + topic + " ,  mqtt not connected");
            throw new Exception("AWS mqtt failed to subscribe topic:" + topic + " ,  mqtt not connected");
        }
        mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0, messageCallback);
    }

    @Override
    public void onConnectionLost(String topic) {
        // Unsubscribes a single topic on the calling thread, skipping it silently with a log line
        // when there is no manager or no connection.
        if (mqttManager == null) {
            return;
        }
        if (!active) {
            Log.e("tag", "JT mqtt failed to unsubscribe topic:" + topic + " ,  mqtt not connected");
            return;
        }
        try {
            Log.i("tag", "取消订阅：" + topic);
            mqttManager.unsubscribeTopic(topic);
        } catch (Exception e) {
            Log.e("tag", "Subscription error.");
        }
    }
}
