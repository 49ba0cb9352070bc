/*
 * Stand-in for a lamp, a device that can't be had here. It connects to an MQTT broker as the lamp
 * with this mac, keeps its on/off, brightness, colour, white, mode and name, applies the control
 * frames for its lamp id that it gets on "<mac>A" (AWS IoT) or "<mac>/A" (MQTT) and answers on
 * "<mac>B" with status frames (FE EF LEN CMD ID DATA CHK) that report its type, product type and
 * music flags (bit 0 music, bit 1 microphone) as set before it connects. It keeps the timers
 * that 0xD3 and the plug's 0xB1-0xB4 set and reports them (0xE6), and follows a remote (0x51).
 * It reports its firmware (0x20) and runs an update when told (0x22), reporting the progress (0x23).
 * On the LAN it answers discovery on UDP 7127 from its own address (several lamps share that port,
 * each on its own loopback address, and all take the app's broadcast) and takes the app's
 * connections on TCP 8080, where the same frames come and go, answers the heartbeat (0x2F), and
 * takes a firmware upload on TCP 8082, answering "Success".
 * Its last will goes to "<mac>/lastwill", and it can announce itself on a deviceConfig topic.
 * A new lamp waits to be provisioned: it takes the EspTouch datagram "ssid\nbssid\npassword" on
 * UDP 18266, answers with its mac, joins the broker and announces itself on
 * "deviceConfig/<ssid><password>"; on UDP 7127 it answers "searchDevice" with its mac and keeps
 * the time that {"time":N} sets.
 */
package lamp;

