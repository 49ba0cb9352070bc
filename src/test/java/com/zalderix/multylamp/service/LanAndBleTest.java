/*
 * Tests the LAN and Bluetooth LE transports. LAN tests run LampDevice instances serving on
 * loopback addresses. BLE tests wrap Robolectric's shadow GATT objects so that a LampSide records
 * every chunk the app writes, and the test can push the lamp's notifications itself. Most tests
 * set the static AppConfig product or protocol, restart DataService, and wait with Looping.until
 * for LampManager or the screens to catch up. They then drive MainActivity, ControlActivity and
 * the BLE list screens. The frame helper builds the 0xfe 0xef framed packets the app should write,
 * so writes can be compared byte for byte.
 */
package com.zalderix.multylamp.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.helper.AppInfoUtils;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.helper.BleUtils;
import com.zalderix.multylamp.ui.Home;
import com.zalderix.multylamp.ui.Looping;
import com.zalderix.multylamp.ui.activity.BLEDeviceListActivity;
import com.zalderix.multylamp.ui.activity.BackToDeviceListActivity;
import com.zalderix.multylamp.ui.activity.ConfigWifiActivity;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.activity.ControlTest;
import com.zalderix.multylamp.ui.activity.SplashActivity;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.activity.SplashActivity2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import lamp.LampDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanAndBleTest {
    /**
     * Devices a test started; tearDown disconnects whichever of them are set.
     */
    private LampDevice lamp, other;

    @Before
    public void setUp() {
        DatabaseHolder.resetDatabase();
        LampManager.clearAll();
    }

    @After
    public void tearDown() throws Exception {
        Home.closeScreens();
        DataService.getInstance().stop();
        AppConfig.protocol = ConfigEntity.Protocol.WIFI;
        for (LampDevice device : new LampDevice[]{lamp, other}) {
            if (device != null) {
                device.disconnect();
            }
        }
        AppConfig.product = ConfigEntity.Product_Entity.AWS_IOT;
        // Reset so that a Bluetooth-enabling run of the list screen cannot carry its flag into the
        // next test.
        BLEDeviceListActivity.bluetoothEnabledByUser = false;
    }

    /** The app as this LAN product, with one stand-in lamp on the LAN. */
    private Lamp lanLampOf(ConfigEntity.Product_Entity product) throws Exception {
        lamp = new LampDevice("D8F15B01", 1);
        lamp.lightness = 90;
        // The device serves before the transport restarts, so it is already reachable when the
        // restarted transport starts looking.
        lamp.serveLan("127.0.0.1");
        AppConfig.product = product;
        // Stopping and then starting makes the transport pick up the product just set.
        DataService.getInstance().stop();
        DataService.getInstance().start(RuntimeEnvironment.getApplication());
        Looping.until(() -> LampManager.findLamp(1, "D8F15B01") != null && LampManager.findLamp(1, "D8F15B01").isConnected());
        return LampManager.findLamp(1, "D8F15B01");
    }

    @Test
    public void aLanLampIsFoundControlledMarkedOfflineWhenItGoesAndConnectedWhenItComesBack() throws Exception {
        Lamp known = lanLampOf(ConfigEntity.Product_Entity.Multi);
        assertEquals(90, known.getLightness());
        // Lightness 33, sent through DataService, must reach the device itself.
        DataService.getInstance().send(RuntimeEnvironment.getApplication(), "D8F15B01", 0xa2, 1, 33);
        Looping.until(() -> lamp.lightness == 33);

        lamp.leaveLan();
        // Uses the longer bound passed to Looping.until while the app notices that the device has
        // gone.
        Looping.until(30, () -> !known.isConnected());
        // Keeps the device away for a further 30 seconds before it serves again, so the app must
        // find it after a long absence.
        Thread.sleep(30000);
        lamp.serveLan("127.0.0.1");
        Looping.until(40, () -> LampManager.findLamp(1, "D8F15B01").isConnected());
    }

    /** The main screen, over the rooms a first start makes. */
    private static MainActivity mainScreen() throws Exception {
        // The default rooms are saved before the activity is built, so its list has groups to
        // show.
        DatabaseHolder.getInstance().getDatabase(RuntimeEnvironment.getApplication()).save(LampManager.createDefaultRooms(RuntimeEnvironment.getApplication()));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A stand-in lamp on the LAN at this address, with this name. */
    private static LampDevice lanLamp(String mac, String address, String name) throws Exception {
        LampDevice lamp = new LampDevice(mac, 1);
        lamp.name = name;
        // The device starts on, so the first switch in switchAndDim turns it off.
        lamp.on = true;
        lamp.serveLan(address);
        return lamp;
    }

    /** The app started as this product, over the data a first start leaves, up to its main screen. */
    private static MainActivity startedAs(ConfigEntity.Product_Entity product) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The version name and dbVersion are set beforehand, as a previous start leaves them.
        PrefsUtil.putString(context, "versionName", AppInfoUtils.getVersionName(context));
        PrefsUtil.putInt(context, "dbVersion", 142);
        // Rooms are saved only when none exist, so calling this twice in one test does not add a
        // second set.
        if (DatabaseHolder.getInstance().getDatabase(context).findAll(Room.class).isEmpty()) {
            DatabaseHolder.getInstance().getDatabase(context).save(LampManager.createDefaultRooms(context));
        }
        AppConfig.product = product;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the intent the splash screen requested, so it receives
        // whatever extras the splash passed.
        return Robolectric.buildActivity(MainActivity.class, Home.requested(splash, MainActivity.class.getName()).intent).setup().get();
    }

    /** The main screen's row of the lamp with this name, or null. */
    private static View row(MainActivity main, String name) {
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        // Only the child views the list has laid out are checked, so a lamp whose row is not
        // currently drawn yields null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.name);
            if (shown != null && name.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** What the main screen's row of the lamp with this name says of it (On, Off, Offline), or null. */
    private static String shown(MainActivity main, String name) {
        View row = row(main, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.info)).getText().toString();
    }

    /** Opens the lamp's control screen from its row, switches it and dims it there. */
    private static void switchAndDim(MainActivity main, LampDevice lamp) throws Exception {
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        // The row's index among the list's children chooses which row ControlTest opens.
        ControlActivity control = ControlTest.openRow(main, list.indexOfChild(row(main, lamp.name)));
        // The previous power state is kept so the wait can look for a flip, which works whether
        // the lamp started on or off.
        boolean was = lamp.on;
        shadowOf(control).clickMenuItem(200);
        Looping.until(() -> lamp.on != was);
        control.showPage(0);
        View ring = control.findViewById(R.id.seek_bar);
        // Tapping the ring at its left edge, half way down, must set the device's lightness to
        // 150.
        Home.tap(ring, 0, ring.getHeight() / 2f);
        Looping.until(() -> lamp.lightness == 150);
    }

    @Test
    public void twoLanLampsAreListedEachIsControlledAloneAndOneThatGoesIsShownOfflineThenFoundAgain() throws Exception {
        lamp = lanLamp("D8F15B02", "127.0.0.2", "Desk");
        other = lanLamp("D8F15B03", "127.0.0.3", "Bed");
        MainActivity main = startedAs(ConfigEntity.Product_Entity.Multi);
        String on = main.getString(R.string.On);
        // Both rows must show On, the devices' starting state, before any control is used.
        Looping.until(() -> on.equals(shown(main, "Desk")) && on.equals(shown(main, "Bed")));

        switchAndDim(main, lamp);
        // Controlling Desk must leave Bed untouched: Bed is still on and still at lightness 100.
        assertTrue(other.on);
        assertEquals(100, other.lightness);
        switchAndDim(main, other);
        // After Bed is controlled, Desk keeps the off state and lightness 150 it was left with.
        assertFalse(lamp.on);
        assertEquals(150, lamp.lightness);

        other.leaveLan();
        // Only Bed goes offline; Desk still reads Off.
        Looping.until(() -> main.getString(R.string.Offline).equals(shown(main, "Bed")));
        assertEquals(main.getString(R.string.Off), shown(main, "Desk"));
        other.serveLan("127.0.0.3");
        Looping.until(() -> !main.getString(R.string.Offline).equals(shown(main, "Bed")));
        // Bed must be controllable again after it comes back.
        switchAndDim(main, other);
    }

    @Test
    public void afterTheTransportRestartsTheLanLampHoldsOneConnectionAndIsControlled() throws Exception {
        lamp = lanLamp("D8F15B01", "127.0.0.1", "Desk");
        startedAs(ConfigEntity.Product_Entity.Multi);
        // After the first start, the device holds exactly one app connection.
        Looping.until(() -> lamp.lanApps.size() == 1);
        // Launched again, the app starts its transport afresh; the lamp then hears several discoveries.
        MainActivity main = startedAs(ConfigEntity.Product_Entity.Multi);
        // Eight seconds of real time pass while the looper runs, so the repeated discoveries from
        // the second start reach the device before the count is checked.
        long end = System.currentTimeMillis() + 8000;
        Looping.until(() -> System.currentTimeMillis() > end);
        assertEquals(1, lamp.lanApps.size());
        switchAndDim(main, lamp);
    }

    @Test
    public void aFirmwareUploadOverTheLanReachesTheLampWholeAndItsAnswerIsShown() throws Exception {
        lanLampOf(ConfigEntity.Product_Entity.Multi);
        // The device first reports firmware 5, which the app must treat as already up to date.
        lamp.firmware = 5;
        MainActivity main = mainScreen();
        // The update button lives in the main screen's second fragment.
        View update = main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.updateHardware);
        update.performClick();
        Home.confirm();
        // V1.0.10.0 is newer than the app's V1.0.7.0.
        Looping.until(() -> Home.dialogText().contains("您当前已经是最新版本"));
        // With firmware 1, the check must offer one lamp for update, and confirming starts the
        // upload.
        lamp.firmware = 1;
        update.performClick();
        Home.confirm();
        Looping.until(() -> Home.dialogText().contains("1个灯具可以更新"));
        Home.confirm();
        Looping.until(30, () -> lamp.uploaded != null);
        try (InputStream image = main.getAssets().open("D02_RGBWW_user2.bin")) {
            // The device must have received exactly the first 3000 bytes of the asset image, which
            // is read here in a single call.
            byte[] expected = new byte[3000];
            assertEquals(3000, image.read(expected));
            assertArrayEquals(expected, lamp.uploaded);
        }
        // The wait ends only when the dialog reports one lamp updated.
        Looping.until(() -> Home.dialogText().contains("已经更新完成1个"));
    }

    @Test
    public void aSingleLampLampIsFoundAndConnected() throws Exception {
        // The SingleLamp product must find and connect the same device that Multi does.
        assertTrue(lanLampOf(ConfigEntity.Product_Entity.SingleLamp).isConnected());
    }

    /** The lamp's side of the GATT link: every chunk the app writes, in order. */
    private static class LampSide extends BluetoothGattCallback {
        /**
         * The app's own callback. Every event is forwarded to it, and the test also calls it
         * directly to deliver the lamp's notifications.
         */
        final BluetoothGattCallback app;
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /** Takes writes without answering them, as a lamp that has just gone out of reach. */
        boolean silent;

        LampSide(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each chunk is recorded before the app hears that the write finished. When silent is
            // set, the app never hears it, which leaves that lamp's write pending.
            written.write(characteristic.getValue(), 0, characteristic.getValue().length);
            if (!silent) {
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        }
    }

    private static BluetoothGatt lampGatt(BluetoothDevice device, int count) throws Exception {
        // Waits until the app has opened at least count GATT connections to the device and takes
        // the count-th one, so count 2 picks the reconnect.
        Looping.until(() -> shadowOf(device).getBluetoothGatts().size() >= count);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(count - 1);
        // Gives that connection the fff0 service with write and notify characteristics, the notify
        // one carrying the client config descriptor, for the app to find when it discovers
        // services.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUtils.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUtils.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUtils.CLIENT_CONFIG_DESCRIPTOR), 0));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        // Wraps the app's callback in a LampSide. This must happen before notifyConnection, or
        // early writes would not be captured.
        shadowOf(gatt).setGattCallback(new LampSide(shadowOf(gatt).getGattCallback()));
        return gatt;
    }

    private static byte[] frame(int cmd, int id, int... data) {
        // A frame is 0xfe, 0xef, a length byte equal to the data length plus 3, the command, the
        // id, the data, and a checksum: the low byte of (cmd + id + data) XOR 0xff. For
        // frame(0xa2, 1, 50), the length byte is 4, the sum is 213, the checksum is 0x2a, and the
        // frame is seven bytes long.
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) 0xfe;
        frame[1] = (byte) 0xef;
        frame[2] = (byte) (data.length + 3);
        frame[3] = (byte) cmd;
        frame[4] = (byte) id;
        int sum = cmd + id;
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) data[i];
            sum += data[i];
        }
        frame[frame.length - 1] = (byte) ((sum ^ 0xff) & 0xff);
        return frame;
    }

    @Test
    public void aBleLampIsQueriedBecomesALampGetsWholeFramesInOrderAndIsReconnected() throws Exception {
        String address = "00:11:22:33:44:55";
        // A lamp saved before the transport starts is one the Bluetooth transport connects by
        // itself.
        Lamp saved = new Lamp();
        saved.setMac(address);
        saved.setLampId(1);
        saved.setName("Desk");
        DatabaseHolder.getInstance().getDatabase(RuntimeEnvironment.getApplication()).save(saved);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AppConfig.protocol = ConfigEntity.Protocol.Bluetooth;
        DataService.getInstance().stop();
        // The list is cleared after the stop, so the restarted transport builds it from the
        // database alone.
        LampManager.clearAll();
        DataService.getInstance().start(RuntimeEnvironment.getApplication());
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothGatt gatt = lampGatt(device, 1);
        LampSide lamp = (LampSide) shadowOf(gatt).getGattCallback();
        shadowOf(gatt).notifyConnection(address);
        Looping.until(() -> lamp.written.size() > 0);
        // On connect, the app's first write must be the query frame 228 with id 0 and no data: fe
        // ef 03 e4 00 1b.
        assertArrayEquals(frame(228, 0), lamp.written.toByteArray());
        BluetoothGattCharacteristic notify = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(BleUtils.NOTIFY_CHARACTERISTIC_UUID);
        // The app must also have written the enable value to the notify descriptor in order to
        // receive the lamp's reports.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(UUID.fromString(BleUtils.CLIENT_CONFIG_DESCRIPTOR)).getValue());

        notify.setValue(frame(228, 1, 0x11, 120, 10, 20, 30, 0, 0x94, 0, 140, 0, 0, 0));
        // The lamp's status report reaches the app through its callback as a notification, and its
        // lightness of 120 must reach LampManager.
        lamp.app.onCharacteristicChanged(gatt, notify);
        Looping.until(() -> LampManager.findLamp(1, address) != null && LampManager.findLamp(1, address).getLightness() == 120);
        lamp.written.reset();
        Lamp known = LampManager.findLamp(1, address);
        // The long name makes the save-info frame span several writes.
        known.setName("A name long enough to need several chunks");
        DataService.getInstance().send(RuntimeEnvironment.getApplication(), address, 0xa2, 1, 50);
        DataService.getInstance().sendSaveLampInfoCommand(RuntimeEnvironment.getApplication(), known);
        byte[] command = frame(0xa2, 1, 50);
        // Waits until more than the 7-byte lightness frame plus 60 bytes have been written; the
        // sleep then lets any trailing chunks land.
        Looping.until(() -> lamp.written.size() > command.length + 60);
        Thread.sleep(200);
        byte[] sent = lamp.written.toByteArray();
        // The lightness command must come first and whole, directly followed by the save frame
        // with command 0x2e.
        assertArrayEquals(command, Arrays.copyOf(sent, command.length));
        assertEquals(0x2e, sent[command.length + 3]);
        // The save frame's length byte plus 3 must equal every byte written after the command, so
        // the save frame arrived whole, with nothing interleaved and nothing after it.
        assertEquals((sent[command.length + 2] & 0xff) + 3, sent.length - command.length);

        shadowOf(gatt).notifyDisconnection(address);
        Looping.until(() -> !known.isConnected());
        // After the drop, the app must open a second GATT connection and write on it again.
        BluetoothGatt again = lampGatt(device, 2);
        LampSide back = (LampSide) shadowOf(again).getGattCallback();
        shadowOf(again).notifyConnection(address);
        Looping.until(() -> back.written.size() > 0);
    }

    @Test
    public void aBleLampThatDropsMidWriteAndStaysAwayHoldsUpNeitherTheOthersCommandsNorItsReconnect() throws Exception {
        // Both lamps are saved before the transport starts, so both get connected.
        String[] addresses = {"00:11:22:33:44:61", "00:11:22:33:44:62"};
        LampSide[] sides = new LampSide[2];
        BluetoothGatt[] gatts = new BluetoothGatt[2];
        for (String address : addresses) {
            Lamp saved = new Lamp();
            saved.setMac(address);
            saved.setLampId(1);
            DatabaseHolder.getInstance().getDatabase(RuntimeEnvironment.getApplication()).save(saved);
        }
        BluetoothAdapter adapter = bluetoothProduct();
        for (int i = 0; i < 2; i++) {
            gatts[i] = lampGatt(adapter.getRemoteDevice(addresses[i]), 1);
            LampSide side = sides[i] = (LampSide) shadowOf(gatts[i]).getGattCallback();
            shadowOf(gatts[i]).notifyConnection(addresses[i]);
            Looping.until(() -> side.written.size() > 0);
        }
        // Lamp 0 now takes writes without acknowledging them, and then drops mid-write.
        sides[0].silent = true;
        sides[0].written.reset();
        DataService.getInstance().send(RuntimeEnvironment.getApplication(), addresses[0], 0xa2, 1, 50);
        Looping.until(() -> sides[0].written.size() > 0);
        shadowOf(gatts[0]).notifyDisconnection(addresses[0]);
        sides[1].written.reset();
        // Lamp 1's command must still arrive as exactly one frame while lamp 0's write stays
        // unanswered.
        DataService.getInstance().send(RuntimeEnvironment.getApplication(), addresses[1], 0xa2, 1, 60);
        Looping.until(() -> sides[1].written.size() > 0);
        assertArrayEquals(frame(0xa2, 1, 60), sides[1].written.toByteArray());

        shadowOf(gatts[1]).notifyDisconnection(addresses[1]);
        // Lamp 1's reconnect must still be attempted: lampGatt waits for its second connection.
        lampGatt(adapter.getRemoteDevice(addresses[1]), 2);
    }

    @Test
    public void bluetoothThatTheListTurnedOnStaysOnForConnectAllAndGoesOffWhenTheAppCloses() throws Exception {
        // Building and destroying the list screen without Bluetooth support must complete.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(BLEDeviceListActivity.class).create().destroy();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        BluetoothAdapter adapter = bluetoothProduct();
        shadowOf(adapter).setEnabled(false);
        AppConfig.product = ConfigEntity.Product_Entity.Multi;
        ActivityController<BLEDeviceListActivity> screen = Robolectric.buildActivity(BLEDeviceListActivity.class).setup();
        // The user accepts the enable request, the adapter then really turns on, and the screen
        // resumes.
        shadowOf(screen.get()).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        shadowOf(adapter).setEnabled(true);
        screen.pause().resume();
        scanned(adapter, "00:11:22:33:44:71");
        // Chooses menu item 1 and confirms it while the scanned lamp is listed.
        shadowOf(screen.get()).clickMenuItem(1);
        Home.confirm();
        screen.pause().stop().destroy();
        // Bluetooth that the list turned on stays on after the screen is gone, and goes off only
        // when DataService stops.
        assertTrue(adapter.isEnabled());
        DataService.getInstance().stop();
        assertFalse(adapter.isEnabled());
    }

    /** Hands this lamp to every running LE scan, as the phone's adapter would. */
    private static BluetoothDevice scanned(BluetoothAdapter adapter, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The name uses the address from index 15 onward, so 00:11:22:33:44:71 shows as
        // Jellyfish_71.
        shadowOf(device).setName("Jellyfish_" + address.substring(15));
        // Calls every LE scan callback registered on the adapter, with RSSI -50 and an empty scan
        // record.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(device, -50, new byte[0]);
        }
        return device;
    }

    /**
     * Taps the listed lamp; the splash screen connects it (after the saved lamps that a restarted
     * transport connects first), the lamp reports, the app opens.
     */
    private LampSide tapConnectAndOpen(Activity list, BluetoothDevice device, int gattCount, BluetoothDevice... saved) throws Exception {
        ListView rows = list.findViewById(R.id.lv_bleList);
        Looping.until(() -> rows.getAdapter().getCount() > 0);
        int row = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Finds the row whose adapter item is this device; the last match wins, and the result
            // is -1 if there is none.
            row = device.equals(rows.getAdapter().getItem(i)) ? i : row;
        }
        rows.performItemClick(rows.getChildAt(row), row, 0);
        Intent next = Home.requested(list, SplashActivity2.class.getName()).intent;
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class, next).setup().get();
        // Saved lamps are connected first, each on its second GATT connection after the restart.
        for (BluetoothDevice lamp : saved) {
            shadowOf(lampGatt(lamp, 2)).notifyConnection(lamp.getAddress());
        }
        BluetoothGatt gatt = lampGatt(device, gattCount);
        LampSide lamp = (LampSide) shadowOf(gatt).getGattCallback();
        shadowOf(gatt).notifyConnection(device.getAddress());
        // The app's first write shows the link is ready. The lamp's status report is then pushed,
        // after which the splash screen is expected to request MainActivity.
        Looping.until(() -> lamp.written.size() > 0);
        BluetoothGattCharacteristic notify = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(BleUtils.NOTIFY_CHARACTERISTIC_UUID);
        notify.setValue(frame(228, 1, 0x11, 120, 10, 20, 30, 0, 0x94, 0, 140, 0, 0, 0));
        lamp.app.onCharacteristicChanged(gatt, notify);
        Home.requested(splash, MainActivity.class.getName());
        return lamp;
    }

    private BluetoothAdapter bluetoothProduct() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is enabled before the transport restarts, so the transport starts with it on.
        shadowOf(adapter).setEnabled(true);
        AppConfig.protocol = ConfigEntity.Protocol.Bluetooth;
        DataService.getInstance().stop();
        DataService.getInstance().start(RuntimeEnvironment.getApplication());
        return adapter;
    }

    @Test
    public void aBleLampGetsTheWifiAndAnotherLampCanBePickedAndBothAreListed() throws Exception {
        // The first lamp is one the app knows from before (renamed once, so it has its row).
        Lamp known = new Lamp();
        known.setMac("00:11:22:33:44:77");
        known.setLampId(1);
        known.setRoomId(1);
        known.setOuterGroupId(1);
        known.setName("Desk");
        DatabaseHolder.getInstance().getDatabase(RuntimeEnvironment.getApplication()).save(known);
        BluetoothAdapter adapter = bluetoothProduct();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ScanResult home = new ScanResult();
        home.SSID = "homewifi";
        // The single scan result, homewifi, is the network the Wi-Fi screen lists at position 0.
        shadowOf(wifi).setScanResults(Collections.singletonList(home));
        BLEDeviceListActivity list = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();
        BluetoothDevice first = scanned(adapter, "00:11:22:33:44:77");
        LampSide lamp = tapConnectAndOpen(list, first, 1);

        MainActivity main = mainScreen();
        ExpandableListView lamps = main.findViewById(R.id.expandableListView);
        // Waits for a second child view and long-presses it; menu choice 4 then leads to the Wi-Fi
        // configuration screen.
        Looping.until(() -> lamps.getChildAt(1) != null);
        lamps.getOnItemLongClickListener().onItemLongClick(lamps, lamps.getChildAt(1), 1, 0);
        Home.choose(4);
        ConfigWifiActivity config = Robolectric.buildActivity(ConfigWifiActivity.class,
                Home.requested(main, ConfigWifiActivity.class.getName()).intent).setup().get();
        ListView networks = config.findViewById(R.id.lv_bleList);
        networks.performItemClick(networks.getChildAt(0), 0, 0);
        // Clears earlier writes so that only the Wi-Fi frame is checked.
        lamp.written.reset();
        // Too short: nothing is sent and the screen stays for another try.
        Home.enter("short");
        assertFalse(config.isFinishing());
        networks.performItemClick(networks.getChildAt(0), 0, 0);
        Home.enter("pässwort9");
        // The wait ends once at least 26 bytes are written and the command byte is 0xf1.
        Looping.until(() -> lamp.written.size() >= 26 && (lamp.written.toByteArray()[3] & 0xff) == 0xf1);
        assertTrue(config.isFinishing());
        // The SSID's 8 bytes sit at offset 6. The password sits at offset 15 as 10 UTF-8 bytes,
        // because ä takes two bytes among nine characters.
        assertEquals("homewifi", new String(lamp.written.toByteArray(), 6, 8));
        assertEquals("pässwort9", new String(lamp.written.toByteArray(), 15, 10, StandardCharsets.UTF_8));

        shadowOf(main).clickMenuItem(R.id.menu_add);
        // After the app was restarted no lamp is chosen: the list starts empty.
        BackToDeviceListActivity.selectedDevice = null;
        BackToDeviceListActivity back = Robolectric.buildActivity(BackToDeviceListActivity.class,
                Home.requested(main, BackToDeviceListActivity.class.getName()).intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The list must start empty, with no earlier lamp carried over.
        assertEquals(0, ((ListView) back.findViewById(R.id.lv_bleList)).getChildCount());
        BluetoothDevice second = scanned(adapter, "00:11:22:33:44:88");
        // The known first lamp reconnects on its second GATT connection before the new lamp
        // connects on its first.
        tapConnectAndOpen(back, second, 1, first);
        assertEquals(second, BackToDeviceListActivity.selectedDevice);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh main screen must list both lamps in group 0.
        assertEquals(2, ((ExpandableListView) main.findViewById(R.id.expandableListView)).getExpandableListAdapter().getChildrenCount(0));
    }
}
