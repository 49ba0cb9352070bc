package com.zalderix.multylamp.service;

/**
 * Told of each binary lamp frame (starting FE EF) received on the LAN.
 */
public interface BytesListener {
    void onBytesReceived(byte[] data);
}
