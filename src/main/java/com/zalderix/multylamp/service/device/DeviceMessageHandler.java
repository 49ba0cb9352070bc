/*
 * Receives raw bytes from lamps, splits them into framed packets, checks each one, and turns it
 * into lamp model updates plus an app broadcast. Incoming transport messages reach onTopicMessage.
 * It sends device-config and last-will JSON to handleRouterInfo and onLampConnectState, and
 * appends all other payloads to the per-mac ring buffer through feedBuffer. startReader creates
 * that buffer together with a lock object and a ReaderControl, then starts a ReaderTask thread
 * that waits on the lock and calls parsePacket once at least three bytes are buffered. A mac's
 * reader must be started before data for it arrives, and closeReader or destroy must notify the
 * lock so a waiting reader can exit.
 */
package com.zalderix.multylamp.service.device;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.core.LampNames;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.RouterInfo;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.BleUtils;
import com.zalderix.multylamp.helper.ByteRingBuffer;
import com.zalderix.multylamp.helper.WifiHelper;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.firmware.DeviceRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.ex.DbException;

/**
 * This is the base for a device transport. It keeps one buffer, lock, control flag and reader
 * thread per device, all keyed by mac. Subclasses supply searchDevices, attachService and writeData.
 */
public abstract class DeviceMessageHandler {

    private final String logTag = DeviceMessageHandler.class.getSimpleName();

    /**
     * Static, so it is shared by every handler instance; destroy sets it to false.
     */
    public static boolean active;
    /**
     * buffers, locks and controllers share the same mac keys: startReader fills all three together
     * and closeReader removes all three together.
     */
    public Map<String, ByteRingBuffer> buffers = new HashMap<>();
    public Map<String, Object> locks = new HashMap<>();
    public Map<String, ReaderControl> controllers = new HashMap<>();
    /**
     * Shared by every ReaderTask of this handler; once destroy clears it, each reader leaves its
     * loop at the next check.
     */
    public boolean running = true;
    // 托管该服务的service
    public Context context;
    // MQTT消息二级topic
    private String topicPrefix = "lamp";
    // 设备mac地址过滤条件
    protected String macFilter = "lamp";
    /**
     * Only grows here: startReader adds a mac once, and closeReader does not remove it.
     */
    protected List<String> macList = new ArrayList<>();
    ExecutorService readExecutor = Executors.newSingleThreadExecutor();
    ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    private WifiHelper wifiHelper;
    private DbManager dbManager;

    /**
     * The database manager is fetched once here and reused when lamp names are saved and rooms are
     * looked up.
     */
    public DeviceMessageHandler(Context context) {
        this.context = context;
        wifiHelper = new WifiHelper(context);
        dbManager = DatabaseHolder.getInstance().getDatabase(context);
    }

