package com.zalderix.multylamp.ui;

import java.net.Socket;

/**
 * Debian's mosquitto on port 18830, the broker that TestMyApplication points the app at: started
 * once for the whole run and stopped when the run ends.
 */
public class Broker {
    private static Process broker;

    public static synchronized void start() throws Exception {
        if (broker != null) {
            return;
        }
        broker = new ProcessBuilder("mosquitto", "-p", "18830").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", 18830)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
    }
}
