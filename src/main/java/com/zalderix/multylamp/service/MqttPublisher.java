package com.zalderix.multylamp.service;

import com.zalderix.multylamp.service.device.DeviceMessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The running lamp transports. A frame or message for a mac goes to the transport that knows
 * that mac, or else to the first one.
 */
public class MqttPublisher {
    private static final MqttPublisher instance = new MqttPublisher();
    private final List<DeviceMessageHandler> devices = new CopyOnWriteArrayList<>();

    public static MqttPublisher getInstance() {
        return instance;
    }

    public List<DeviceMessageHandler> getDevices() {
        return devices;
    }

    public void add(DeviceMessageHandler handler) {
        devices.add(handler);
    }

    public DeviceMessageHandler find(String mac) {
        for (DeviceMessageHandler handler : devices) {
            if (handler.getMacList().contains(mac)) {
                return handler;
            }
        }
        return devices.isEmpty() ? null : devices.get(0);
    }

    public void publish(String msg, String mac, String topic) {
        DeviceMessageHandler handler = find(mac);
        if (handler != null) {
            handler.onDeviceEvent(msg, topic);
        }
    }

    public void stop() {
        for (DeviceMessageHandler handler : devices) {
            handler.destroy();
        }
        devices.clear();
    }
}
