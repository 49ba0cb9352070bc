/* Stand-in for the Gizwits cloud SDK, a device cloud that can't be had here: a plain stand-in that lets the app run. It knows no devices, so the app finds none through it. */
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiErrorCode {
    /**
     * Only success exists here; the real enum lists many error codes.
     */
    GIZ_SDK_SUCCESS
}
