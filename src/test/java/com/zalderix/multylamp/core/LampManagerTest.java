/*
 * Tests LampManager's in-memory lamp list against status and timer packets, and its storage of
 * lamps per Wi-Fi network, under Robolectric with the application context. Each test feeds packets
 * through upsertLampFromPacket and reads the resulting Lamp objects back through findLamp or
 * allLamps. The lamp list, the database holder and AppConfig.product are static, so setUp and
 * tearDown reset them; otherwise one test's lamps or product would carry into the next.
 */
package com.zalderix.multylamp.core;

import android.content.Context;

import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.entity.Lamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LampManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The database is reset before the list is cleared, so any load in a test only sees rows
        // that the same test saved.
        DatabaseHolder.resetDatabase();
        LampManager.clearAll();
    }

    @After
    public void tearDown() {
        // Restores the default product, because one test switches the static AppConfig.product to
        // Multi.
        AppConfig.product = ConfigEntity.Product_Entity.AWS_IOT;
    }

    /**
     * Builds a twelve-byte status payload in which only power, lightness and colour vary. The
     * fixed bytes give type 2, lightness_d 140, both the music and mic flags from 0x03, and white
     * 90, as the first test asserts.
     */
    private static byte[] status(int on, int lightness, int r, int g, int b) {
        // on, lightness, R, G, B, mode, type, productType, lightness_d, music/mic bits, white, state
        return new byte[]{(byte) on, (byte) lightness, (byte) r, (byte) g, (byte) b, 3, 2, 1, (byte) 140, 0x03, 90, 0};
    }

    @Test
    public void statusPacketsAddThenUpdateALampThatIsStoredUnderItsWifi() {
        // The first packet for lamp id 2 at this MAC adds a lamp, so the call returns true. The
        // new lamp gets the default name, outer group 1 and that group's name.
        assertTrue(LampManager.upsertLampFromPacket(context, "home", "10.0.0.5", "aa:bb", 2, status(0x11, 80, 255, 0, 0)));
        Lamp lamp = LampManager.findLamp(2, "aa:bb");
        assertTrue(lamp.isOn());
        assertEquals(80, lamp.getLightness());
        assertEquals(255, lamp.getR());
        assertEquals(2, lamp.getType());
        assertEquals(140, lamp.getLightness_d());
        assertTrue(lamp.isHasMusic());
        assertTrue(lamp.isHasMai());
        assertEquals(90, lamp.getWhite());
        assertEquals("Desk lamp1", lamp.getName());
        assertEquals(1, lamp.getOuterGroupId());
        assertEquals("Group 1", lamp.getOuterGroupName());

        // The same MAC and lamp id from a new IP counts as an update. The call returns false, the
        // list keeps one entry, and the Lamp already held changes in place, so the earlier
        // reference sees 0x12 as off, lightness 30, blue 255 and the new IP.
        assertFalse(LampManager.upsertLampFromPacket(context, "home", "10.0.0.6", "aa:bb", 2, status(0x12, 30, 0, 0, 255)));
        assertEquals(1, LampManager.allLamps.size());
        assertFalse(lamp.isOn());
        assertEquals(30, lamp.getLightness());
        assertEquals(255, lamp.getB());
        assertEquals("10.0.0.6", lamp.getIp());

        LampManager.saveLampsToDb(context);
        LampManager.clearAll();
        // Loading under another Wi-Fi name finds nothing, which shows that saved rows are kept per
        // network name.
        LampManager.loadLampsFromDBByWifiName(context, "office");
        assertTrue(LampManager.allLamps.isEmpty());
        LampManager.loadLampsFromDBByWifiName(context, "home");
        assertEquals(1, LampManager.allLamps.size());
        Lamp stored = LampManager.allLamps.get(0);
        assertEquals("aa:bb", stored.getMac());
        assertEquals(30, stored.getLightness());
        assertEquals("Desk lamp1", stored.getName());
        // A lamp read from storage starts disconnected until a live packet arrives for it.
        assertFalse(stored.isConnected());
        assertTrue(LampManager.hasLampsForWifi(context, "home"));
        assertFalse(LampManager.hasLampsForWifi(context, "office"));
    }

    @Test
    public void savingLoadedLampsAgainUpdatesTheirRowsInsteadOfAddingNew() throws Exception {
        LampManager.upsertLampFromPacket(context, "home", "ip", "m1", 1, status(0x11, 10, 1, 2, 3));
        // The first save gives the lamp its row. Renaming the lamp and saving again must update
        // that same row, so findAll still returns one row, now with the new name.
        LampManager.saveLampsToDb(context);
        LampManager.allLamps.get(0).setName("Desk");
        LampManager.saveLampsToDb(context);
        List<Lamp> rows = DatabaseHolder.getInstance().getDatabase(context).findAll(Lamp.class);
        assertEquals(1, rows.size());
        assertEquals("Desk", rows.get(0).getName());
    }

    @Test
    public void aMultiProductIgnoresALampReportedUnderAnotherWifi() {
        AppConfig.product = ConfigEntity.Product_Entity.Multi;
        LampManager.upsertLampFromPacket(context, "home", "ip", "m1", 1, status(0x11, 10, 1, 2, 3));
        assertEquals(1, LampManager.allLamps.get(0).getRoomId());
        // Under the Multi product, a lamp known under home ignores a packet reported under other.
        // The call returns false and lightness stays 10 rather than 99.
        assertFalse(LampManager.upsertLampFromPacket(context, "other", "ip", "m1", 1, status(0x12, 99, 1, 2, 3)));
        assertEquals(10, LampManager.allLamps.get(0).getLightness());
    }

    @Test
    public void newLampsTakeTheSmallestFreeShortName() {
        LampManager.upsertLampFromPacket(context, "home", "ip", "m1", 1, status(0x11, 10, 1, 2, 3));
        LampManager.upsertLampFromPacket(context, "home", "ip", "m1", 2, status(0x11, 10, 1, 2, 3));
        LampManager.upsertLampFromPacket(context, "home", "ip", "m1", 3, status(0x11, 10, 1, 2, 3));
        // Lamp ids 1, 2 and 3 get the short names 1, 2 and 3 in turn. Removing list index 1 leaves
        // 1 and 3, so the smallest free number is 2.
        LampManager.allLamps.remove(1);
        assertEquals(2, LampManager.nextFreeIntName());
    }

    @Test
    public void aTimerPacketSetsTheLampsTimerAndAlarmFields() {
        LampManager.upsertLampFromPacket(context, "home", "ip", "m1", 1, status(0x11, 10, 1, 2, 3));
        // The alarm is switched on before the packet arrives, so the later assert shows that the
        // timer packet turns it off rather than leaving it as it was.
        Lamp lamp = LampManager.allLamps.get(0);
        lamp.setAlarmOn(true);
        // The expected time is formatted just before the call, so this HH:mm matches the moment
        // that the packet's 7200 seconds point to.
        String inTwoHours = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 7200 * 1000L));
        // 7200 s = 0x00 0x1c 0x20: timer-on in 7200 s, timer-off off, alarm off, wake unchanged
        LampManager.updateTimerAndAlarm("m1", 1, new byte[]{2, 0, 0x1c, 0x20, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0});
        assertTrue(lamp.isTimerOnONOn());
        assertEquals(inTwoHours, lamp.getTimerONTime());
        assertFalse(lamp.isTimerOnOFFOn());
        assertNull(lamp.getTimerOFFTime());
        assertFalse(lamp.isAlarmOn());
        assertFalse(lamp.isNatureWakeOn());
    }

    @Test
    public void outerGroupsListOnlyTheGroupsThatHoldLampsOfTheRoom() {
        LampManager.upsertLampFromPacket(context, "home", "ip", "m1", 1, status(0x11, 10, 1, 2, 3));
        LampManager.upsertLampFromPacket(context, "home", "ip", "m2", 1, status(0x11, 10, 1, 2, 3));
        // After this, room 3 holds only m1, which sits in outer group 1, while m2 moves to room 4.
        LampManager.allLamps.get(0).setRoomId(3);
        LampManager.allLamps.get(1).setRoomId(4);
        assertEquals(1, LampManager.getOuterGroupsForRoom(context, 3).size());
        assertEquals(1, LampManager.getOuterGroupsForRoom(context, 3).get(0).getId());
        // Group id 0 yields the Ungrouped entry. It is empty because room 3's only lamp belongs to
        // group 1.
        assertEquals("Ungrouped", LampManager.buildOuterGroup(context, 3, 0).getName());
        assertTrue(LampManager.buildOuterGroup(context, 3, 0).getLamps().isEmpty());
    }
}
