/*
 * Tests managing rooms, lamps and scenes through the main, device-manage and scene screens,
 * checking each change against the simulated lamps, the xUtils database and the account's device
 * list. The database handle is fetched once per test from DatabaseHolder. Shared helpers cover
 * common steps: long-clicking adapter rows directly, feeding a picture through the pick-and-crop
 * screens, finding a scene's position once the grid has loaded, and simulating an app restart that
 * clears the lamps and logs in again. A restart shows which changes were stored on the account,
 * because lamps come back only from the account's device list.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.ui.adapter.SceneListAdapter;
import com.zalderix.multylamp.ui.Home;
import com.zalderix.multylamp.ui.HomeTest;
import com.zalderix.multylamp.ui.Looping;
import com.zalderix.multylamp.ui.activity.DeviceManageActivity;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.activity.MoveGroupActivity;
import com.zalderix.multylamp.ui.activity.MoveRoomActivity;
import com.zalderix.multylamp.ui.activity.SceneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.xutils.DbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import lamp.LampDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomsLampsAndScenesTest extends HomeTest {
    private DbManager db;

    @Before
    public void setUp() {
        db = DatabaseHolder.getInstance().getDatabase(home.context);
    }

    private static void longClick(AdapterView<?> list, int position) {
        // The listener is called directly with the row's child view. getChildAt counts only
        // visible children, so the adapter position is offset by the first visible position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    /** Picks a picture in the system's picker and lets the crop step finish, for this screen. */
    private void pickAndCrop(Activity screen) throws Exception {
        shadowOf(screen).receiveResult(pick(screen).intent, Activity.RESULT_OK, null);
    }

    /** Picks a picture in the system's picker, for this screen: the crop step it starts. */
    private ShadowActivity.IntentForResult pick(Activity screen) throws Exception {
        // A 40 by 30 PNG is written to the screen's cache so the picker's reply can point at a
        // real file.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Row 0 of the picture dialog leads to the system picker's ACTION_PICK request.
        Home.choose(0);
        ShadowActivity.IntentForResult pick = Home.requested(screen, Intent.ACTION_PICK);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Returns the crop request that the picked picture leads to, so callers can answer it now
        // or after a rotation.
        return Home.requested(screen, "com.android.camera.action.CROP");
    }

    @Test
    public void aRoomIsAddedRenamedGivenAPictureAndSwitchedOffAndOn() throws Exception {
        LampDevice lamp = home.lamp("ESP32G1", 1, 0x94, "Desk");
        MainActivity main = home.logIn();
        Gallery rooms = main.findViewById(R.id.gallery);
        int count = rooms.getAdapter().getCount();
        // The gallery's last item adds a room, and the new room gets three scenes of its own.
        rooms.performItemClick(null, count - 1, 0);
        Home.enter("Attic");
        Room attic = db.selector(Room.class).where("name", "=", "Attic").findFirst();
        assertEquals(3, db.selector(Scene.class).where("roomId", "=", attic.getId()).findAll().size());

        // Once the room is added, the same last position still reaches it: row 0 of its options
        // renames it and row 1 sets a picture.
        longClick(rooms, count - 1);
        Home.choose(0);
        Home.enter("Office");
        assertEquals("Office", db.selector(Room.class).where("id", "=", attic.getId()).findFirst().getName());

        longClick(rooms, count - 1);
        Home.choose(1);
        ShadowActivity.IntentForResult crop = pick(main);
        shadowOf(Looper.getMainLooper()).idle();
        // The phone is turned while the crop screen is in front: the screen made again takes it.
        main = Home.turn(main);
        // The crop result is delivered to the recreated activity, which must still know which room
        // asked for the picture.
        shadowOf(main).callOnActivityResult(crop.requestCode, Activity.RESULT_OK, null);
        rooms = main.findViewById(R.id.gallery);
        String picture = db.selector(Room.class).where("id", "=", attic.getId()).findFirst().getPicPath();
        // The stored picture path is built from the room id, and the file has to exist.
        assertTrue(picture.endsWith("pic_room_id_" + attic.getId()) && new File(picture).exists());

        rooms.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View roomSwitch = main.findViewById(R.id.imageButton);
        roomSwitch.performClick();
        // The room switch turns the room's lamps off and then on again, which the simulated device
        // shows.
        Looping.until(() -> !lamp.on);
        roomSwitch.performClick();
        Looping.until(() -> lamp.on);
    }

    /** The app starts again: the lamps it knew are gone until the account's device list brings them. */
    private Lamp afterARestart(LampDevice lamp) throws Exception {
        // The service is stopped and the lamp list cleared before starting again, so only what the
        // login brings back can reappear.
        DataService.getInstance().stop();
        LampManager.clearAll();
        DataService.getInstance().start(home.context);
        home.logIn();
        // Returns null when the account's list no longer holds that lamp.
        return LampManager.findLamp(lamp.lampId, lamp.mac);
    }

    @Test
    public void setAsDefaultFromTheLampsOptionsHasTheLampKeepItsPresentState() throws Exception {
        LampDevice device = home.lamp("ESP32H3", 1, 0x94, "Desk");
        device.lightness = 60;
        MainActivity main = home.logIn();
        // Position 1 is the lamp's row in the grouped list, and option row 3 sets the default.
        longClick(main.findViewById(R.id.expandableListView), 1);
        Home.choose(3);
        Looping.until(() -> device.defaults != null);
        assertEquals(0x11, device.defaults[0]);
        // The stored default must include the lightness of 60 that the device had when the command
        // was sent.
        assertEquals(60, device.defaults[1]);
    }

    @Test
    public void aLampsNameRoomAndGroupChangesLastAfterTheAppStartsAgain() throws Exception {
        LampDevice device = home.lamp("ESP32H1", 1, 0x94, "Desk");
        MainActivity main = home.logIn();
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        longClick(list, 1);
        Home.choose(0);
        Home.enter("Reading lamp");
        longClick(list, 1);
        Home.choose(2);
        MoveGroupActivity groups = Home.open(MoveGroupActivity.class, Home.requested(main, MoveGroupActivity.class.getName()).intent);
        ListView choices = groups.findViewById(R.id.listView);
        choices.performItemClick(choices.getChildAt(1), 1, 0);
        // The device keeps its name, group and room in its name field as JSON, so the wait matches
        // text inside it.
        Looping.until(() -> device.name.contains("Reading lamp") && device.name.contains("\"groupId\":2"));
        // The account keeps the lamp's copy from an upload that runs beside the lamp's command.
        Looping.until(() -> Home.deviceList().contains("\\\"outerGroupId\\\":2"));
        Lamp lamp = afterARestart(device);
        assertEquals("Reading lamp", lamp.getName());
        assertEquals(2, lamp.getOuterGroupId());
        // A group picked by number is named with the GroupN string, which is formatted with 2
        // here.
        assertEquals(main.getString(R.string.GroupN, 2), lamp.getOuterGroupName());

        DeviceManageActivity manage = Home.fromSettings(main, R.id.deviceManage, DeviceManageActivity.class);
        ExpandableListView grouped = manage.findViewById(R.id.expandableListView);
        // Builds group 1's child view, the grid holding that group's lamps, without scrolling the
        // list.
        View group2 = grouped.getExpandableListAdapter().getChildView(1, 0, true, null, grouped);
        GridView lamps = group2.findViewById(R.id.gridView);
        lamps.getOnItemLongClickListener().onItemLongClick(lamps, null, 0, 0);
        Home.press(main.getString(R.string.OK));
        // Confirming the removal puts the lamp back in group 0, on the device and on the account.
        Looping.until(() -> device.name.contains("\"groupId\":0"));
        Looping.until(() -> Home.deviceList().contains("\\\"outerGroupId\\\":0"));

        longClick(list, 1);
        Home.choose(1);
        MoveRoomActivity move = Home.open(MoveRoomActivity.class, Home.requested(main, MoveRoomActivity.class.getName()).intent);
        RecyclerView roomChoices = move.findViewById(R.id.recyclerView);
        // The second room in the move screen has room id 2.
        roomChoices.getChildAt(1).performClick();
        Looping.until(() -> device.name.contains("\"roomId\":2"));
        Looping.until(() -> Home.deviceList().contains("\\\"roomId\\\":2"));
        lamp = afterARestart(device);
        assertEquals(2, lamp.getRoomId());
        // Moving rooms must not bring back the group that was cleared before.
        assertEquals(0, lamp.getOuterGroupId());
        assertEquals("Reading lamp", lamp.getName());
    }

    /** Where the scene with this name shows in the grid, once the grid has loaded it. */
    private static int scene(GridView grid, String name) throws Exception {
        // Finds a scene by its name.
        return scene(grid, scene -> name.equals(scene.getName()));
    }

    /** Where the scene that matches shows in the grid, once the grid has loaded it. */
    private static int scene(GridView grid, Predicate<Scene> which) throws Exception {
        // Written from inside the lambda, so it lives in a one-element array. The loop starts at 1
        // because position 0 is the add-scene item, and a later match overwrites an earlier one.
        int[] at = {-1};
        Looping.until(() -> {
            SceneListAdapter scenes = (SceneListAdapter) grid.getAdapter();
            for (int i = 1; i < scenes.getCount(); i++) {
                at[0] = which.test(scenes.getScene(i)) ? i : at[0];
            }
            // The grid fills in asynchronously, so the search repeats until some scene matches.
            return at[0] > 0;
        });
        return at[0];
    }

    @Test
    public void aSceneIsAddedRecalledRenamedGivenAPictureUpdatedAndDeleted() throws Exception {
        // Three lamps in different states (one off, one in colour, one in white), so a recalled
        // scene must restore each kind.
        LampDevice off = home.lamp("ESP32J1", 1, 0x94, "Hall");
        off.on = false;
        LampDevice colour = home.lamp("ESP32J2", 1, 0x94, "Desk");
        colour.state = 0;
        colour.r = 10;
        colour.g = 200;
        colour.b = 30;
        colour.lightness = 120;
        LampDevice white = home.lamp("ESP32J3", 1, 0x94, "Bed");
        white.white = 180;
        white.lightnessD = 90;
        MainActivity main = home.logIn();
        shadowOf(main).clickMenuItem(R.id.menu_scene);
        // Turned, the screen keeps one room list.
        SceneActivity screen = Home.turn(Home.next(main, SceneActivity.class));
        Fragment scenes = screen.getSupportFragmentManager().findFragmentById(R.id.frame_fragment);
        // After rotation the scene screen must hold exactly one RoomFragment, not a second one
        // added on recreation.
        assertEquals(1, scenes.getChildFragmentManager().getFragments().stream().filter(page -> page instanceof RoomFragment).count());
        GridView grid = screen.findViewById(R.id.gridView_scene);
        // Position 0 adds a scene, which stores the lamps' present states under the name entered.
        grid.performItemClick(null, 0, 0);
        Home.enter("Evening");

        DataService.getInstance().send(screen, colour.mac, 0xa1, 1, 1, 2, 3);
        DataService.getInstance().send(screen, white.mac, 0xa1, 1, 205, 50);
        DataService.getInstance().send(screen, white.mac, 0xa7, 1, 20);
        DataService.getInstance().send(screen, off.mac, 0xa3, 1, 0x11);
        // The lamps are changed away from their saved states, and the wait confirms each change
        // reached its device before recall.
        Looping.until(() -> colour.r == 1 && white.white == 50 && white.lightnessD == 20 && off.on);
        grid.performItemClick(null, scene(grid, "Evening"), 0);
        // Recalling Evening must put every lamp back, including turning the hall lamp off again.
        Looping.until(() -> !off.on && colour.r == 10 && colour.g == 200 && colour.b == 30 && colour.lightness == 120
                && white.white == 180 && white.lightnessD == 90 && white.state == 1);

        longClick(grid, scene(grid, "Evening"));
        Home.choose(0);
        Home.enter("Night");
        longClick(grid, scene(grid, "Night"));
        Home.choose(1);
        pickAndCrop(screen);
        Scene night = db.selector(Scene.class).where("name", "=", "Night").findFirst();
        // The scene's picture path ends with the scene id, and the file has to exist.
        assertTrue(night.getStringPath().endsWith("sceneComeFromControl1-" + night.getSceneId()) && new File(night.getStringPath()).exists());

        DataService.getInstance().send(screen, colour.mac, 0xa1, 1, 1, 2, 3);
        // Waits until the app's own lamp copy also has the new red value, since updating a scene
        // reads from that copy.
        Looping.until(() -> colour.r == 1 && LampManager.findLamp(1, colour.mac).getR() == 1);
        longClick(grid, scene(grid, "Night"));
        Home.choose(2);
        Scene updated = db.selector(Scene.class).where("name", "=", "Night").findFirst();
        // The update rewrites all three items from the lamps' current states. They are stored
        // under a new scene id, so none remain under the old one.
        assertEquals(3, updated.getItems(db).size());
        assertTrue(updated.getItems(db).stream().anyMatch(item -> item.getMac().equals(colour.mac) && item.getR() == 1));
        assertTrue(db.selector(SceneItem.class).where("sceneId", "=", night.getSceneId()).findAll().isEmpty());

        // Found by the new id, because the update moved the scene to it.
        longClick(grid, scene(grid, scene -> scene.getSceneId() == updated.getSceneId()));
        Home.choose(3);
        assertEquals(null, db.selector(Scene.class).where("name", "=", "Night").findFirst());
        // Deleting the scene also deletes its items.
        assertTrue(updated.getItems(db).isEmpty());
    }

    @Test
    public void aLampRemovedFromTheAccountLeavesTheDeviceListAndTheApp() throws Exception {
        LampDevice desk = home.lamp("ESP32K1", 1, 0x94, "Desk");
        LampDevice bed = home.lamp("ESP32K2", 1, 0x94, "Bed");
        MainActivity main = home.logIn();
        // Saved first so the table holds both lamps, and the removal can be seen as a drop to one
        // row.
        LampManager.saveLampsToDb(main);
        DeviceManageActivity manage = Home.fromSettings(main, R.id.deviceManage, DeviceManageActivity.class);
        shadowOf(manage).clickMenuItem(1);
        // Menu item 1 lists the lamps in the order of allLamps, so the row is the desk lamp's
        // index there.
        Home.choose(LampManager.allLamps.indexOf(LampManager.findLamp(1, desk.mac)));
        Looping.until(() -> LampManager.findLamp(1, desk.mac) == null);
        assertEquals(1, db.findAll(Lamp.class).size());
        // Taken out of the simulated account as well, so the restart cannot bring it back.
        home.lamps.remove(desk);
        assertEquals(null, afterARestart(desk));
        assertEquals("Bed", LampManager.findLamp(1, bed.mac).getName());
        desk.disconnect();
    }
}
