/*
 * Reaches lamps over plain TCP sockets on the local Wi-Fi, keeping one socket per MAC in a
 * concurrent map. Discovery results arrive in onIpFound. For the SingleLamp product they are
 * re-broadcast, and the receiver connects once; for the other listed products a socket is opened,
 * or reopened when the IP changed. Each SocketConnector thread connects to port 8080, sends
 * start-up queries, then feeds incoming bytes to feedBuffer and reconnects after any read error.
 * attachService loads lamps for the current SSID, registers the receiver, repeats discovery every
 * 15 s and the status query every 4.5 s, and starts a heartbeat thread. That thread shuts down the
 * input of silent lamps, which pushes their readers into reconnecting. All loops stop once the
 * inherited running flag is false.
 */
package com.zalderix.multylamp.service.device;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.BleUtils;
import com.zalderix.multylamp.helper.WifiHelper;
import com.zalderix.multylamp.service.ConnectionListener;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.service.DiscoveryTask;
import com.zalderix.multylamp.service.UdpBroadcaster;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocketService extends DeviceMessageHandler implements  ConnectionListener {

    private WifiHelper wifiHelper;
    /**
     * Compared on each Wi-Fi CONNECTED event so lamps are reloaded from the database only when the
     * network name changes.
     */
    private String currentSsid = "";
    public SocketService(Context context) {
        super(context);
    }

    /**
     * An entry is added only after a connect succeeds and removed when its connector gives up, so
     * a missing entry lets discovery start a new connection.
     */
    private Map<String, Socket> sockets = new ConcurrentHashMap<>();



    /**
     * Covers Wi-Fi state changes, a request to rerun discovery, and lamps found for the SingleLamp
     * product.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction("com.zalderix.multylamp.service.IP_INIT");
        intentFilter.addAction("wifiServiceGetLampUDPInfo");

        return intentFilter;
    }

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                System.out.println("网络状态改变");
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A disconnect is only logged; lamp states are updated by the socket and heartbeat
                // threads.
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    System.out.println("wifi网络连接断开");
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    System.out.println("连接到网络 " + wifiInfo.getSSID());
                    String ssid = wifiHelper.getCurrentSsid();
                    if (!ssid.equals(currentSsid)) {

                        // Switches the cached lamp list to the lamps saved for the new network,
                        // then notifies listeners of the changed connection state.
                        LampManager.loadLampsFromDBByWifiName(context, ssid);
                        currentSsid = ssid;
                        context.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_LAMP_CONNECT_STATE_CHANGE"));
                   }
                }
            } else if ("com.zalderix.multylamp.service.IP_INIT".equals(action)) {

                // Starts a fresh discovery round on request.
                startDeviceService();
            } else if ("wifiServiceGetLampUDPInfo".equals(action)) {
                // A SingleLamp lamp found on the LAN: connect to it once.
                String mac = intent.getStringExtra("mac");
                if (sockets.get(mac) == null) {
                    addSocket(intent.getStringExtra("ip"), mac);
                }
            }


        }
    };

    @Override
    public void searchDevices() {
        startDeviceService();
    }

    @Override
    public void attachService(Service service) {
        this.context = service;

        //按当前连接的wifi加载灯泡

        wifiHelper =new WifiHelper(service);
        // Lamps are loaded only when an SSID is available.
        currentSsid = wifiHelper.getCurrentSsid();
        if (currentSsid != null) LampManager.loadLampsFromDBByWifiName(service, currentSsid);



        service.registerReceiver(wifiReceiver, createIntentFilter());
        service.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_NewLampAdded"));


        startDeviceService();

        // new Handler() binds to the Looper of the thread calling attachService, so that thread
        // needs one; discovery first repeats after 4 s, then every 15 s.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Once running is false the runnable is not posted again, which ends the cycle.
                if (running) {
                    startDeviceService();
                    new Handler().postDelayed(this, 15000);
                }
            }
        };
        new Handler().postDelayed(r, 4000);

        scheduleStatusQuery(service); //定时“刷新”进程

        //----------------------------------------------

        startHeartbeatMonitor(service); //  开启心跳检测
    }




    /**
     * 定时向各灯泡发送刷新状态的命令
     */
    public void scheduleStatusQuery(final Context context) {

        // Every 4.5 s sends command 47 to each distinct lamp MAC, then posts itself again while
        // running, so there is at most one pending round per call chain.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //遍历灯泡，给灯泡发送刷新状态的命令
                List<String> macs = LampManager.getDistinctMacs();
                for (int i = 0; i < macs.size(); i++) {
                    DataService.getInstance()
                            .send(context, macs.get(i),
                                    47, 0x00);
                }

                if (running) {
                    scheduleStatusQuery(context);
                }
            }


        }, 4500);

    }

    @Override
    public void onIpFound(String broadcastData) {

        String[] arr = broadcastData.split("xxx");
        String ip = arr[0];
        String mac = arr[1];

        DataService.getInstance().send(context, mac, 228, 0);


        // SingleLamp hands the find to the receiver, which connects only if no socket exists; the
        // listed multi-lamp products connect here and also reconnect on an IP change.
        if (AppConfig.product == ConfigEntity.Product_Entity.SingleLamp) {
            Intent intent = new Intent("wifiServiceGetLampUDPInfo");
            intent.putExtra("ip", ip);
            intent.putExtra("mac", mac);

            context.sendBroadcast(intent);
        } else if (AppConfig.product == ConfigEntity.Product_Entity.Multi
                || AppConfig.product == ConfigEntity.Product_Entity.HomeCenter
                || AppConfig.product == ConfigEntity.Product_Entity.Multi_WIFI_NET
                || AppConfig.product == ConfigEntity.Product_Entity.Test
        ) {
            if (sockets.get(mac) == null) {
                addSocket(ip, mac);
            } else {

                //ip变化时重新建立连接
                String socketIp = sockets.get(mac).getInetAddress().getHostAddress();
                BleUtils.logError("hostAddress:" + socketIp + " ip:" + ip);
                if (!socketIp.equals(ip)) {

                    addSocket(ip, mac);

                }
            }


            if (AppConfig.product == ConfigEntity.Product_Entity.HomeCenter) {
                //当扫描到家居中心时，就变更当前的wifi名称
                LampManager.currentWifiName = mac;
            }


        }
    }
    /**
     * The reader for the mac is started before the connector thread, which then fills the socket
     * map.
     */
    public void addSocket(String ip, String mac) {
        Log.i(SocketService.class.getName(), "addNewSocket ip:" + ip);

        startReader(mac, ip);

        new Thread(new SocketConnector(ip, mac)).start();



    }
    /**
     * One instance per lamp connection; its loop connects, reads until an error, and connects
     * again until running is false or eight retries have failed.
     */
    private class SocketConnector implements Runnable {
        private String ip;
        private String mac;

        public SocketConnector(String ip, String mac) {
            this.ip = ip;
            this.mac = mac;
        }

        /**
         * Reused for every read; only the first lenght bytes of each read are new.
         */
        private byte[] readBuffer = new byte[30];

        @Override
        public void run() {
            int count = 0;
            while (running) {

                // Each attempt first reports the lamp as disconnected and clears active, including
                // reconnects after a read error.
                Intent intent = new Intent("com.zalderix.multylamp.service.ACTION_GATT_DISCONNECTED");
                context.sendBroadcast(intent);
                active = false;
                Socket socket = null;

                Log.i("", "begin create Socket-ip:" + ip);

                //------------

                try {
                    // The lock on the class makes connect attempts to all lamps happen one at a
                    // time, each waiting up to 1 s.
                    synchronized (SocketConnector.class) {
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(ip, 8080), 1 * 1000);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    //--------------------------   开始清空相同IP的连接状态
                    List<Lamp> lamps = LampManager.getLampsByIp(ip);
                    for (int i = 0; i < lamps.size(); i++) {
                        lamps.get(i).setConnected(false);
                    }
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                    }

                    //重试次数达到上限后结束该线程
                    final int maxCount = 8;
                    // count is reset after each successful connect, so the limit counts failures
                    // in a row. Failures at count 0–7 retry; the ninth failure ends the thread,
                    // about 9×1 s + 8×2 s = 25 s when nothing answers.
                    if (maxCount == count) {
                        BleUtils.logError("ip:" + ip + " Couldn't connect socket after " + count + " times, close this thread");

                        Intent intent1 = new Intent("com.zalderix.multylamp.service.ACTION_GATT_CONNECT_TIME_OUT");
                        context.sendBroadcast(intent1);
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        closeReader(mac);
                        // Forgotten, so the lamp is connected anew once discovery finds it again.
                        sockets.remove(mac);
                        break;
                    }
                    // Logs only for retries after the first failure.
                    if (count > 0 && count < maxCount) {
                        BleUtils.logError("ip:" + ip + " Couldn't connect socket; retrying after timeout.");
                    }
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException interruptedException) {
                    }
                    count++;
                    continue;
                }




                Log.i("aaa", "socket connect successful--ip:" + mac);
                active = true;
                // Resetting the counter gives a dropped connection a full set of retries again.
                count = 0;

                Intent connectedIntent = new Intent("com.zalderix.multylamp.service.ACTION_GATT_CONNECTED");
                context.sendBroadcast(connectedIntent);
                // Stored only now, so writeData finds the socket only after a successful connect;
                // an older socket for the same mac is replaced.
                sockets.put(mac, socket);

                DataService.getInstance().send(context, mac, 228, 0x00);//（刷新）
                DataService.getInstance().send(context, mac, 230, 0x00);//（刷新）

                if (AppConfig.product == ConfigEntity.Product_Entity.HomeCenter) {
                    //同步当前时间
                    Calendar c = Calendar.getInstance();
                    int week = c.get(Calendar.DAY_OF_WEEK);
                    int h = c.get(Calendar.HOUR_OF_DAY);
                    int m = c.get(Calendar.MINUTE);
                    int s = c.get(Calendar.SECOND);


                    // Sends the phone's current weekday, hour, minute and second; DAY_OF_WEEK runs
                    // from 1 for Sunday to 7 for Saturday, so Tuesday 14:05:30 is sent as 3, 14,
                    // 5, 30.
                    DataService.getInstance().send(context, mac, 209, 0x00, week, h, m, s);


                }


                DataService.getInstance().send(context, mac, 46, 0x00, 0xff);

                try {
                    InputStream inputStream = socket.getInputStream();
                    int lenght;
                    while (running) {
                        // Blocks until data arrives; with a non-empty buffer read returns at least
                        // 1, or -1 at end of stream, which the else branch treats as a dead
                        // connection.
                        lenght = inputStream.read(readBuffer);

                        BleUtils.logError(mac + "收到数据：" + BleUtils.toHexString(readBuffer));
                        AppFileUtils.writeLog(context, mac + "收到数据：" + BleUtils.toHexString(readBuffer));
                        if (lenght > 0) {
                            feedBuffer(mac, lenght, readBuffer);
                        } else {
                            BleUtils.logError("count error !!! count = " + lenght + " now restart socket");

                            // Closing and throwing sends control to the catch below, which marks
                            // the lamps disconnected; the outer loop then connects again.
                            socket.close();
                            throw new RuntimeException("socket error");
                        }

                    }


                } catch (Exception ex) {
                    // Also reached when the heartbeat thread shuts down this socket's input or
                    // destroy closes it.
                    BleUtils.logError("检测到异常，即将重新建立连接");

                    ex.printStackTrace();
                    //--------------------------
                    List<Lamp> lamps = LampManager.getLampsByIp(ip);
                    for (int i = 0; i < lamps.size(); i++) {
                        lamps.get(i).setConnected(false);
                    }

                }
            }

            // Reached when running turns false or after the retry limit breaks the loop.
            BleUtils.logError("socket thread is closed");
        }
    }



    @Override
    public void writeData(final byte[] data, final String mac) {
        // Runs on readExecutor; with no socket for the mac the data is dropped, and a write error
        // is only logged.
        readExecutor.execute(new Runnable(){

            @Override
            public void run() {
                if (mac == null) return;
                Socket socket = sockets.get(mac);
                if (socket == null) return;

                try {
                    socket.getOutputStream().write(data);
                    socket.getOutputStream().flush();

                    BleUtils.logError(mac + "发送数据：" + BleUtils.toHexString(data));
                    // The millisecond clock modulo 10000 keeps its last four digits, e.g.
                    // 1712345676789 gives 6789, to order nearby sends in the log.
                    AppFileUtils.writeLog(context, mac + "发送数据：" + BleUtils.toHexString(data) + " "+ System.currentTimeMillis() % 10000);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    BleUtils.logError(mac + " send error!!! ：" + BleUtils.toHexString(data));
                }
            }
        });
    }



    /**
     * Each call starts a new DiscoveryTask with this service as its listener; the same kind of
     * task is built for every product.
     */
    public void startDeviceService() {

        DiscoveryTask discoveryTask;
        if (AppConfig.product == ConfigEntity.Product_Entity.HomeCenter)
            discoveryTask = new DiscoveryTask();
        else {
            discoveryTask = new DiscoveryTask();
        }
        discoveryTask.setListener(this);
        discoveryTask.start();

    }

    /**
     * Every 10 s checks each cached lamp: a lamp with heartCheckTime 0 has never sent a heartbeat
     * and is skipped; one whose last heartbeat is more than 10 s old, e.g. 100 s against a check
     * at 112 s, is marked disconnected.
     */
    public void startHeartbeatMonitor(final Context context) {
        Thread r = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    Log.i("", "心跳检测并获取系统状态");

                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Long currentTime = System.currentTimeMillis();
                    Lamp lamp;
                    Socket socket;
                    boolean shouldSendBroadcast = false;
                    for (int i = 0; i < LampManager.allLamps.size(); i++) {
                        lamp = LampManager.allLamps.get(i);
                        if (lamp.getHeartCheckTime() == 0) {
                            //尚未收到过心跳，跳过
                        } else if (currentTime - lamp.getHeartCheckTime() > 10 * 1000) {

                            Log.i("", "检测到与服务器的连接已经断开---currentTime:" + (currentTime / 1000) + "  lastCommandTIme:" + (lamp.getHeartCheckTime() / 1000));
                            lamp.setConnected(false);
                            // Restarting its clock keeps the lamp from being flagged again for
                            // another 10 s.
                            lamp.setHeartCheckTime(System.currentTimeMillis());




                            socket = sockets.get(lamp.getMac());
                            if (socket != null) {
                                try {
                                    // Shutting down input makes the connector's blocked read
                                    // return -1, so that thread closes the socket and reconnects.
                                    socket.shutdownInput();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            shouldSendBroadcast = true;
                        }
                    }

                    // At most one state-change broadcast per round, however many lamps were
                    // flagged.
                    if (shouldSendBroadcast)
                        context.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_LAMP_CONNECT_STATE_CHANGE"));
                }
            }
        });
        r.start();
    }

    @Override
    public void destroy() {
        super.destroy();

        // The receiver registered in attachService is removed, and UDP discovery stops notifying
        // this service.
        context.unregisterReceiver(wifiReceiver);
        UdpBroadcaster.getInstance().removeListener(this);




        for (Socket socket : sockets.values()) {
            if (socket != null) {
                System.out.println("socket is preparing close");
                try {
                    // Closing a socket makes its reader's blocked read throw, moving that
                    // connector into its catch.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.out.println("socket is closed");
            }
        }

        // Emptied so that no later write reaches a closed socket.
        sockets.clear();
    }

}