import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.concurrent.CopyOnWriteArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LampDevice {
    public final String mac;
    public final int lampId;
    public volatile boolean on;
    public volatile int lightness = 100;
    public volatile int r = 255, g = 255, b = 255, white;
    public volatile int mode;
    /** White brightness, set by 0xA7. */
    public volatile int lightnessD = 140;
    public volatile int type = 0x94, productType, music;
    /** Timers that 0xD3 set, by type: hour, minute and day mask. */
    public final Map<Integer, int[]> timers = new ConcurrentHashMap<>();
    /** The plug's on- and off-timer (0xB1, 0xB3: three time bytes), null once cleared (0xB2, 0xB4). */
    public volatile int[] onTimer, offTimer;
    /** The newest firmware there is; a lamp made with an older one offers an update. */
    public static final int LATEST_FIRMWARE = 2;
    public volatile int firmware = LATEST_FIRMWARE;
    /** What the app uploaded on TCP 8082 after announcing its length (0x21). */
    public volatile byte[] uploaded;
    private volatile int uploadLength;
    /** How far the firmware update that 0x22 started has come, in percent. */
    public volatile int updateProgress;
    /** Set when 0x51 tells it to follow the remote controller. */
    public volatile boolean followsRemote;
    /** The status saved by "set as default" (0x2D), null until then. */
    public volatile int[] defaults;
    public volatile int state = 1;
    public volatile String name = "";
    /** The network it was given while being provisioned, and the time it was last told. */
    public volatile String wifiName, wifiPassword;
    public volatile long time;
    private final List<DatagramSocket> lan = new CopyOnWriteArrayList<>();
    /** Every control frame received, newest last. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    private volatile MqttClient client;
    /** The app's connection when it reaches this lamp over the LAN (TCP 8080). */
    private volatile OutputStream lanOut;
    /** The app's open connections on TCP 8080. */
    public final List<Socket> lanApps = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> lanServers = new CopyOnWriteArrayList<>();
    /** Replies leave from here: Paho can't publish from inside its own message callback. */
    private final ExecutorService replies = Executors.newSingleThreadExecutor();

    public LampDevice(String mac, int lampId) {
        this.mac = mac;
        this.lampId = lampId;
    }

    public void connect(String brokerUri) throws MqttException {
        client = new MqttClient(brokerUri, "lamp-" + mac + "-" + lampId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        JsonObject will = new JsonObject();
        will.addProperty("macAddress", mac);
        will.addProperty("deviceId", lampId);
        options.setWill(mac + "/lastwill", will.toString().getBytes(), 0, false);
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, final MqttMessage message) {
                replies.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            apply(message.getPayload());
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect(options);
        client.subscribe(new String[]{mac + "A", mac + "/A"});
    }

    /** Waits on this machine for the provisioning datagram, then joins the broker and announces itself. */
    public void awaitProvisioning(final String brokerUri, final String functions) throws IOException {
        listen(18266, null, new Answer() {
            @Override
            public String to(String request) throws Exception {
                String[] parts = request.split("\n", 3);
                if (parts.length < 3) {
                    return null;
                }
                if (client == null) {
                    wifiName = parts[0];
                    wifiPassword = parts[2];
                    connect(brokerUri);
                    announce("deviceConfig/" + wifiName + wifiPassword, functions);
                }
                return mac;
            }
        });
        listen(7127, null, new Answer() {
            @Override
            public String to(String request) {
                if (request.startsWith("{\"time\":")) {
                    time = Long.parseLong(request.replaceAll("\\D", ""));
                }
                return request.equals("searchDevice") ? mac : null;
            }
        });
    }

    /**
     * Serves as a lamp on the LAN at this address: it answers "searchDevice" on UDP 7127 with its
     * mac and takes the app's TCP connection on port 8080, answering each frame there.
     */
    public void serveLan(String address) throws IOException {
        listen(7127, InetAddress.getByName(address), new Answer() {
            @Override
            public String to(String request) {
                return request.equals("searchDevice") ? mac : null;
            }
        });
        final ServerSocket upload = new ServerSocket(8082, 5, InetAddress.getByName(address));
        lanServers.add(upload);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!upload.isClosed()) {
                    try (Socket app = upload.accept()) {
                        byte[] image = new byte[uploadLength];
                        for (int n = 0, read; n < image.length && (read = app.getInputStream().read(image, n, image.length - n)) > 0; n += read) {
                        }
                        uploaded = image;
                        firmware = LATEST_FIRMWARE;
                        app.getOutputStream().write("Success".getBytes());
                    } catch (Exception e) {
                        // the app hung up, or the lamp went away
                    }
                }
            }
        }).start();
        final ServerSocket server = new ServerSocket(8080, 5, InetAddress.getByName(address));
        lanServers.add(server);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket app = server.accept();
                        lanApps.add(app);
                        if (server.isClosed()) {
                            // taken while the lamp went off the LAN, after it hung up on the others
                            app.close();
                            lanApps.remove(app);
                            break;
                        }
                        lanOut = app.getOutputStream();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try (Socket open = app) {
                                    readFrames(open.getInputStream());
                                } catch (Exception e) {
                                    // the app hung up, or the lamp went away
                                }
                                lanApps.remove(app);
                            }
                        }).start();
                    } catch (Exception e) {
                        // the lamp went away
                    }
                }
            }
        }).start();
    }

    /** Goes off the LAN: no more answers, no more connections. */
    public void leaveLan() throws IOException {
        for (DatagramSocket socket : lan) {
            socket.close();
        }
        lan.clear();
        for (ServerSocket server : lanServers) {
            server.close();
        }
        lanServers.clear();
        lanOut = null;
        for (Socket app : lanApps) {
            app.close();
        }
    }

    private void readFrames(InputStream in) throws Exception {
        byte[] buf = new byte[256];
        int length = 0;
        for (int n; (n = in.read(buf, length, buf.length - length)) > 0; ) {
            length += n;
            while (length >= 3 && length >= (buf[2] & 0xff) + 3) {
                int size = (buf[2] & 0xff) + 3;
                byte[] frame = new byte[size];
                System.arraycopy(buf, 0, frame, 0, size);
                System.arraycopy(buf, size, buf, 0, length - size);
                length -= size;
                apply(frame);
            }
        }
    }

    private interface Answer {
        String to(String request) throws Exception;
    }

    /** Answers the datagrams to this port, from the given address or else from the same socket. */
    private void listen(int port, InetAddress from, final Answer answer) throws IOException {
        final DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        final DatagramSocket replies = from == null ? socket : new DatagramSocket(0, from);
        lan.add(socket);
        lan.add(replies);
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[512];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        String reply = answer.to(new String(packet.getData(), 0, packet.getLength()));
                        if (reply != null) {
                            replies.send(new DatagramPacket(reply.getBytes(), reply.length(), packet.getSocketAddress()));
                        }
                    } catch (Exception e) {
                        // closed, or a request it can't take: wait for the next
                    }
                }
            }
        }).start();
    }

    /** Drops off the broker without a goodbye, so that the broker sends the last will. */
    public void crash() throws MqttException {
        client.disconnectForcibly(0, 0, false);
    }

    public void disconnect() throws MqttException, IOException {
        for (DatagramSocket socket : lan) {
            socket.close();
        }
        if (!lanServers.isEmpty()) {
            leaveLan();
        }
        if (client == null) {
            return;
        }
        if (client.isConnected()) {
            client.disconnect();
        }
        client.close();
    }

    /** Tells the app about this new lamp on the topic it listens to while adding lamps. */
    public void announce(String topic, String functions) throws MqttException {
        JsonObject info = new JsonObject();
        info.addProperty("deviceId", lampId);
        info.addProperty("macAddress", mac);
        info.addProperty("functions", functions);
        info.addProperty("firmware", "1.0");
        info.addProperty("iconType", 1);
        client.publish(topic, info.toString().getBytes(), 0, false);
    }

    private synchronized void apply(byte[] frame) throws MqttException {
        if (frame.length < 6 || (frame[0] & 0xff) != 0xfe || (frame[1] & 0xff) != 0xef) {
            return;
        }
        int cmd = frame[3] & 0xff;
        int id = frame[4] & 0xff;
        // 0 and 0xFF address every lamp behind the mac
        if (cmd != 0xe4 && cmd != 0xe6 && id != lampId && id != 0 && id != 0xff) {
            return;
        }
        received.add(frame);
        int[] d = new int[frame.length - 6];
        for (int i = 0; i < d.length; i++) {
            d[i] = frame[5 + i] & 0xff;
        }
        switch (cmd) {
            case 0xa1: // colour: R G B, or warm and cool white
                if (d.length >= 3) {
                    r = d[0];
                    g = d[1];
                    b = d[2];
                    state = 0;
                } else if (d.length == 2) {
                    white = d[1];
                    state = 1;
                }
                on = true;
                break;
            case 0xa2:
                lightness = d[0];
                break;
            case 0xa7:
                lightnessD = d[0];
                break;
            case 0x2d:
                defaults = status();
                return;
            case 0xd3:
                if (d[1] == 0 && d[2] == 0 && d[4] == 0) {
                    timers.remove(d[0]);
                } else {
                    timers.put(d[0], new int[]{d[1], d[2], d[4]});
                }
                sendTimers();
                return;
            case 0xb1:
            case 0xb3:
                int[] parts = {d[0], d[1], d[2]};
                onTimer = cmd == 0xb1 ? parts : onTimer;
                offTimer = cmd == 0xb3 ? parts : offTimer;
                sendTimers();
                return;
            case 0xb2:
                onTimer = null;
                sendTimers();
                return;
            case 0xb4:
                offTimer = null;
                sendTimers();
                return;
            case 0xe6:
                sendTimers();
                return;
            case 0x51:
                followsRemote = true;
                return;
            case 0x20: // firmware query: update there (also the image slot, 1), colour type 0x94, vendor 1, power, version, maker
                byte[] version = ("V1.0." + (firmware + 5) + ".0").getBytes();
                int[] info = new int[version.length + 7];
                info[0] = firmware < LATEST_FIRMWARE ? 1 : 0;
                info[1] = 0x94;
                info[3] = 1;
                info[5] = version.length;
                for (int i = 0; i < version.length; i++) {
                    info[6 + i] = version[i];
                }
                send(0x20, info);
                return;
            case 0x21: // the length of the firmware image that comes next on TCP 8082
                uploadLength = d[0] << 24 | d[1] << 16 | d[2] << 8 | d[3];
                return;
            case 0x22: // start the update and report its progress (0x23) as it goes
                for (int progress = 20; progress <= 100; progress += 40) {
                    updateProgress = progress;
                    send(0x23, updateProgress);
                }
                firmware = LATEST_FIRMWARE;
                return;
            case 0xa3:
                on = d[0] == 0x11;
                break;
            case 0xa5:
                mode = d[0];
                state = 2;
                on = true;
                break;
            case 0x2e:
                if (d.length > 0 && d[0] != 0xff) {
                    byte[] json = new byte[d[0]];
                    for (int i = 0; i < json.length; i++) {
                        json[i] = (byte) d[i + 1];
                    }
                    name = new String(json);
                }
                byte[] text = name.getBytes();
                int[] reply = new int[text.length + 1];
                reply[0] = text.length;
                for (int i = 0; i < text.length; i++) {
                    reply[i + 1] = text[i];
                }
                send(0x2e, reply);
                return;
            case 0xe4:
                break;
            case 0x2f: // heartbeat: answers with its signal strength
                send(0x2f, -40);
                return;
            default:
                return;
        }
        send(0xe4, status());
    }

    /**
     * Reports its timers (0xE6): for the on-timer, off-timer, alarm (type 3) and wake (type 4) a
     * flag, 2 on and 1 off, then the time left as three bytes (hour*65536 + min*256 + sec).
     */
    private void sendTimers() throws MqttException {
        int[] report = new int[16];
        int[][] parts = {onTimer, offTimer, secondsUntil(timers.get(3)), secondsUntil(timers.get(4))};
        for (int i = 0; i < parts.length; i++) {
            report[i * 4] = parts[i] == null ? 1 : 2;
            for (int j = 0; j < 3 && parts[i] != null; j++) {
                report[i * 4 + 1 + j] = parts[i][j];
            }
        }
        send(0xe6, report);
    }

    private static int[] secondsUntil(int[] timer) {
        if (timer == null) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, timer[0]);
        at.set(Calendar.MINUTE, timer[1]);
        at.set(Calendar.SECOND, 0);
        if (!at.after(now)) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        int seconds = (int) ((at.getTimeInMillis() - now.getTimeInMillis()) / 1000);
        return new int[]{(seconds >> 16) & 0xff, (seconds >> 8) & 0xff, seconds & 0xff};
    }

    private int[] status() {
        return new int[]{on ? 0x11 : 0x12, lightness, r, g, b, mode, type, productType, lightnessD, music, white, state};
    }

    private void send(int cmd, int... data) throws MqttException {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) 0xfe;
        frame[1] = (byte) 0xef;
        frame[2] = (byte) (data.length + 3);
        frame[3] = (byte) cmd;
        frame[4] = (byte) lampId;
        int sum = cmd + lampId;
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) data[i];
            sum += (byte) data[i];
        }
        frame[frame.length - 1] = (byte) ((sum ^ 0xff) & 0xff);
        if (lanOut != null) {
            try {
                lanOut.write(frame);
            } catch (IOException e) {
                lanOut = null;
            }
        } else {
            client.publish(mac + "B", frame, 0, false);
        }
    }
}
