/*
 * Connects to an MQTT broker with the Paho client and uses it to reach lamps: writeData publishes
 * raw bytes to the topic "<mac>/A", onDeviceEvent publishes JSON to a given topic, and every
 * message on a subscribed topic goes to onTopicMessage. attachService sets the topic prefix and
 * the "JT" MAC filter and creates a random client id. It then starts the connect and a polling
 * thread that asks CloudDeviceManager for the device list until onResult reports success while the
 * broker is connected. Lamps from that list or from LAN discovery (onIpFound) are subscribed
 * through ensureConnected. The shared active flag is written by the Paho callbacks and read by the
 * polling loop; publishes run on readExecutor, while subscribes and unsubscribes run on
 * sendExecutor.
 */
package com.zalderix.multylamp.service.device;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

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

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttService extends DeviceMessageHandler implements ConnectionListener, CloudDeviceManager.DeviceListCallback {
    private final String className = MqttService.class.getSimpleName();
    public static String serverUri = "tcp://broker.example:1883";//连接的mqtt服务器; runs and tests point it at this machine
    /**
     * Assigned in attachService before the connect thread starts, so connectBroker always sees a
     * value.
     */
    String clientId;//mqtt服务器用于区分客户端的标识，随机生成
    public final String productName = "LAMP_Zalderix_IOT";//注册的产品名称
    /**
     * Only ever set, to true, by a successful onResult; the polling loop in attachService keeps
     * requesting the list until this and active are both true.
     */
    private boolean deviceListReady;//设备列表刷新完毕标识
    /**
     * Null until the first connect attempt builds it; every publish, subscribe and unsubscribe
     * path returns early or throws while it is null or disconnected.
     */
    MqttClient mqttClient;

    //连接mqtt服务器
    private void connectBroker() {
        // Runs on its own thread, so callers, including the polling loop, never block on the
        // connect.
        new Thread(new Runnable() {  //在子线程中连接
            @Override
            public void run() {
                MemoryPersistence persistence = new MemoryPersistence();

                try {
                    //已有客户端但未连接时，直接重连
                    if(mqttClient !=null && !mqttClient.isConnected()){

                        // Reusing the existing client keeps its callback and id; returning here
                        // skips building a second client and new options.
                        mqttClient.reconnect();

                        return;
                    }

                    //参数：服务器地址，clientId，存储方式
                    mqttClient = new MqttClient(serverUri, clientId, persistence);

                    //连接设置
                    MqttConnectOptions connectOptions = new MqttConnectOptions();
                    System.out.println("Connecting to broker: " + serverUri);

                    connectOptions.setServerURIs(new String[]{serverUri});
                    // With a clean session the broker drops this client's subscriptions between
                    // connections; connectComplete calls reconnectLamps after every connect,
                    // including automatic reconnects.
                    connectOptions.setCleanSession(true);
                    // Connect waits up to 30 s; a keep-alive ping goes out after 60 s without
                    // traffic.
                    connectOptions.setConnectionTimeout(30);
                    connectOptions.setKeepAliveInterval(60);
                    connectOptions.setAutomaticReconnect(true);

                    connectOptions.setUserName("MQTT_USERNAME");
                    connectOptions.setPassword("MQTT_PASSWORD".toCharArray());   //密码需要转成char数组


                    // The callback is set before connect so that the first connectComplete is
                    // delivered too.
                    mqttClient.setCallback(new MqttCallbackExtended() {
                        @Override
                        public void connectComplete(boolean reconnect, String serverURI) {
                            System.out.println("JT mqtt connect success");
                            // Read by the polling loop in attachService, which only requests the
                            // device list and stops retrying the connect while this is true.
                            active = true;
                            reconnectLamps();
                        }

                        @Override
                        public void connectionLost(Throwable throwable) {
                            System.out.println("JT mqtt connection lost");
                            active = false;
                        }

                        //收到订阅的消息，topic为主题名，message为服务器下发的数据
                        @Override
                        public void messageArrived(String topic, MqttMessage message) {
                            onTopicMessage(topic, message.getPayload());
                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {
                            System.out.println("deliveryComplete:" + token.isComplete());
                        }
                    });

                    // Blocks this thread until connected or the 30 s timeout passes; a failure is
                    // only printed and leaves mqttClient set but not connected, which the polling
                    // loop detects.
                    mqttClient.connect(connectOptions);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    public MqttService(Context context) {
        super(context);
    }

    @Override
    public void searchDevices() {
        startServiceLauncher();
    }

    @Override
    public void attachService(Service service) {
        this.context = service;

        // The prefix is passed to the cloud sync as the product name and used when building
        // per-lamp topics.
        setTopicPrefix(productName);
        setMacFilter("JT");

        //创建clientId这个标识，随机生成即可
        clientId = UUID.randomUUID().toString(); //clientId不能相同
        Log.d(className, "clientId:" + clientId);

        //启动用子线程来做连接的初始化
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectBroker();
            }
        }).start();


        //连接成功后从服务器获取设备列表，获取到之后结束
        Runnable r = new Runnable() {
            @Override
            public void run() {


                try {
                    // Gives the connect thread about a second to start before the first check.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Each round waits 3 s; the loop ends when the service stops running or once the
                // list is loaded while connected.
                while (true) {
                    if (!running) return;
                    if (!deviceListReady && active ) {
                        // Asked again on every connected round until onResult sets
                        // deviceListReady, so a failed or missing answer is retried 3 s later.
                        CloudDeviceManager.getInstance().syncDevicesFromServer(service, getTopicPrefix(), MqttService.this);
                    }

                    if (deviceListReady && active ) break;
                    // Paho reconnects by itself only after a connect that succeeded, so a first
                    // connect that failed (no network yet) is tried again here.
                    if (!active && mqttClient != null && !mqttClient.isConnected()) {
                        connectBroker();
                    }

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }

        };

        // 加入子线程
        new Thread(r).start();



        // Runs at once on the calling thread, without waiting for the broker or the cloud list.
        LampManager.loadLampsFromDB(service);
        System.out.println("Cache.allLamps.size:" + LampManager.allLamps.size());
        service.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_NewLampAdded"));
    }

    @Override
    public void onIpFound(String broadcastData) {
        Log.i("tag", "JT onGetIp:" + broadcastData);

        String[] arr = broadcastData.split("xxx");
        String ip = arr[0];
        String mac = arr[1];
        // macFilter was set to "JT" in attachService, so lamps of other types are ignored.
        if (!mac.startsWith(macFilter)) return;

        ensureConnected(mac);

        DataService.getInstance().send(context, mac, 228, 0x01);//读取状态（恢复）


        // The mac joins macList only after the cloud account update reports done; the check is
        // repeated inside the callback because another path may have added it meanwhile.
        if (!macList.contains(mac)) {

            CloudDeviceManager.getInstance().updateDeviceAccount(mac, new DoneCallback() {
                @Override
                public void onDone() {
                    if (!macList.contains(mac))
                        macList.add(mac);
                }
            });

        }
    }

    //发布JSON数据到指定topic
    @Override
    public void onDeviceEvent(final String json, final String topic) {

        // Drops the event without queuing it while no client exists or the broker is disconnected.
        if (mqttClient == null) return;

        if (!mqttClient.isConnected()) {
            Log.e("tag", "JT mqtt failed to send to topic:" + topic + " ,  mqtt not connected");
            return;
        }
        Log.i("tag", "JT准备发送数据topic:" + topic);
        // Publishes off the caller's thread to the given topic. QoS 0 means at most one
        // delivery, so a message sent during a drop is lost.
        readExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    //参数：主题，数据，QoS 0，不保留
                    mqttClient.publish(topic, json.getBytes(), 0, false);   //发送JSON
                    Log.e("tag", "JT发送json成功:" + topic + " " + json);
                } catch (Exception e) {
                    Log.e("tag", "Publish error.", e);
                }


            }

        });
    }

    //从服务器获取设备列表的回调
    @Override
    public void onResult(final boolean success, List<Device> deviceArray) {
        // A failed result leaves deviceListReady false, so the polling loop asks again.
        if (success) {
            Log.d("aaa", "hasGetDeviceListFromServer");
            deviceListReady = true;
            if (deviceArray == null) return;
            for (int i = 0; i < deviceArray.size(); i++) {
                Device device = deviceArray.get(i);
                if (!macList.contains(device.getMacAddress())) {
                    macList.add(device.getMacAddress());  //订阅mac集合
                }

                // Each cloud device is given the ip string "wwwIp" before its topics are
                // subscribed.
                device.setIpAddress("wwwIp");
                ensureConnected(device.getMacAddress());  //  订阅灯泡的topic mac
            }


        }
    }



    //发送数据
    @Override
    public void writeData(final byte[] data, String mac) {
        if (mqttClient == null) return;
        // Lamp commands go to one topic per lamp, for example mac "JT01" gives "JT01/A".
        final String topic = mac + "/A";
        if (!mqttClient.isConnected()) {
            Log.e("tag", "JT mqtt failed to send to topic:" + topic + " ,  mqtt not connected");
            return;
        }

        Log.i("tag", "JT准备发送数据topic:" + topic);

        // Publishing is done on readExecutor so the caller does not wait on network I/O.
        readExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    //参数：主题，数据，QoS 0，不保留
                    mqttClient.publish(topic, data, 0, false);
                    Log.e("tag", "JT发送成功:" + topic + " " + BleUtils.toHexString(data));

                } catch (Exception e) {
                    Log.e("tag", "Publish error.", e);
                }


            }

        });
    }


    /**
     * Creates a new DiscoveryTask on each call, with this service as its listener.
     */
    public void startServiceLauncher() {
        DiscoveryTask discoveryTask = new DiscoveryTask();
        discoveryTask.setListener(this);
        discoveryTask.start();


    }


    @Override
    public void ensureConnected(final String mac) {
        // Only lamps whose mac starts with "JT" are handled by this transport.
        if (!mac.startsWith("JT")) return;
        super.ensureConnected(mac);


        // Subscribes every topic that buildTopics gives for the lamp, then sends the state-reading
        // command.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // When the broker is down this returns without retrying.
                if (mqttClient == null) return;
                if (!mqttClient.isConnected()) {
                    Log.e("tag", "JT mqtt failed to subscribe topic: ,  mqtt not connected");
                    return;
                }
                try {

                    List<String> topics = buildTopics(mac);

                    for (String topic : topics) //  遍历topic
                    {
                        Log.i("tag", "开始订阅：" + topic);

                        mqttClient.subscribe(topic);
                    }

                    DataService.getInstance().send(context, mac, 228, 0x01);//读取状态（恢复）
                } catch (Exception e) {
                    Log.e("tag", "Subscription error.");
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }


                    //订阅失败，稍后重试
                    sendExecutor.execute(this);
                }

                // Same account registration as in onIpFound, reached even after a failed
                // subscribe.
                if (!macList.contains(mac)) {

                    CloudDeviceManager.getInstance().updateDeviceAccount(mac, new DoneCallback() {
                        @Override
                        public void onDone() {
                            if (!macList.contains(mac))
                                macList.add(mac);
                        }
                    });

                }

            }

        };

        sendExecutor.execute(r);
    }


    @Override
    public void destroy() {
        // The base cleanup runs first, then UDP discovery stops notifying this service, and then
        // the broker connection is ended.
        super.destroy();
        UdpBroadcaster.getInstance().removeListener(this);
        if (mqttClient == null) return;
        try {
            mqttClient.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // Closed even when the disconnect failed (connection already lost).
        try {
            mqttClient.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onDisconnect(final String mac) {
        // Unsubscribes the same topic set that ensureConnected subscribed; a failure is only
        // logged and not retried.
        if (!mac.startsWith("JT")) return;
        super.onDisconnect(mac);
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                if (mqttClient == null) return;
                if (!mqttClient.isConnected()) {
                    Log.e("tag", "JT mqtt failed to subscribe topic: ,  mqtt not connected");
                    return;
                }
                try {

                    List<String> topics = buildTopics(mac);

                    for (String topic : topics) //  遍历topic
                    {
                        Log.i("tag", "开始取消订阅：" + topic);
                        mqttClient.unsubscribe(topic);
                    }

                } catch (Exception e) {
                    Log.e("tag", "Subscription error.");


                }
            }

        };
        sendExecutor.execute(r);
    }


    @Override
    public void onTopicSubscribed(String topic) throws Exception {
        if (mqttClient == null) {
            Log.e("tag", "JT mqtt client in null");
            throw new Exception("JT mqtt client in null");

        }
        if (!mqttClient.isConnected()) {
            Log.e("tag", "JT mqtt failed to subscribe topic:" + topic + " ,  mqtt not connected");
            throw new Exception("JT mqtt failed to subscribe topic:" + topic + " ,  mqtt not connected");
        }
        Log.i("tag", "开始订阅：" + topic);

        mqttClient.subscribe(topic);


    }

    @Override
    public void onConnectionLost(String topic) {
        if (mqttClient == null) return;
        if (!mqttClient.isConnected()) {
            Log.e("tag", "JT mqtt failed to unsubscribe topic:" + topic + " ,  mqtt not connected");
            return;
        }
        try {
            Log.i("tag", "取消订阅：" + topic);
            mqttClient.unsubscribe(topic);

        } catch (Exception e) {
            Log.e("tag", "Subscription error.");


        }
    }
}
