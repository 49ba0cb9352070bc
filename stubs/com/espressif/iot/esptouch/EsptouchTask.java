/*
 * Stand-in for Espressif's EspTouch library, which no registry here serves. The real library
 * hides the wifi name and password in the lengths of broadcast packets; this one sends them
 * plainly as "ssid\nbssid\npassword" over UDP to targetHost:18266 every 500 ms, and takes each
 * reply "<device bssid>" as a device that joined, until enough devices answered, the time is up
 * or the task is interrupted. Lamps and their stand-ins answer on this machine.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    public static String targetHost = "255.255.255.255";
    public static int targetPort = 18266;

    private final byte[] request;
    private final int timeoutMs;
    private IEsptouchListener listener;
    private volatile boolean interrupted;

    /**
     * isSsidHidden and context are ignored here; the real task uses the hidden-ssid flag when it
     * sends.
     */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, int timeoutMs, Context context) {
        this.request = (apSsid + "\n" + apBssid + "\n" + apPassword).getBytes();
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        long end = System.currentTimeMillis() + timeoutMs;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(500);
            InetAddress target = InetAddress.getByName(targetHost);
            byte[] buf = new byte[64];
            // A count of zero or less stops after the first device here, where the real task then
            // keeps waiting for every device until the time is up.
            while (!interrupted && System.currentTimeMillis() < end && results.size() < Math.max(1, expectTaskResultCount)) {
                socket.send(new DatagramPacket(request, request.length, target, targetPort));
                try {
                    DatagramPacket reply = new DatagramPacket(buf, buf.length);
                    socket.receive(reply);
                    String bssid = new String(reply.getData(), 0, reply.getLength()).trim();
                    boolean known = false;
                    for (IEsptouchResult r : results) {
                        known |= r.getBssid().equals(bssid);
                    }
                    if (!known) {
                        IEsptouchResult result = new EsptouchResult(true, bssid, reply.getAddress());
                        results.add(result);
                        if (listener != null) {
                            listener.onEsptouchResultAdded(result);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // nobody answered yet: send again
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (results.isEmpty()) {
            results.add(new EsptouchResult(false, null, null));
        }
        return results;
    }

    @Override
    public void interrupt() {
        interrupted = true;
    }
}
