/*
 * Robolectric tests of adding lamps to the account. Each one fakes the phone's WiFi state through
 * the shadow WifiManager and ConnectivityManager. It then drives the screens started from the main
 * screen's add item, checking what the simulated `LampDevice` objects received and what the app
 * stored. `onWifi` and `enterWifi` set up the network and the first screen. `smartConfig` adds the
 * product switch and the service restart that the SmartConfig tests need before logging in.
 * Screens are reached by taking the intent each activity started with `Home.requested` and opening
 * it with `Home.open`, so the order of clicks and opens must follow the app's own flow.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.TestMyApplication;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.Home;
import com.zalderix.multylamp.ui.HomeTest;
import com.zalderix.multylamp.ui.Looping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lamp.LampDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddLampsTest extends HomeTest {

    /** The phone is on this WiFi network, and it is the one network it sees. */
    private void onWifi(String ssid) {
        // Sets the connection info to this SSID with a fixed BSSID. The scan results are replaced
        // by a single entry, so calling `onWifi` again makes the phone see only the new network.
        WifiManager wifi = (WifiManager) home.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult seen = new ScanResult();
        seen.SSID = ssid;
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));
        ConnectivityManager network = (ConnectivityManager) home.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected WiFi network. The arguments are detailed state, network type,
        // subtype 0, available true and state.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** From the main screen's add item: the WiFi name and password, then Next. */
    private InputWifiActivity enterWifi(MainActivity main, String ssid, String password) throws Exception {
        // The add menu item must start `InputWifiActivity`; its intent is then opened as a real
        // activity.
        shadowOf(main).clickMenuItem(R.id.menu_add);
        InputWifiActivity input = Home.open(InputWifiActivity.class, Home.requested(main, InputWifiActivity.class.getName()).intent);
        ((TextView) input.findViewById(R.id.name)).setText(ssid);
        ((EditText) input.findViewById(R.id.psw)).setText(password);
        // Next is pressed last, and the input activity is returned so callers can fetch whichever
        // screen it started.
        input.findViewById(R.id.nextStep).performClick();
        return input;
    }

    @Test
    public void twoNewLampsAreProvisionedRegisteredShownTogetherAndKeptInRoom0WithTheirClocksSynced() throws Exception {
        onWifi("homewifi");
        // A lamp already on the account: logging in waits for its device list to arrive.
        home.lamp("ESP32N0", 1, 0x94, "Desk");
        // Login happens after the account lamp is added, so it can appear in the device list.
        MainActivity main = home.logIn();
        LampDevice fresh = new LampDevice("ESP32N1", 1), other = new LampDevice("ESP32N2", 1);
        for (LampDevice lamp : new LampDevice[]{fresh, other}) {
            // Each new lamp waits for provisioning on the test broker as an RGBWW lamp before it
            // is listed in `home.lamps`.
            lamp.awaitProvisioning(TestMyApplication.BROKER, "RGBWW");
            home.lamps.add(lamp);
        }
        InputWifiActivity input = enterWifi(main, "homewifi", "secret");
        SearchDeviceActivity search = Home.open(SearchDeviceActivity.class, Home.requested(input, SearchDeviceActivity.class.getName()).intent);
        RecyclerView found = search.findViewById(R.id.recyclerView);
        // Exactly the two new lamps are found; the lamp already on the account does not show as a
        // search result.
        Looping.until(() -> found.getAdapter().getItemCount() == 2);
        // Both rows are on screen at once.
        Looping.until(() -> found.findViewHolderForAdapterPosition(1) != null);
        // The second row's top is above the list's bottom edge, which proves both rows fit on
        // screen together.
        assertTrue(found.findViewHolderForAdapterPosition(1).itemView.getTop() < found.getHeight());
        // The entered name and password reached the lamps; one field is checked on each lamp.
        assertEquals("homewifi", fresh.wifiName);
        assertEquals("secret", other.wifiPassword);
        // Both new MACs must reach the account's device list before the search can finish.
        Looping.until(() -> Home.deviceList().contains("ESP32N1") && Home.deviceList().contains("ESP32N2"));
        // Uses the longer wait, 40, because the search ends only after registration. A visible FAB
        // and a hidden progress bar mark that end.
        Looping.until(40, () -> search.findViewById(R.id.fab).getVisibility() == View.VISIBLE
                && search.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // Epoch seconds taken before Next. A lamp time at or after this value shows its clock was
        // set by the Next step.
        long before = System.currentTimeMillis() / 1000;
        search.findViewById(R.id.nextStep).performClick();
        // The newly added ESP32N1 is stored in room 0 with type 0x94.
        Lamp lamp = DatabaseHolder.getInstance().getDatabase(search).selector(Lamp.class).where("mac", "=", "ESP32N1").findFirst();
        assertEquals(0, lamp.getRoomId());
        assertEquals(0x94, lamp.getType());
        Looping.until(() -> fresh.time >= before && other.time >= before);
        // The search screen closes itself after Next.
        assertTrue(search.isFinishing());
    }

    /** The MQTT product: the WiFi entered, Next gives the intent of SmartConfigActivity. */
    private Intent smartConfig(String ssid, LampDevice fresh) throws Exception {
        // The product is switched and `DataService` restarted with the context before login. The
        // service start therefore happens after the product change.
        AppConfig.product = ConfigEntity.Product_Entity.Test;
        DataService.getInstance().stop();
        DataService.getInstance().start(home.context);
        // The phone is on the given network before login and before the WiFi screen reads it.
        onWifi(ssid);
        MainActivity main = home.logIn();
        fresh.awaitProvisioning(TestMyApplication.BROKER, "RGBWW");
        home.lamps.add(fresh);
        InputWifiActivity input = enterWifi(main, ssid, "secret");
        // Returns the intent only, so each caller can change the WiFi state before
        // `SmartConfigActivity` is created.
        return Home.requested(input, SmartConfigActivity.class.getName()).intent;
    }

    @Test
    public void smartConfigRetriesThenTheFoundLampIsConfirmedNamedAndPlaced() throws Exception {
        LampDevice fresh = new LampDevice("JT0077", 1);
        Intent next = smartConfig("homewifi", fresh);
        // The phone is moved to another network before the screen opens. The retry button must
        // then be visible straight away.
        onWifi("otherwifi");
        SmartConfigActivity smart = Home.open(SmartConfigActivity.class, next);
        TextView retry = smart.findViewById(R.id.btnTraAgain);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // After returning to the home network, a retry sends the configuration. The same button
        // then turns into the continue button, within the longer wait of 40.
        onWifi("homewifi");
        retry.performClick();
        Looping.until(40, () -> retry.getVisibility() == View.VISIBLE
                && retry.getText().toString().equals(smart.getString(R.string.ContinueToConfigLamp)));
        assertEquals("homewifi", fresh.wifiName);
        // `LampManager.findLamp(1, "JT0077")` turns non-null once the configured lamp is known to
        // the app. Only then does the second click of the button continue.
        Looping.until(() -> LampManager.findLamp(1, "JT0077") != null);
        retry.performClick();

        // Confirming on `CheckConfigResultActivity` leads to `ConfigLampActivity`, where the name
        // and the room and group are chosen.
        CheckConfigResultActivity check = Home.open(CheckConfigResultActivity.class, Home.requested(smart, CheckConfigResultActivity.class.getName()).intent);
        check.findViewById(R.id.btnOK).performClick();
        ConfigLampActivity config = Home.open(ConfigLampActivity.class, Home.requested(check, ConfigLampActivity.class.getName()).intent);
        ((EditText) config.findViewById(R.id.editText_Name)).setText("Porch");
        ExpandableListView choices = config.findViewById(R.id.expandableListView);
        // Flat positions count the group header: with group 0 expanded, position 3 is its third
        // child.
        choices.expandGroup(0);
        choices.performItemClick(null, 3, 0);
        choices.expandGroup(1);
        choices.performItemClick(null, 2, 0);
        // Another room: the group chosen for the first one is to be chosen again.
        choices.expandGroup(0);
        // Choosing a room again clears the earlier group choice. Next is therefore refused with
        // the RoomAndGroupBothBeChosen toast until a group is picked again.
        choices.performItemClick(null, 2, 0);
        config.findViewById(R.id.nextStep).performClick();
        assertEquals(config.getString(R.string.RoomAndGroupBothBeChosen), ShadowToast.getTextOfLatestToast());
        choices.expandGroup(1);
        choices.performItemClick(null, 2, 0);
        config.findViewById(R.id.nextStep).performClick();
        // The new name reaches the lamp itself. The stored lamp ends in room 1 and outer group 1,
        // which are the last choices at flat position 2.
        Looping.until(() -> fresh.name.contains("Porch"));
        Lamp lamp = LampManager.findLamp(1, "JT0077");
        assertEquals(1, lamp.getRoomId());
        assertEquals(1, lamp.getOuterGroupId());
        assertTrue(config.isFinishing());
    }

    @Test
    public void goingToTheAppFromSmartConfigKeepsTheTransportRunning() throws Exception {
        LampDevice fresh = new LampDevice("JT0078", 1);
        SmartConfigActivity smart = Home.open(SmartConfigActivity.class, smartConfig("homewifi", fresh));
        View toApp = smart.findViewById(R.id.btnGoToApp);
        // Waits for both the button and the lamp, so leaving the screen happens after
        // configuration has finished.
        Looping.until(() -> toApp.getVisibility() == View.VISIBLE && LampManager.findLamp(1, "JT0078") != null);
        toApp.performClick();
        Home.requested(smart, MainActivity.class.getName());
        // The 0xa5 command with 1 and 9 is resent every 100 ms until the lamp reports mode 9. This
        // proves the transport still delivers after `MainActivity` was started.
        Looping.until(() -> {
            DataService.getInstance().send(smart, "JT0078", 0xa5, 1, 9);
            Thread.sleep(100);
            return fresh.mode == 9;
        });
    }

    @Test
    public void theSoftApWayGivesTheLampOnItsOwnNetworkTheHomeWifi() throws Exception {
        // The lamp is on the account before login. The local `home` below is a ScanResult that
        // hides the test's `home` field, hence `this.home` on the login line.
        LampDevice lamp = home.lamp("ESP32S1", 1, 0x94, "Desk");
        onWifi("homewifi");
        WifiManager wifi = (WifiManager) home.context.getSystemService(Context.WIFI_SERVICE);
        ScanResult home = new ScanResult(), lampNetwork = new ScanResult();
        home.SSID = "homewifi";
        lampNetwork.SSID = "Jellyfish_01";
        // The scan shows the home network and the lamp's own access point.
        shadowOf(wifi).setScanResults(Arrays.asList(home, lampNetwork));
        MainActivity main = this.home.logIn();
        shadowOf(main).clickMenuItem(R.id.menu_add);
        InputWifiActivity input = Home.open(InputWifiActivity.class, Home.requested(main, InputWifiActivity.class.getName()).intent);
        // Menu item 2 opens the choice of configuration way, and its first row leads to the soft
        // AP form, where only the password is entered.
        shadowOf(input).clickMenuItem(2);
        ChooseConfigWayActivity way = Home.open(ChooseConfigWayActivity.class, Home.requested(input, ChooseConfigWayActivity.class.getName()).intent);
        ((RecyclerView) way.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        InputWifiActivity softAp = Home.open(InputWifiActivity.class, Home.requested(way, InputWifiActivity.class.getName()).intent);
        ((EditText) softAp.findViewById(R.id.psw)).setText("secret99");
        softAp.findViewById(R.id.nextStep).performClick();
        ConfigingWifiActivity configing = Home.open(ConfigingWifiActivity.class, Home.requested(softAp, ConfigingWifiActivity.class.getName()).intent);

        // The phone joins the lamp's network, and the network-change broadcast is sent by hand to
        // the configuring screen.
        onWifi("Jellyfish_01");
        NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        configing.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, joined));
        // The expected frame has command 0xf1 at byte 3 and the SSID length at byte 5, with the
        // SSID from byte 6. The password starts at 7 + length. For "homewifi" (8 bytes) the SSID
        // fills bytes 6 to 13 and "secret99" is read from bytes 15 to 22.
        Looping.until(() -> lamp.received.stream().anyMatch(frame -> (frame[3] & 0xff) == 0xf1
                && new String(frame, 6, frame[5]).equals("homewifi") && new String(frame, 7 + frame[5], 8).equals("secret99")));
    }

    @Test
    public void theFactoryTestFromTheSmartConfigMenuTakesEachLampThroughItsStepsAndOff() throws Exception {
        // The factory test runs only for this product setting, which is set before login.
        AppConfig.product = ConfigEntity.Product_Entity.AWS_AUTO_Test;
        onWifi("homewifi");
        LampDevice[] lamps = {home.lamp("ESP32Q1", 1, 0x94, "Desk"), home.lamp("ESP32Q2", 1, 0x92, "Strip")};
        InputWifiActivity input = enterWifi(home.logIn(), "homewifi", "secret");
        SmartConfigActivity smart = Home.open(SmartConfigActivity.class, Home.requested(input, SmartConfigActivity.class.getName()).intent);
        // Menu item 1 of the SmartConfig screen starts the factory test on every lamp of the
        // account.
        shadowOf(smart).clickMenuItem(1);
        for (LampDevice lamp : lamps) {
            List<String> steps = new ArrayList<>();
            Looping.until(() -> {
                // The step list is rebuilt from the lamp's full `received` list on each check, so
                // it must start empty.
                steps.clear();
                for (byte[] frame : lamp.received) {
                    int cmd = frame[3] & 0xff;
                    StringBuilder step = new StringBuilder(Integer.toHexString(cmd));
                    // A step is the command in hex, then the unsigned bytes from index 5 to the
                    // second-last byte. A 0xa1 frame carrying 255, 0, 0 becomes "a1 255 0 0".
                    for (int i = 5; i < frame.length - 1; i++) {
                        step.append(' ').append(frame[i] & 0xff);
                    }
                    // Only the colour and switch commands count; all other frames are ignored.
                    if (cmd == 0xa1 || cmd == 0xa3) {
                        steps.add(step.toString());
                    }
                }
                return steps.size() >= 6;
            });
            // Each lamp gets the same sequence in this order: 0xa3 17, red, green, blue, then the
            // two-value 0xa1 step, and finally 0xa3 18. Afterwards the lamp is off.
            assertEquals(Arrays.asList("a3 17", "a1 255 0 0", "a1 0 255 0", "a1 0 0 255", "a1 0 255", "a3 18"), steps);
            assertFalse(lamp.on);
        }
    }
}
