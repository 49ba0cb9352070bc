package com.zalderix.multylamp.service;

/**
 * Told of each device found on the LAN, as "<ip>xxx<mac>".
 */
public interface ConnectionListener {
    void onIpFound(String broadcastData);
}
