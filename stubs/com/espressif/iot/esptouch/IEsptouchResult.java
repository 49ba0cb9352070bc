/* Stand-in for Espressif's EspTouch library, which no registry here serves: one device's answer. */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    String getBssid();

    InetAddress getInetAddress();
}
