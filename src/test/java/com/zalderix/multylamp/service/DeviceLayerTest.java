/*
 * Drives the app's device layer end to end. A CloudServer supplies the account's device list, an
 * MQTT broker carries the traffic, and a LampDevice connects, reports status and records the
 * frames it receives. Each test logs in through AccountAuth and waits with Looping.until until
 * LampManager shows the lamp connected with the device's values. It then sends commands through
 * DataService and checks both the app side and the device side. The broker starts once per class;
 * the server, lamp list, database and current user are reset per test, and the static host
 * address, product and transport are restored afterwards.
 */
package com.zalderix.multylamp.service;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.TestMyApplication;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.User;
import com.zalderix.multylamp.service.device.DeviceMessageHandler;
import com.zalderix.multylamp.service.device.MqttService;
import com.zalderix.multylamp.ui.Broker;
import com.zalderix.multylamp.ui.Home;
import com.zalderix.multylamp.ui.Looping;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.user.account.AccountAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cloud.CloudServer;
import lamp.LampDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceLayerTest {
    private final CloudServer server = new CloudServer();
    private Context context;
    private LampDevice lamp;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Started once for the whole class, because every test's device and the app's transport
        // share the same broker.
        Broker.start();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DatabaseHolder.resetDatabase();
        LampManager.clearAll();
        // A fresh User becomes the current user, so no login state carries over between tests.
        PermissionUtils.currentUser = new User();
        // Points the app at the address this test's server returns, so the device list and the
        // login come from it.
        AppConfig.hostAddress = server.start(0);
    }

    @After
    public void tearDown() throws Exception {
        if (lamp != null) {
            // Disconnects any LampDevice the test left set, so it does not stay on the shared
            // broker.
            lamp.disconnect();
        }
        DataService.getInstance().stop();
        server.stop();
        AppConfig.hostAddress = "";
        AppConfig.product = ConfigEntity.Product_Entity.AWS_IOT;
    }

    /** Registers and logs in "anna"; her account's id is 1. */
    private void logIn() throws Exception {
        // A one-element array, because a lambda can only write through an effectively final
        // variable.
        final boolean[] done = new boolean[1];
        AccountAuth auth = new AccountAuth(context);
        // Login runs only inside the register callback, so it starts after registration has
        // answered.
        auth.register("anna", "secret", "", (ok, error) -> auth.login("anna", "secret", (ok2, error2) -> done[0] = ok2));
        Looping.until(() -> done[0]);
    }

    private void addToDeviceList(String mac, String productType) {
        // Lists the device for account 1 with the name Desk and room 1; the online check then
        // expects both on the app's lamp.
        server.addDevice(mac, 1, productType, 1, "Desk", 1);
    }

    private Lamp appLamp(String mac) {
        return LampManager.findLamp(1, mac);
    }

    /** The account's lamp comes from the device list, and its status arrives from the lamp. */
    private void lampOfTheAccountIsOnline(String mac, String productType) throws Exception {
        lampOfTheAccountIsOnline(mac, productType, TestMyApplication.BROKER);
    }

    private void lampOfTheAccountIsOnline(String mac, String productType, String broker) throws Exception {
        lamp = new LampDevice(mac, 1);
        lamp.lightness = 77;
        // The device joins the broker before its list entry exists and before login, so it is
        // already there when the app looks for it after logging in.
        lamp.connect(broker);
        addToDeviceList(mac, productType);
        logIn();
        // Waiting for lightness 77 shows that the status came from the device, because 77 is set
        // only on the device.
        Looping.until(() -> appLamp(mac) != null && appLamp(mac).isConnected() && appLamp(mac).getLightness() == 77);
        assertEquals("Desk", appLamp(mac).getName());
        assertEquals(1, appLamp(mac).getRoomId());
    }

    @Test
    public void afterLoginTheAccountsLampComesOnlineAndCommandsReachIt() throws Exception {
        lampOfTheAccountIsOnline("ESP32AA", "LAMP_AWS_IOT");
        // Default rooms are saved before MainActivity is built, so the list has a group for the
        // lamp's row.
        DatabaseHolder.getInstance().getDatabase(context).save(LampManager.createDefaultRooms(context));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper for a second lets posted work fill the list before its first
        // child row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ExpandableListAdapter list = ((ExpandableListView) main.findViewById(R.id.expandableListView)).getExpandableListAdapter();
        View row = list.getChildView(0, 0, false, null, new FrameLayout(main));
        assertEquals("Desk", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(main.getString(R.string.Off), ((TextView) row.findViewById(R.id.info)).getText().toString());

        // Sends 0xa3 with 0x11, colour 10, 20, 30, and lightness 150, in that order. The asserts
        // show that the first command switches the device on, and the wait ends only once the
        // app's lamp reflects the last two commands.
        DataService.getInstance().send(context, "ESP32AA", 0xa3, 1, 0x11);
        DataService.getInstance().send(context, "ESP32AA", 0xa1, 1, 10, 20, 30);
        DataService.getInstance().send(context, "ESP32AA", 0xa2, 1, 150);
        Looping.until(() -> appLamp("ESP32AA").getLightness() == 150 && appLamp("ESP32AA").getB() == 30);
        assertTrue(lamp.on);
        assertEquals(20, lamp.g);
        assertTrue(appLamp("ESP32AA").isOn());
        byte[] colour = null;
        // Keeps the last received frame whose command byte, at index 3, is 0xa1.
        for (byte[] frame : lamp.received) {
            colour = (frame[3] & 0xff) == 0xa1 ? frame : colour;
        }
        // The colour frame starts with 0xfe and has length byte 6, which is three data bytes plus
        // 3. It ends with the checksum: 0xa1 plus id 1 plus 10+20+30 makes 222, and 222 XOR 0xff
        // gives 33.
        assertEquals(0xfe, colour[0] & 0xff);
        assertEquals(6, colour[2]);
        assertEquals((0xa1 + 1 + 60) ^ 0xff, colour[8] & 0xff);
    }

    @Test
    public void aLampsLastWillMarksItOffline() throws Exception {
        lampOfTheAccountIsOnline("ESP32BB", "LAMP_AWS_IOT");
        // The device drops without a clean disconnect, so only the broker's last-will message can
        // tell the app it has gone.
        lamp.crash();
        Looping.until(() -> !appLamp("ESP32BB").isConnected());
        // Cleared so that tearDown does not try to disconnect the crashed device.
        lamp = null;
    }

    @Test
    public void aNewLampAnnouncingItselfIsAddedAndRegisteredWithTheDeviceList() throws Exception {
        logIn();
        // Retries until the first publisher accepts the subscription call; until it is connected,
        // the call throws.
        Looping.until(() -> {
            try {
                MqttPublisher.getInstance().getDevices().get(0).onTopicSubscribed("deviceConfig/homewifi");
                return true;
            } catch (Exception notConnectedYet) {
                return false;
            }
        });
        lamp = new LampDevice("ESP32CC", 1);
        lamp.connect(TestMyApplication.BROKER);
        Thread.sleep(300);
        // Announces the device as RGBWW on the topic the app was told about. The app must add it
        // with type 0x94 and then register it on the server's device list.
        lamp.announce("deviceConfig/homewifi", "RGBWW");
        Looping.until(() -> appLamp("ESP32CC") != null);
        assertEquals(0x94, appLamp("ESP32CC").getType());
        Looping.until(() -> Home.deviceList().contains("ESP32CC"));
    }

    @Test
    public void theMqttProductDiscoversAndControlsItsLampsToo() throws Exception {
        // The transport the app started with is connected first, so that stopping it leaves no
        // connect behind to mark the next one connected.
        Looping.until(() -> DeviceMessageHandler.active);
        // The Test product makes the restarted DataService choose MqttService, as the next assert
        // checks.
        AppConfig.product = ConfigEntity.Product_Entity.Test;
        // The app starts before its broker can be reached, and connects once it can.
        MqttService.serverUri = "tcp://127.0.0.1:18831";
        DataService.getInstance().stop();
        DataService.getInstance().start(context);
        assertTrue(MqttPublisher.getInstance().getDevices().get(0) instanceof MqttService);
        // Gives the app time to try connecting before the broker on port 18831 exists at all.
        Thread.sleep(1500);
        Process late = Broker.run(18831);
        try {
            lampOfTheAccountIsOnline("JT0011", "LAMP_Zalderix_IOT", MqttService.serverUri);
            DataService.getInstance().send(context, "JT0011", 0xa5, 1, 8);
            Looping.until(() -> appLamp("JT0011").getModeId() == 8);
            // After the mode command, the device's state must read 2.
            assertEquals(2, lamp.state);
            lamp.disconnect();
            lamp = null;
        } finally {
            // Stops the transport and the late broker and restores the shared URI even when the
            // test fails, so later tests use the default broker again.
            DataService.getInstance().stop();
            late.destroy();
            MqttService.serverUri = TestMyApplication.BROKER;
        }
    }
}
