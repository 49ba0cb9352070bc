/* Stand-in for Espressif's EspTouch library, which no registry here serves: told of each device that joins. */
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
