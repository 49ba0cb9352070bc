package com.zalderix.multylamp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.JsonObject;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.device.AwsIotService;
import com.zalderix.multylamp.service.device.BleGattManager;
import com.zalderix.multylamp.service.device.DeviceMessageHandler;
import com.zalderix.multylamp.service.device.MqttService;
import com.zalderix.multylamp.service.device.SocketService;
import com.zalderix.multylamp.ui.firmware.CloudDeviceManager;

/**
 * Hosts the lamp transport that AppConfig selects, builds the lamp frames
 * FE EF LEN CMD ID DATA CHK and hands each one to the transport that serves its mac.
 */
public class DataService extends Service {
    private static DataService instance;

    public static synchronized DataService getInstance() {
        if (instance == null) {
            instance = new DataService();
        }
        return instance;
    }

    /**
     * The default name of outer group groupId: group 0 holds the ungrouped lamps.
     */
    public static String getOuterGroupName(Context context, int groupId) {
        return groupId == 0 ? context.getString(R.string.Ungrouped) : context.getString(R.string.GroupN, groupId);
    }

    /**
     * Bluetooth builds talk BLE; AWS builds AWS IoT; Test builds a plain MQTT broker; the LAN
     * products (Multi, SingleLamp, HomeCenter, Multi_WIFI_NET) sockets.
     */
    private DeviceMessageHandler createHandler() {
        if (AppConfig.protocol == ConfigEntity.Protocol.Bluetooth) {
            return new BleGattManager(this);
        }
        switch (AppConfig.product) {
            case AWS_IOT:
            case AWS_AUTO_Test:
                return new AwsIotService(this);
            case Test:
                return new MqttService(this);
            default:
                return new SocketService(this);
        }
    }

    /**
     * Starts the transport inside the given application, once. A new application (the host
     * starts the app again) gets a new service.
     */
    public synchronized void start(Context application) {
        if (getBaseContext() != null && getBaseContext() != application) {
            stop();
            instance = new DataService();
            instance.start(application);
            return;
        }
        if (getBaseContext() == null) {
            attachBaseContext(application);
        }
        if (MqttPublisher.getInstance().getDevices().isEmpty()) {
            DeviceMessageHandler handler = createHandler();
            MqttPublisher.getInstance().add(handler);
            handler.attachService(this);
        }
    }

    public void stop() {
        MqttPublisher.getInstance().stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void send(Context context, String mac, int cmd, int lampId, int... data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) 0xfe;
        frame[1] = (byte) 0xef;
        frame[2] = (byte) (data.length + 3);
        frame[3] = (byte) cmd;
        frame[4] = (byte) lampId;
        int sum = cmd + lampId;
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) data[i];
            sum += data[i];
        }
        frame[frame.length - 1] = (byte) ((sum ^ 0xff) & 0xff);
        send(context, frame, mac);
    }

    public void send(Context context, byte[] frame, String mac) {
        DeviceMessageHandler handler = MqttPublisher.getInstance().find(mac);
        if (handler != null) {
            handler.writeData(frame, mac);
        }
    }

    /**
     * Command 0x2E with [length] + {"name","groupId","groupName","roomId"}: the lamp keeps its
     * name, group and room, and answers with them.
     */
    public void sendSaveLampInfoCommand(Context context, Lamp lamp) {
        JsonObject info = new JsonObject();
        info.addProperty("name", lamp.getName());
        info.addProperty("groupId", lamp.getOuterGroupId());
        info.addProperty("groupName", lamp.getOuterGroupName());
        info.addProperty("roomId", lamp.getRoomId());
        byte[] json = info.toString().getBytes();
        int[] data = new int[json.length + 1];
        data[0] = json.length;
        for (int i = 0; i < json.length; i++) {
            data[i + 1] = json[i];
        }
        send(context, lamp.getMac(), 0x2e, lamp.getLampId(), data);
        CloudDeviceManager.getInstance().uploadDevice(lamp, null);
    }
}
