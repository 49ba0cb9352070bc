/*
 * Overrides MyApplication so the app starts against this machine: the MQTT broker URI and the
 * broadcast hosts are set before super.onCreate, so anything started there already uses them.
 */
package com;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.espressif.iot.esptouch.EsptouchTask;
import com.zalderix.multylamp.service.device.MqttService;
import com.zalderix.multylamp.service.UdpBroadcaster;

/**
 * Robolectric runs this in place of MyApplication: the same start, with the hosts the app would
 * reach pointed at this machine.
 */
public class TestMyApplication extends MyApplication {
    /** The broker the device tests start. */
    public static final String BROKER = "tcp://127.0.0.1:18830";

    @Override
    public void onCreate() {
        AWSIotMqttManager.brokerUri = BROKER;
        MqttService.serverUri = BROKER;
        UdpBroadcaster.broadcastHost = "127.255.255.255";
        EsptouchTask.targetHost = "127.255.255.255";
        super.onCreate();
    }
}
