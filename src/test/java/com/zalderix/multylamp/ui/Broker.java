/*
 * Starts one mosquitto process on port 18830 for the whole test run and kills it when the JVM
 * exits.
 */
package com.zalderix.multylamp.ui;

import java.net.Socket;

/**
 * Debian's mosquitto on port 18830, the broker that TestMyApplication points the app at: started
 * once for the whole run and stopped when the run ends.
 */
public class Broker {
    private static Process broker;

    public static synchronized void start() throws Exception {
        // A second call does nothing, so every test class may call it.
        if (broker != null) {
            return;
        }
        broker = run(18830);
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
    }

    /** A mosquitto of its own on this port, once it takes connections; the caller stops it. */
    public static Process run(int port) throws Exception {
        Process process = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).inheritIO().start();
        // Probes the port up to 100 times, 50 ms apart, for about 5 seconds, and returns the
        // process either way.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        return process;
    }
}
