/*
 * Sends text datagrams to a broadcast host and listens on a fixed local port for replies, handing
 * them to registered listeners. One shared instance owns a single socket bound to listenPort.
 * start() creates that socket lazily and launches a receive thread, and broadcast() calls start()
 * itself before queuing the send on a single-thread executor, so sends leave in call order.
 * Replies that begin with the two-byte 0xFE 0xEF marker go to byte listeners as raw data. All
 * other replies are decoded as text, prefixed with the sender's address and "xxx", and passed to
 * connection listeners. stop() clears the running flag and closes the socket, so a later start()
 * builds a fresh one.
 */
package com.zalderix.multylamp.service;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpBroadcaster {

    /**
     * Volatile so the unlocked first check in getInstance never sees a half-built object.
     */
    private static volatile UdpBroadcaster instance;
    private DatagramSocket socket;
    private DatagramPacket receivePacket;
    private DatagramPacket sendPacket;
    private InetAddress broadcastAddress;

    /**
     * Outgoing packets are addressed to sendPort, while the socket itself is bound to listenPort,
     * so replies must come back to port 7128 to be read.
     */
    private int sendPort = 7127;
    protected int listenPort = 7128;
    private volatile boolean running = true;

    /**
     * Copy-on-write lets the receive thread iterate while other threads add or remove listeners.
     */
    private List<ConnectionListener> stringListeners = new CopyOnWriteArrayList<>();
    private List<BytesListener> bytesListeners = new ArrayList<>();
    private ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    /** Where broadcasts go; runs and tests point it at this machine. */
    public static String broadcastHost = "255.255.255.255";

    private UdpBroadcaster() {
    }

    public void addListener(ConnectionListener listener) {
        // The contains check keeps a listener from being registered twice, so each message reaches
        // it once.
        if (!stringListeners.contains(listener)) {
            stringListeners.add(listener);
        }
    }

    public void removeListener(ConnectionListener listener) {
        stringListeners.remove(listener);
    }

    public boolean hasListener(ConnectionListener listener) {
        return stringListeners.contains(listener);
    }

    public static UdpBroadcaster getInstance() {
        // The first check skips the lock once the instance exists, and the second check inside the
        // lock stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (UdpBroadcaster.class) {
                if (instance == null) {
                    instance = new UdpBroadcaster();
                }
            }
        }
        return instance;
    }

    private void startReceiving() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // Blocks until a datagram arrives. When stop() closes the socket this
                        // throws, the exception is printed below, and the loop ends because
                        // running is already false.
                        socket.receive(receivePacket);
                        // getData returns the single 100-byte array reused for every packet, so
                        // its contents are overwritten by the next receive, and longer datagrams
                        // are cut to 100 bytes.
                        byte[] buff = receivePacket.getData();
                        // binary frames start with 0xFE 0xEF, everything else is treated as text
                        if (buff[0] == (byte) 0xfe && buff[1] == (byte) 0xef) {
                            for (int i = 0; i < bytesListeners.size(); i++) {
                                bytesListeners.get(i).onBytesReceived(buff);
                            }
                        } else {
                            final String msg = new String(buff, 0, receivePacket.getLength());
                            System.out.println("收到返回数据:" + msg + "服务器IP--getAddress:" + receivePacket.getAddress() + "服务器IP--getSocketAddress:" + receivePacket.getSocketAddress());
                            System.out.println("deviceIp:" + receivePacket.getAddress().getHostAddress());
                            final String targetString = receivePacket.getAddress().getHostAddress() + "xxx" + msg;
                            for (int i = 0; i < stringListeners.size(); i++) {
                                stringListeners.get(i).onIpFound(targetString);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void broadcast(final String message) {
        start();
        try {
            // The host is resolved on every call, so a change to broadcastHost takes effect on the
            // next broadcast.
            broadcastAddress = InetAddress.getByName(broadcastHost);
        } catch (Exception e) {
        }
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getBytes uses the platform default charset.
                    byte[] sendBuff = message.getBytes();
                    sendPacket = new DatagramPacket(sendBuff, sendBuff.length, broadcastAddress, sendPort);
                    socket.send(sendPacket);
                    System.out.println("udp发送：" + message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void start() {
        // A non-null socket doubles as the started flag, so repeated calls do nothing until stop()
        // sets it back to null.
        if (socket != null) {
            return;
        }
        try {
            socket = new DatagramSocket(listenPort);
            socket.setBroadcast(true);
            byte[] buff = new byte[100];
            receivePacket = new DatagramPacket(buff, buff.length);
            // Reset to true so that a restart after stop() lets the new receive thread loop.
            running = true;
            startReceiving();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        running = false;
        if (socket == null) {
            return;
        }
        socket.close();
        socket = null;
    }
}
