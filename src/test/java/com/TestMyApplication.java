package com;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.espressif.iot.esptouch.EsptouchTask;
import com.zalderix.multylamp.service.UdpBroadcaster;

/**
 * Robolectric runs this in place of MyApplication: the same start, with the hosts the app would
 * reach pointed at this machine.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        AWSIotMqttManager.brokerUri = "tcp://127.0.0.1:1883";
        UdpBroadcaster.broadcastHost = "127.0.0.1";
        EsptouchTask.targetHost = "127.0.0.1";
        super.onCreate();
    }
}
