/*
 * Stand-in for the lamp vendor's account and device servers, which can't be had here: a small
 * HTTP server on this machine that keeps the accounts registered with it (refusing a wrong
 * password) and each account's device list. The app reaches it when AppConfig.hostAddress is set
 * to its address. Answers are {"success", "data", "error"}; any picture under /images/ is a plain
 * placeholder.
 */
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class CloudServer {
    private final Gson gson = new Gson();
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private HttpServer server;

    /** Starts on 127.0.0.1 at the given port (0 picks a free one) and returns the base url. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Registers an account, as the register request does. */
    public synchronized void register(String name, String password) {
        Map<String, String> p = new HashMap<>();
        p.put("name", name);
        p.put("password", password);
        answer("/user/register", p);
    }

    /** Puts a lamp on an account's device list, as a lamp registering itself does. */
    public synchronized void addDevice(String mac, int lampId, String productType, long accountId, String name, int roomId) {
        JsonObject info = new JsonObject();
        info.addProperty("mac", mac);
        info.addProperty("lampId", lampId);
        info.addProperty("name", name);
        info.addProperty("roomId", roomId);
        JsonObject device = new JsonObject();
        device.addProperty("macAddress", mac);
        device.addProperty("deviceId", lampId);
        device.addProperty("productType", productType);
        device.addProperty("user_group_id", accountId);
        device.addProperty("info", info.toString());
        devices.put(mac + "#" + lampId, device);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/images/")) {
            // Every picture the app fetches is a plain placeholder: one grey square.
            BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D pen = picture.createGraphics();
            pen.setColor(Color.GRAY);
            pen.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(read(exchange.getRequestBody())));
        Object answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath(), params);
        }
        byte[] body = gson.toJson(answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String path, Map<String, String> p) {
        String name = p.get("name");
        JsonObject account = byToken(p.get("token"));
        switch (path) {
            case "/user/register":
                if (name == null || name.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
                    return error("Name and password are needed");
                }
                if (accounts.containsKey(name)) {
                    return error("This name is taken");
                }
                JsonObject user = new JsonObject();
                user.addProperty("id", accounts.size() + 1);
                user.addProperty("name", name);
                user.addProperty("email", p.get("email"));
                user.addProperty("password", p.get("password"));
                user.addProperty("mainAccountId", accounts.size() + 1);
                user.addProperty("user_group_id", 0);
                accounts.put(name, user);
                return ok(publicView(user));
            case "/user/login":
                JsonObject known = accounts.get(name);
                if (known == null || !known.get("password").getAsString().equals(p.get("password"))) {
                    return error("Wrong name or password");
                }
                known.addProperty("token", UUID.randomUUID().toString());
                return ok(publicView(known));
            case "/device/getDeviceList":
                if (account == null) {
                    return error("Please log in");
                }
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject device : devices.values()) {
                    if (device.get("user_group_id").getAsLong() == account.get("mainAccountId").getAsLong()
                            && (p.get("productType") == null || p.get("productType").equals(string(device, "productType")))) {
                        list.add(device);
                    }
                }
                return ok(list);
            case "/device/saveOrUpdate":
                JsonObject device = gson.fromJson(p.get("deviceJson"), JsonObject.class);
                devices.put(string(device, "macAddress") + "#" + string(device, "deviceId"), device);
                return ok(null);
            case "/device/deleteDevice":
                if (account == null) {
                    return error("Please log in");
                }
                return devices.remove(p.get("macAddress") + "#" + p.get("deviceId")) != null ? ok(null) : error("No such device");
            case "/device/updateDeviceAccountInfo":
                if (account == null) {
                    return error("Please log in");
                }
                for (JsonObject d : devices.values()) {
                    if (p.get("macAddress") != null && p.get("macAddress").equals(string(d, "macAddress"))) {
                        d.addProperty("user_group_id", account.get("mainAccountId").getAsLong());
                    }
                }
                return ok(null);
            default:
                return error("Unknown request " + path);
        }
    }

    private JsonObject byToken(String token) {
        for (JsonObject account : accounts.values()) {
            if (token != null && account.has("token") && token.equals(account.get("token").getAsString())) {
                return account;
            }
        }
        return null;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject publicView(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", true);
        answer.put("data", data);
        return answer;
    }

    private Map<String, Object> error(String error) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", false);
        answer.put("error", error);
        return answer;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
