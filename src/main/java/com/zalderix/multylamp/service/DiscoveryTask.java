package com.zalderix.multylamp.service;

/**
 * Finds lamps on the LAN: it broadcasts "searchDevice" through UdpBroadcaster every three seconds
 * for half a minute while its listener still listens, and each lamp that answers with its mac
 * reaches the listener as "<ip>xxx<mac>".
 */
public class DiscoveryTask {
    private ConnectionListener listener;

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void start() {
        final UdpBroadcaster broadcaster = UdpBroadcaster.getInstance();
        broadcaster.addListener(listener);
        broadcaster.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 10 && broadcaster.hasListener(listener); i++) {
                    broadcaster.broadcast("searchDevice");
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }
}