    /**
     * Must be called while holding lock, because it may call lock.wait(). A frame is 0xFE, 0xEF, a
     * length byte, then length more bytes: command, lamp id, length-3 data bytes and a checksum.
     * Bytes read before a failed check stay consumed, so the next call starts at the byte after
     * them.
     */
    private void parsePacket(String topicName, String lamp_mac, ByteRingBuffer buffer, Object lock) throws JSONException, DbException {
        // 接收到的数据内容
        byte[] data;
        Intent intent;
        String remark = "";
        BleUtils.logError("start read message");
        // 包头1 0xfe
        int head1 = (byte) (0xff & buffer.read());
        if (head1 != (byte) 0xfe) {
            remark = "包头1错误！！";
            BleUtils.logError(remark);
            return;
        }
        // 包头2 0xef
        int head2 = (byte) (0xff & buffer.read());
        if (head2 != (byte) 0xef) {
            remark = "包头2错误！！";
            BleUtils.logError(remark);
            return;
        }
        // 长度
        int length = 0xff & buffer.read();
        if (length < 3) {
            remark = "长度错误！！";
            BleUtils.logError(remark);
            return;
        }
        //数据长度变量和获得此变量时数据长度如果是一包数据序列化中分的两次读取,返回数据没办法保证
        while (buffer.size() < length) {
            try {
                Log.e("BlueToothTool", "buffer.size()<length  no more data,waiting");
                lock.wait();
                BleUtils.logError("continue read message");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 命令
        int command = 0xff & buffer.read();
        // 灯具ID
        int lampId = 0xff & buffer.read();
        // length minus command, lamp id and checksum bytes gives the data size, so 4 yields a
        // one-byte array.
        data = new byte[length - 3];
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            data[i] = buffer.read();
            // Data bytes are added as signed values, but only the low eight bits of the total are
            // compared later, so the result matches an unsigned sum.
            sum += data[i];
        }
        // 校验和
        int sum2 = 0xff & buffer.read();

        // 校验：命令 + 灯具ID + 数据之和，再异或0xff
        int sumAndXor = (command + lampId + sum) ^ 0xff;
        // Example: command 0xC1 (193), lamp id 1, data {0x32}: 193+1+50 = 244 = 0xF4, XOR 0xFF =
        // 0x0B, so the last byte must be 0x0B.
        if (sum2 != (sumAndXor & 0xff)) {
            remark = "校验错误！！ 应该为：" + Integer.toHexString(sumAndXor & 0xff);
            BleUtils.logError(remark);
            return;
        }
        remark = "数据格式正确";
        BleUtils.logError(remark);
        intent = new Intent();

        // Each case picks the broadcast action and may update the matching Lamp; cases that set no
        // action still reach the broadcast after the switch.
        switch (command) {
            case 228: // GET_SYSTEM_STATE
                Log.i("", "GET_SYSTEM_STATE");
                String ssid = wifiHelper.getCurrentSsid();
                ssid = ssid == null ? "" : ssid;
                // The SSID is replaced by an empty string when unknown; a true result from the
                // upsert selects the new-lamp action instead of the plain state action.
                boolean isLampAdded = LampManager.upsertLampFromPacket(context, ssid, topicName, lamp_mac, lampId, data);
                if (isLampAdded) {
                    intent.setAction("com.zalderix.multylamp.service.ACTION_NewLampAdded");
                } else {
                    intent.setAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
                }
                break;

            case 144: // 获取灯具类型
                intent.setAction("com.zalderix.multylamp.service.ACTION_LAMP_TYPE");
                Lamp lamp1 = LampManager.findLamp(lampId, lamp_mac);
                // The first data byte is read unsigned as the lamp type; a lamp that is not found
                // is skipped silently.
                if (lamp1 != null)
                    lamp1.setType(0xff & data[0]);
                break;

            case 193: // 获取亮度
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS");
                LampManager.setLightnessFromPacket(lamp_mac, lampId, data);
                break;

            case 199: // 获取彩光亮度
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS");
                LampManager.setColorLightnessFromPacket(lamp_mac, lampId, data);
                break;

            case 196:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_MODE_SPEED");
                break;

            case 195:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_MODE");
                Lamp lampSWMode = LampManager.findLamp(lampId, lamp_mac);
                if (lampSWMode == null)
                    break;
                lampSWMode.setModeId(data[0] & 0xff);
                break;

            case 194:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_COLOR_TEM");
                break;

            case 46:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_LAMP_NAME");
                Lamp lampName = LampManager.findLamp(lampId, lamp_mac);
                if (lampName != null) {
                    // data[0] is the name length and must fit in the bytes after it. For example,
                    // {3,'a','b','c'} gives "abc", while {5,'a'} or a negative length byte logs an
                    // error and returns before any broadcast.
                    if (data.length < 1 || data[0] < 0 || data[0] > data.length - 1) {
                        remark = "名称长度错误！！";
                        BleUtils.logError(remark);
                        return;
                    }
                    byte[] nameBytes = new byte[data[0]];
                    for (int i = 0, j = 0; i < nameBytes.length; i++, j++) {
                        nameBytes[j] = data[j + 1];
                    }
                    // The platform default charset is used, which is UTF-8 on Android.
                    String nameJSONStr = new String(nameBytes);
                    // 旧版本为String名称，新的为json格式的报文
                    if (nameJSONStr.startsWith("{")) {
                        // The JSON form must hold name, groupId, groupName and roomId; a missing
                        // key throws JSONException out of parsePacket, so nothing is saved or
                        // broadcast.
                        JSONObject obj = new JSONObject(nameJSONStr);
                        String lampNewName = obj.getString("name");
                        int outerGroupId = obj.getInt("groupId");
                        String outerGroupName = obj.getString("groupName");
                        int roomId = obj.getInt("roomId");
                        lampName.setName(lampNewName);
                        lampName.setOuterGroupId(outerGroupId);
                        lampName.setOuterGroupName(outerGroupName);
                        // 查询房间出错时，把roomId设置为0
                        try {
                            // roomId is applied only when a Room with that id exists; a failing
                            // query sets the room to 0 instead.
                            Room room = (Room) dbManager.selector(Room.class).where("id", "=", roomId).findFirst();
                            if (room != null) {
                                lampName.setRoomId(roomId);
                            }
                        } catch (Exception ignore) {
                            lampName.setRoomId(0);
                        }
                    } else
                        lampName.setName(new String(nameBytes));
                    // 保存灯具
                    dbManager.saveOrUpdate(lampName);
                } else {
                    Log.e("", "严重错误，获取到灯具名称却没有找到对应灯具");
                }
                break;

            case 166:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_SWITCH_STATE");
                Lamp l = LampManager.findLamp(lampId, lamp_mac);
                if (l != null) {
                    int state = data[0] & 0xff;
                    // Only the value 0x11 means on; any other state byte sets the lamp off.
                    l.setOn(state == 0x11);
                    Log.i("WifiService", "mac:" + lamp_mac + " isOn:" + l.isOn());
                }
                break;

            case 47:
                // Heartbeat: no action is set, so the broadcast after the switch carries only the
                // data extra.
                Lamp lampHCT = LampManager.findLamp(lampId, lamp_mac);
                if (lampHCT != null) {
                    lampHCT.setHeartCheckTime(System.currentTimeMillis());// 记录心跳检测时间
                    // data[0] is passed as a signed byte, so signal values above 0x7F arrive
                    // negative.
                    lampHCT.setRSSI(data[0]);
                    Log.i("", "获取到心跳检测包，lamp最新时间" + lampHCT.getHeartCheckTime() / 1000L);

                    for (int i = 0; i < LampManager.allLamps.size(); i++) {
                        Log.e("", "allLamp中的lamp最新时间:" + LampManager.allLamps.get(i).getHeartCheckTime() / 1000L);
                    }
                } else {
                    Log.e("", "严重错误，获取到心跳包却没有找到对应灯具");
                }
                break;
            case 32:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_UPDATE_INFO");
                // The topic this reader was started with is passed on as the "ip" extra.
                intent.putExtra("ip", topicName);
                intent.putExtra("mac", lamp_mac);
                break;

            case 35:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_UPDATE_PROGRESS");
                intent.putExtra("mac", lamp_mac);
                intent.putExtra("data", data);
                break;

            case 230:
                AppFileUtils.writeLog(context, lamp_mac + "解析e6数据：" + BleUtils.toHexString(data));
                LampManager.updateTimerAndAlarm(lamp_mac, lampId, data);
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_TIMER_INFO");
                break;

            case 81:
                intent.setAction("com.zalderix.multylamp.service.ACTION_REMOTE_CONTROLLER_SET");
                intent.putExtra("mac", lamp_mac);
                break;
            default:
                break;
        }
        // Runs for every packet that passes the checks, including those with no action. For case
        // 35 it overwrites the "data" extra with the same array.
        intent.putExtra("data", data);

        context.sendBroadcast(intent);

        // The log line rebuilds the frame after the header in hex: length, command, lamp id, data
        // bytes and checksum.
        remark = lamp_mac + "解析数据：0x " + Integer.toHexString(length) + " " + Integer.toHexString(command) + " " + Integer.toHexString(lampId) + " ";
        for (int i = 0; i < data.length; i++) {
            remark += " " + Integer.toHexString(0xff & data[i]);
        }
        remark += " " + Integer.toHexString(sum2);
        BleUtils.logError(remark);
    }

    public abstract void searchDevices();

    public abstract void attachService(Service service);
    /**
     * 根据 MAC 地址把数据写入对应的 buffer，并唤醒解析线程
     */
    public synchronized void feedBuffer(String mac, int length, byte[] data) {
        // Data for a mac without a started reader is logged and dropped.
        if (buffers.get(mac) == null) {
            Log.e("", "ERROR!  buffer is null");
            return;
        }
        ByteRingBuffer buffer = buffers.get(mac);
        // Only the first length bytes are written, so length must not exceed data.length.
        for (int i = 0; i < length; i++) {
            buffer.write(data[i]);
        }
        Object lock = locks.get(mac);
        // The notify wakes the reader waiting on this mac's lock, either in ReaderTask.run or
        // inside parsePacket's wait loop.
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Empty here; subclasses can override it to send a reply on the given topic, as
     * handleRouterInfo does for discovery.
     */
    public void onDeviceEvent(String msg, String topic) {
        // 预留空方法以复写
    }

    protected void onTopicMessage(String topic, byte[] data) {
        // Config and last-will topics carry JSON, which is handled directly; any exception is
        // printed and the message dropped.
        if (topic.startsWith("deviceConfig/")) {
            String json = new String(data);
            System.out.println("messageArrived:" + topic + "------" + json);
            try {
                this.handleRouterInfo(json);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (topic.endsWith("lastwill")) {
            String json = new String(data);
            System.out.println("messageArrived:" + topic + "------" + json);
            try {
                this.onLampConnectState(json);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.e("tag", " MQTT收到数据：" + topic + " " + BleUtils.toHexString(data));
            // 去掉topic末尾的后缀，得到buffer对应的键
            String mac = topic.substring(0, topic.contains("/") ? topic.length() - 2 : topic.length() - 1);
            feedBuffer(mac, data.length, data);
        }
    }

    /**
     * 根据 MAC 地址向设备写数据
     *
     * @param bytes 要发送的数据包
     * @param mac   MAC地址
     */
    public abstract void writeData(byte[] bytes, String mac);

    /**
     * 对已发现的设备，启动接收解析线程
     *
     * @param mac 设备MAC地址
     */
    public void ensureConnected(String mac) {
        // A mac that already has a buffer is left alone, so calling this repeatedly starts only
        // one reader.
        if (buffers.get(mac) == null) {
            // This fixed string becomes the reader's topic and is later sent as the "ip" extra for
            // update-info packets.
            String topic = "www.lamp-server.example";
            startReader(mac, topic);
        }
    }

    /**
     * 开启数据接收解析线程
     *
     * @param mac   MAC地址
     * @param topic 地址，解析数据时作为ip随广播发出
     */
    protected void startReader(String mac, String topic) {
        // Calling this for a mac that already has entries replaces its buffer, lock and control;
        // the older thread keeps the previous objects.
        buffers.put(mac, new ByteRingBuffer());
        Object lock = new Object();
        locks.put(mac, lock);
        ReaderControl controllerA = new ReaderControl();
        controllers.put(mac, controllerA);
        // Each mac gets its own plain thread. It exits when running is cleared or its control is
        // marked destroyed and it is woken.
        new Thread(new ReaderTask(topic, mac, lock, controllerA)).start();
        if (!macList.contains(mac)) // 将MAC地址添加到MAC列表
            macList.add(mac);
    }

    public void destroy() {
        Log.i("", "wifi service is destroyed");
        running = false;
        active = false;

        Log.i("WifiService", "locks.size:" + locks.size());
        // Each reader may be blocked in wait(); notifying its lock lets it re-check running and
        // leave its loop.
        for (Object lock : locks.values()) {
            synchronized (lock) {
                lock.notify();// 将每个线程的锁全部释放掉，防止各个线程一直阻塞在wait()中，无法释放资源。
            }
        }
        Log.i("WifiService", "iterator over");
    }

    public void onDisconnect(String mac) {
        // 子类复写
    }

    public void onTopicSubscribed(String topic) throws Exception {
        // 子类复写
    }

    public void onConnectionLost(String mac) {
        // 子类复写
    }

    /**
     * 获取二级topic前缀
     *
     * @return topicPrefix
     */
    public String getTopicPrefix() {
        return topicPrefix;
    }

    /**
     * MAC地址列表
     *
     * @return macList
     */
    public List<String> getMacList() {
        // Returns the live list, so changes made by the caller affect this handler.
        return macList;
    }

    /**
     * 重新连接(订阅) Lamp
     */
    protected void reconnectLamps() {
        for (int i = 0; i < LampManager.allLamps.size(); i++) {
            Lamp lamp = LampManager.allLamps.get(i);
            // Only lamps whose mac contains macFilter belong to this transport. Each one gets a
            // reader if missing and is then sent command 228, which parsePacket handles as
            // GET_SYSTEM_STATE.
            if (lamp.getMac().contains(this.macFilter)) {
                this.ensureConnected(lamp.getMac());
                DataService.getInstance().send(context, lamp.getMac(), 228, 0);
            }
        }
    }

    /**
     * 配置 MQTT消息二级主题 设置
     */
    protected void setTopicPrefix(String topicPrefix) {
        this.topicPrefix = topicPrefix;
    }

    /**
     * 设置 MAC地址-过滤条件
     */
    protected void setMacFilter(String macFilter) {
        this.macFilter = macFilter;
    }

    /**
     * 关闭设备数据接收线程
     *
     * @param mac 设备地址
     */
    protected void closeReader(String mac) {
        try {
            // For a mac without a reader, controllers.get returns null; the exception is caught
            // and printed, and nothing is removed.
            controllers.get(mac).destroyed = true;
            // A reader waiting for bytes is woken, so it sees the flag and ends.
            Object lock = locks.get(mac);
            synchronized (lock) {
                lock.notify();
            }

            // Once the entries are removed, feedBuffer drops further data for this mac until
            // startReader runs again.
            buffers.remove(mac);
            locks.remove(mac);
            controllers.remove(mac);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Parses router-reported device info, creates the Lamp if it is unknown, then marks it online
     * and replies with a discovery status.
     */
    protected void handleRouterInfo(String json) {
        Gson gson = new Gson();
        Log.d(this.logTag, "routerInfo-start parse - json:" + json);
        RouterInfo routerInfo = gson.fromJson(json, RouterInfo.class);
        Log.d(this.logTag, "routerInfo.mac:" + routerInfo.getMacAddress());
        Log.d(this.logTag, "routerInfo.deviceId:" + routerInfo.getDeviceId());
        Log.d(this.logTag, "routerInfo.username:" + routerInfo.getUsername());
        Log.d(this.logTag, "routerInfo.password:***");
        Log.d(this.logTag, "routerInfo.firmware:" + routerInfo.getFirmware());
        String mac = routerInfo.getMacAddress();
        int deviceId = routerInfo.getDeviceId();
        Lamp lamp = LampManager.findLamp(deviceId, mac);
        // A new lamp gets the next free int name, a display name derived from its product type,
        // and a reader through ensureConnected.
        if (lamp == null) {
            lamp = new Lamp();
            lamp.setMac(mac);
            lamp.setIntName(LampManager.nextFreeIntName());
            lamp.setLampId(deviceId);

            // 产品类型
            lamp.setProductType(routerInfo.getIconType());

            // 根据传入的类型代码进行取名字
            String newDeviceName = LampNames.getDeviceName(this.context, lamp.getProductType());
            lamp.setName(newDeviceName);

            // The checks run in order and the first match wins; functions holding both "RGBW" and
            // "WW" give 0x93, and a match on none leaves the default 0x89.
            int deviceTypeCode = 0x89;
            if (routerInfo.getFunctions().contains("RGBWW"))
                deviceTypeCode = 0x94;
            else if (routerInfo.getFunctions().contains("RGBW"))
                deviceTypeCode = 0x93;
            else if (routerInfo.getFunctions().contains("RGB"))
                deviceTypeCode = 0x92;
            else if (routerInfo.getFunctions().contains("WW"))
                deviceTypeCode = 0x91;
            else if (routerInfo.getFunctions().contains("Single"))
                deviceTypeCode = 0x90;
            else if (routerInfo.getFunctions().contains("SWITCH"))
                deviceTypeCode = 0x89;

            lamp.setType(deviceTypeCode);
            // The microphone flag is set only for the exact string "true"; an empty or missing
            // value leaves it unset.
            if (!TextUtils.isEmpty(routerInfo.getIsMusicMoodLight()) && routerInfo.getIsMusicMoodLight().equals("true")) {
                lamp.setHasMai(true);
            }

            LampManager.allLamps.add(lamp);
            ensureConnected(mac);
        }
        // 固件版本
        lamp.setFirmware(routerInfo.getFirmware());
        // 房间和分组ID
        lamp.setRoomId(-1);
        lamp.setGroupId(1);
        lamp.setOuterGroupId(1);
        lamp.setOuterGroupName(DataService.getOuterGroupName(context, 1));
        // 将设备标记为在线状态
        lamp.setConnected(true);
        Intent intent = new Intent("com.zalderix.multylamp.service.ACTION_NewLampAdded");
        context.sendBroadcast(intent);

        // 回复发现状态
        JsonObject discoveryResponse = new JsonObject();
        // The reply {"discovery_status":1} goes through onDeviceEvent, which sends nothing unless
        // a subclass overrides it.
        discoveryResponse.addProperty("discovery_status", 1);
        this.onDeviceEvent(gson.toJson(discoveryResponse), "deviceConfig/" + lamp.getMac());
        DeviceRegistrar registrar = new DeviceRegistrar();
        registrar.registerDevice(this.context, lamp);

    }

    /**
     * Handles a last-will message. The payload must hold macAddress and deviceId, and a broadcast
     * is sent only when a matching lamp is found.
     */
    protected void onLampConnectState(String json) {
        JsonParser parser = new JsonParser();
        JsonObject root = parser.parse(json).getAsJsonObject();
        String mac = root.get("macAddress").getAsString();
        int deviceId = root.get("deviceId").getAsInt();
        Lamp lamp = LampManager.findLamp(deviceId, mac);
        if (lamp != null) {
            lamp.setConnected(false);
            Intent intent = new Intent("com.zalderix.multylamp.service.ACTION_LAMP_CONNECT_STATE_CHANGE");
            context.sendBroadcast(intent);
        }
    }

    protected List<String> buildTopics(String mac) {
        // The receive topic is mac + "B" and the send topic is mac + "/D". onTopicMessage
        // strips these suffixes to get the buffer key back.
        String topicForReceiveMsg = mac + "B";
        String topicForSendMsg = mac + "/D";
        String[] topicsStr = {
                topicForReceiveMsg,
                topicForSendMsg,
                mac + "/lastwill",
        };

        // Returns a new list each call, in the order receive, send and last-will.
        List<String> topics = new ArrayList<>();
        for (String pubTopic : topicsStr) {
            topics.add(pubTopic);
        }
        return topics;
    }
    /**
     * 循环解析线程
     */
    public class ReaderTask implements Runnable {
        /**
         * Holds the same lock object stored in locks for this mac, so feedBuffer's notify reaches
         * this thread.
         */
        private Object lock;
        private String mac;
        private String topic;
        private ReaderControl control;

        public ReaderTask(String topic, String mac, Object lock, ReaderControl control) {
            this.lock = lock;
            this.mac = mac;
            this.topic = topic;
            this.control = control;
        }

        /**
         * Each pass holds the lock, exits if its control is missing or destroyed, waits while
         * fewer than three bytes (header plus length) are buffered, and otherwise parses one
         * frame.
         */
        @Override
        public void run() {
            while (running) {
                synchronized (lock) {
                    if (control == null || control.destroyed) {
                        BleUtils.logError("threadController==null || threadController.destroy  线程结束！");
                        break;
                    }
                    try {
                        ByteRingBuffer buffer = buffers.get(mac);
                        // A null buffer means closeReader has removed this mac; the loop then
                        // comes round to the destroyed check.
                        if (buffer != null) {
                            System.out.println("buffer.size:" + buffer.size());
                            if (buffer.size() < 3) {
                                //数据长度变量和获得此变量时数据长度如果是一包数据序列化中分的两次读取,返回数据没办法保证
                                lock.wait();
                            } else
                                parsePacket(this.topic, mac, buffer, lock);
                        }
                    } catch (Exception e) {
                        // A failing parse (bad JSON, database or buffer error) is printed, and the
                        // thread waits for the next notify before trying again.
                        e.printStackTrace();
                        try {
                            Log.e("BlueToothTool", "no more data,waiting");
                            lock.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            Log.i("", "APUReader thread is closed");
        }
    }

    public class ReaderControl {
        /**
         * Written by closeReader and read by the reader thread inside the same lock.
         */
        public boolean destroyed;
    }
}
