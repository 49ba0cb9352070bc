/*
 * Robolectric tests of the control screen, opened from the main screen's lamp list or room
 * gallery. They check which pages each lamp type shows and that each control reaches the matching
 * simulated `LampDevice`. They also cover picture modes stored through xUtils `DbManager` together
 * with their image files, the local music pages fed by `MediaStoreProvider` and
 * `ShadowMediaPlayer`, and the radio screens. Each screen is reached by fetching the activity the
 * previous one started, using `next`, `Home.requested` and `Home.open`. Static state such as
 * `LampManager.pendingLamps` and `PlaylistDao.playlistIds` is shared between screens, and the
 * tests read it or reset it.
 */
package com.zalderix.multylamp.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.music.activity.CloudMusicActivity;
import com.ximalaya.activity.XMAlbumListActivity;
import com.ximalaya.activity.XMHomeActivity;
import com.ximalaya.activity.XMNowPlayingActivity;
import com.ximalaya.activity.XMTrackListActivity;
import com.ximalaya.adapter.RoomAdapter;
import com.ximalaya.fragment.XMNowPlayingFragment2;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.music.activity.WebPageActivity;
import com.MyApplication;
import com.music.activity.NowPlayingActivity;
import com.music.fragment.MusicListFragment;
import com.music.service.MusicPlayService;
import com.music.util.PlaylistDao;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.ui.Home;
import com.zalderix.multylamp.ui.HomeTest;
import com.zalderix.multylamp.ui.Looping;
import com.zalderix.multylamp.ui.MediaStoreProvider;
import com.zalderix.multylamp.ui.fragment.MusicVolumeFragment;
import com.zalderix.multylamp.ui.fragment.SingleColorFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xutils.DbManager;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lamp.LampDevice;

import static com.zalderix.multylamp.ui.Home.next;
import static com.zalderix.multylamp.ui.Home.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlTest extends HomeTest {

    /**
     * Page titles are read from the pager's adapter in order. A page with a null title would throw
     * here.
     */
    private static List<String> pages(ControlActivity control) {
        PagerAdapter adapter = ((ViewPager) control.findViewById(R.id.view_pager)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getPageTitle(i).toString());
        }
        return titles;
    }

    /** Taps the lamp list's row at this flat position (group rows and lamp rows). */
    public static ControlActivity openRow(MainActivity main, int position) {
        // Flat positions count group rows too: position 0 is the group row, and the lamp rows
        // follow it.
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        list.performItemClick(list.getChildAt(position), position, 0);
        // Returns the control screen that the tap started.
        return next(main, ControlActivity.class);
    }

    @Test
    public void controlOpensForALampAGroupAndARoomWithThePagesOfTheLampsType() throws Exception {
        // Two lamps share the MAC ESP32B1. Desk has music set, so its RGBWW screen also has Volume
        // and Music pages. Bed (0x91) has five pages and Strip (0x92) has four.
        home.lamp("ESP32B1", 1, 0x94, "Desk").music = 1;
        LampDevice bed = home.lamp("ESP32B1", 2, 0x91, "Bed");
        home.lamp("ESP32B2", 1, 0x92, "Strip");
        MainActivity main = home.logIn();

        ControlActivity rgbww = openRow(main, 1);
        assertEquals(Arrays.asList("Bright", "RGB", "White", "Mode", "Volume", "Music", "Timer"), pages(rgbww));
        // The first screen is moved to page 2 before the next row is opened, so the new screen
        // does not start from that page.
        rgbww.showPage(2);
        ControlActivity ww = openRow(main, 2);
        assertEquals(Arrays.asList("Bright", "RGB", "White", "Mode", "Timer"), pages(ww));
        // Two quick changes of the brightness bar: the lamp ends at the second.
        View bar = ww.getSupportFragmentManager().getFragments().stream().filter(page -> page instanceof SingleColorFragment2)
                .findFirst().get().getView().findViewById(R.id.doubleColorView);
        // Two quick taps, at half width and then at full width. Only the final value, 200, is
        // required of the bed lamp.
        tap(bar, bar.getWidth() / 2f, 1);
        tap(bar, bar.getWidth(), 1);
        Looping.until(() -> bed.lightnessD == 200);
        ww.showPage(1);
        // The FAB is hidden on this lamp's RGB page.
        assertEquals(View.GONE, ww.findViewById(R.id.fab).getVisibility());
        assertEquals(Arrays.asList("Bright", "RGB", "Mode", "Timer"), pages(openRow(main, 3)));

        // The group row sends all three lamps, Desk first, and the screen shows the seven pages of
        // the Desk lamp type.
        ControlActivity group = openRow(main, 0);
        assertEquals(3, LampManager.pendingLamps.size());
        assertEquals("Desk", LampManager.pendingLamps.get(0).getName());
        assertEquals(7, pages(group).size());

        Gallery rooms = main.findViewById(R.id.gallery);
        // Tapping the selected room opens control for all its lamps, titled with the room's name.
        rooms.performItemClick(rooms.getSelectedView(), rooms.getSelectedItemPosition(), 0);
        ControlActivity room = next(main, ControlActivity.class);
        assertEquals(3, LampManager.pendingLamps.size());
        assertEquals("Sitting room", room.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void powerFromEveryPageBrightnessWhiteAndBalanceReachOnlyThatLamp() throws Exception {
        LampDevice lamp = home.lamp("ESP32C1", 1, 0x94, "Desk");
        LampDevice other = home.lamp("ESP32C1", 2, 0x94, "Bed");
        ControlActivity control = openRow(home.logIn(), 1);
        // Menu item 200 toggles power on each of pages 0 to 3. Each wait compares with the state
        // read before the click, so every page must flip it.
        for (int page = 0; page < 4; page++) {
            control.showPage(page);
            boolean was = lamp.on;
            shadowOf(control).clickMenuItem(200);
            Looping.until(() -> lamp.on != was);
        }
        control.showPage(0);
        View ring = control.findViewById(R.id.seek_bar);
        // A tap at the left edge, mid height, of the brightness ring sets lightness to 150.
        tap(ring, 0, ring.getHeight() / 2f);
        Looping.until(() -> lamp.lightness == 150);

        control.showPage(2);
        View whiteRing = control.findViewById(R.id.doubleColorView);
        // A tap at the right edge of the white ring sets `lightnessD` to 50.
        tap(whiteRing, whiteRing.getWidth(), whiteRing.getHeight() / 2f);
        Looping.until(() -> lamp.lightnessD == 50);
        SeekBar balance = control.findViewById(R.id.seekBar_lightness_d);
        balance.setProgress(200);
        // `setProgress` does not fire `onStopTrackingTouch`, which a SeekBar calls only for a
        // drag, so the listener is called directly.
        shadowOf(balance).getOnSeekBarChangeListener().onStopTrackingTouch(balance);
        Looping.until(() -> lamp.white == 200 && lamp.state == 1);
        // The second lamp on the same MAC still reports these values, so the changes reached only
        // the chosen lamp.
        assertTrue(other.on);
        assertEquals(100, other.lightness);
        assertEquals(140, other.lightnessD);
    }

    @Test
    public void aColourFromAPictureAndThePresetModesReachTheLamp() throws Exception {
        LampDevice lamp = home.lamp("ESP32D1", 1, 0x94, "Desk");
        ControlActivity control = openRow(home.logIn(), 1);
        control.showPage(1);
        // Menu item 201 on the RGB page opens the picture slider.
        shadowOf(control).clickMenuItem(201);
        ImageSliderActivity slider = next(control, ImageSliderActivity.class);
        // The expected colour is the top-left pixel of the `mode_sunlight` drawable. The tap at
        // (5, 5) on the slider must send exactly its channels.
        int pixel = BitmapFactory.decodeResource(slider.getResources(), R.drawable.mode_sunlight).getPixel(0, 0);
        tap(slider.findViewById(R.id.image_slide_panel), 5, 5);
        Looping.until(() -> lamp.r == Color.red(pixel) && lamp.g == Color.green(pixel) && lamp.b == Color.blue(pixel));

        RecyclerView modes = control.findViewById(R.id.recycler_view);
        // The third preset row sets mode 3, and the first cell of the mode grid sets mode 11.
        modes.getChildAt(2).performClick();
        Looping.until(() -> lamp.mode == 3);
        control.showPage(3);
        GridView grid = control.findViewById(R.id.gridView_mode);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Looping.until(() -> lamp.mode == 11);
    }

    /**
     * Creates and binds a new holder for the position instead of finding an attached child, so
     * rows scrolled off screen can be clicked. View type 0 is used for every row.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    /**
     * Adds a picture mode to the lamp of this control screen: picks a picture of this colour, crops
     * it and takes its colour on SelfColorActivity, which the lamp shows, then saves it.
     */
    private static ImageSelfDefine007 addPictureMode(ControlActivity control, LampDevice lamp, int colour) throws Exception {
        // A 100 by 60 picture filled with the colour is written as a PNG to the cache directory,
        // to be returned as the picked image.
        Bitmap picture = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        File file = new File(control.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The FAB's first choice starts an `ACTION_PICK` request. The picked file is then handed
        // back to that request as its result.
        control.findViewById(R.id.fab).performClick();
        Home.choose(0);
        ShadowActivity.IntentForResult pick = Home.requested(control, Intent.ACTION_PICK);
        shadowOf(control).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult crop = Home.requested(control, "com.android.camera.action.CROP");
        // The crop request returns OK with no data.
        shadowOf(control).receiveResult(crop.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult self = Home.requested(control, SelfColorActivity.class.getName());
        SelfColorActivity selfColor = Home.open(SelfColorActivity.class, self.intent);
        View view = ((ViewGroup) selfColor.findViewById(R.id.parent)).getChildAt(0);
        // The tap takes the colour from the cropped picture's view. Only red and green are
        // compared, each within 10 of the source colour, and the lamp must be in state 0.
        tap(view, 10, 10);
        Looping.until(() -> lamp.state == 0 && Math.abs(lamp.r - Color.red(colour)) < 10 && Math.abs(lamp.g - Color.green(colour)) < 10);
        // Menu item 1 saves. The result is passed to the control screen by hand with the saved
        // activity's result code and intent.
        shadowOf(selfColor).clickMenuItem(1);
        shadowOf(control).receiveResult(self.intent, shadowOf(selfColor).getResultCode(), shadowOf(selfColor).getResultIntent());
        DbManager db = DatabaseHolder.getInstance().getDatabase(control);
        // Saving is complete once the mode for this lamp type has a `JColor` row with its `modeId`
        // and its image file exists.
        Looping.until(() -> {
            ImageSelfDefine007 mode = db.selector(ImageSelfDefine007.class).where("lampType", "=", lamp.type).findFirst();
            return mode != null && db.selector(JColor.class).where("modeId", "=", mode.getModeId()).findFirst() != null
                    && new File(mode.getImagePath()).exists();
        });
        // Returns the first picture mode of this lamp type. Each type has one mode here.
        return db.selector(ImageSelfDefine007.class).where("lampType", "=", lamp.type).findFirst();
    }

    /** Opens the lamp's control screen anew and applies its picture mode there: the lamp shows the mode's colour. */
    private static void applyPictureMode(MainActivity main, int row, LampDevice lamp, int[] colour) throws Exception {
        RecyclerView modes = openRow(main, row).findViewById(R.id.recycler_view);
        // The channels are zeroed first, so the wait below proves the mode sent its colour again.
        lamp.r = lamp.g = lamp.b = 0;
        // The picture mode is the last row of the mode list.
        row(modes, modes.getAdapter().getItemCount() - 1).itemView.performClick();
        Looping.until(() -> lamp.r == colour[0] && lamp.g == colour[1] && lamp.b == colour[2] && lamp.state == 0);
    }

    @Test
    public void pictureModesOfTwoLampTypesKeepTheirOwnColoursAndPicturesAndOneIsDeletedAlone() throws Exception {
        LampDevice rgb = home.lamp("ESP32E1", 1, 0x94, "Desk");
        LampDevice strip = home.lamp("ESP32E2", 1, 0x92, "Strip");
        MainActivity main = home.logIn();
        ControlActivity control = openRow(main, 1);
        ImageSelfDefine007 green = addPictureMode(control, rgb, Color.rgb(40, 200, 40));
        // Keeps the colour the lamp actually received, which may differ slightly from rgb(40, 200,
        // 40), for exact comparisons later.
        int[] greenColour = {rgb.r, rgb.g, rgb.b};
        RecyclerView modes = control.findViewById(R.id.recycler_view);
        // After the picture mode is added the list has 9 rows. Deleting it later brings it back to
        // 8.
        assertEquals(9, modes.getAdapter().getItemCount());
        // Choosing row 0 moves the lamp to mode 1, away from the picture colour, before the
        // strip's mode is made.
        row(modes, 0).itemView.performClick();
        Looping.until(() -> rgb.mode == 1);
        ImageSelfDefine007 orange = addPictureMode(openRow(main, 2), strip, Color.rgb(230, 120, 20));
        int[] orangeColour = {strip.r, strip.g, strip.b};
        // Each lamp type gets its own image file.
        assertFalse(green.getImagePath().equals(orange.getImagePath()));

        applyPictureMode(main, 1, rgb, greenColour);
        applyPictureMode(main, 2, strip, orangeColour);

        modes = openRow(main, 1).findViewById(R.id.recycler_view);
        // A long click on row 8, the picture mode, followed by the first choice deletes it.
        row(modes, 8).itemView.performLongClick();
        Home.choose(0);
        assertEquals(8, modes.getAdapter().getItemCount());
        // Only the Desk lamp's file and rows are removed; the strip's single mode and colour
        // remain and still apply.
        assertFalse(new File(green.getImagePath()).exists());
        assertTrue(new File(orange.getImagePath()).exists());
        DbManager db = DatabaseHolder.getInstance().getDatabase(main);
        assertEquals(1, db.findAll(ImageSelfDefine007.class).size());
        assertEquals(1, db.findAll(JColor.class).size());
        applyPictureMode(main, 2, strip, orangeColour);
    }

    @Test
    public void theMusicVolumePageSetsTheMediaVolume() throws Exception {
        home.lamp("ESP32F1", 1, 0x94, "Desk").music = 1;
        ControlActivity control = openRow(home.logIn(), 1);
        control.showPage(4);
        View ring = null;
        for (Fragment page : control.getSupportFragmentManager().getFragments()) {
            // Keeps the view of the last `MusicVolumeFragment` found; `ring` stays null if there
            // is none.
            ring = page instanceof MusicVolumeFragment ? page.getView().findViewById(R.id.doubleColorView) : ring;
        }
        tap(ring, ring.getWidth() / 2f, ring.getHeight());
        AudioManager audio = (AudioManager) control.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A tap at mid width on the bottom edge sets the media volume to the middle of the range
        // above a third of the maximum. For a maximum of 15: 15 / 3 = 5, (15 − 5) / 2 + 5 = 10.
        assertEquals((max - max / 3) / 2 + max / 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theMusicPageOpensCloudMusicAndItsWebPage() throws Exception {
        home.lamp("ESP32W1", 1, 0x94, "Desk").music = 1;
        // An empty media store is registered so the music page has a provider to query.
        MediaStoreProvider.with();
        ControlActivity control = openRow(home.logIn(), 1);
        control.showPage(5);
        // Menu item 1 on the music page opens the cloud music screen, and its kugou button opens a
        // web page with that site loaded.
        shadowOf(control).clickMenuItem(1);
        CloudMusicActivity cloud = Home.open(CloudMusicActivity.class, Home.requested(control, CloudMusicActivity.class.getName()).intent);
        cloud.findViewById(R.id.kugou).performClick();
        WebPageActivity page = Home.open(WebPageActivity.class, Home.requested(cloud, WebPageActivity.class.getName()).intent);
        assertEquals("http://m.kugou.com/", shadowOf(Home.find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void theRadioPlaysACatalogueRadioAndATrackOfAnAlbumPagedFromAGenre() throws Exception {
        home.lamp("ESP32R1", 1, 0x94, "Desk").music = 1;
        // Registers a 90000 ms length for each file under the files directory, so
        // `ShadowMediaPlayer` can play it. The track later shows 90 s as "01:30".
        for (String sound : new String[]{"ximalaya/radio_92.aac", "ximalaya/track_4002.mp3"}) {
            String file = new File(home.context.getFilesDir(), sound).getPath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        MainActivity main = home.logIn();
        // Menu item 0 of the main screen opens the radio home screen.
        shadowOf(main).clickMenuItem(0);
        XMHomeActivity radio = next(main, XMHomeActivity.class);
        Gallery gallery = radio.findViewById(R.id.gallery);
        // Four catalogue radios are listed; the one at position 1 is "Evening Jazz".
        Looping.until(() -> gallery.getCount() == 4);
        assertEquals("Evening Jazz", ((RoomAdapter) gallery.getAdapter()).getItemAt(1).getName());
        gallery.performItemClick(null, 1, 1);
        XmPlayerManager player = XmPlayerManager.getInstance(radio);
        Looping.until(player::isPlaying);
        XMNowPlayingActivity nowPlaying = next(radio, XMNowPlayingActivity.class);
        assertEquals("Evening Jazz", ((TextView) nowPlaying.findViewById(R.id.song_title)).getText().toString());
        // After `Home.turn`, exactly one now-playing fragment is shown.
        List<Fragment> shown = Home.turn(nowPlaying).getSupportFragmentManager().getFragments();
        assertEquals(1, shown.stream().filter(page -> page instanceof XMNowPlayingFragment2).count());

        // Menu item 3 opens the album list of a genre.
        shadowOf(radio).clickMenuItem(3);
        XMAlbumListActivity albums = next(radio, XMAlbumListActivity.class);
        RecyclerView albumRows = albums.findViewById(R.id.recyclerView);
        // The first page brings at least 10 albums. Scrolling to row 9 loads the next page, for 12
        // in all.
        Looping.until(() -> albumRows.getAdapter().getItemCount() >= 10);
        albumRows.scrollToPosition(9);
        Looping.until(() -> albumRows.getAdapter().getItemCount() == 12);
        albumRows.scrollToPosition(0);
        Looping.until(() -> albumRows.findViewHolderForAdapterPosition(0) != null);
        albumRows.findViewHolderForAdapterPosition(0).itemView.performClick();
        XMTrackListActivity tracks = next(albums, XMTrackListActivity.class);
        RecyclerView trackRows = tracks.findViewById(R.id.recyclerView);
        Looping.until(() -> trackRows.findViewHolderForAdapterPosition(2) != null);
        trackRows.scrollToPosition(9);
        // The track list pages the same way: 20 rows after the first scroll, then 21 once the end
        // is reached.
        Looping.until(() -> trackRows.getAdapter().getItemCount() == 20);
        trackRows.scrollToPosition(19);
        Looping.until(() -> trackRows.getAdapter().getItemCount() == 21);
        trackRows.scrollToPosition(0);
        Looping.until(() -> trackRows.findViewHolderForAdapterPosition(1) != null);
        // The track at position 1 is played and titled "Summer Songs 2".
        trackRows.findViewHolderForAdapterPosition(1).itemView.performClick();
        XMNowPlayingActivity trackPlaying = next(tracks, XMNowPlayingActivity.class);
        Looping.until(player::isPlaying);
        assertEquals("Summer Songs 2", ((TextView) trackPlaying.findViewById(R.id.song_title)).getText().toString());
        Looping.until(() -> "01:30".equals(((TextView) trackPlaying.findViewById(R.id.song_duration)).getText().toString()));
    }

    @Test
    public void aSongOfTheMusicPageIsPlayedAfterTheDimPromptAndControlledFromTheMiniPlayerAndNowPlaying() throws Exception {
        LampDevice lamp = home.lamp("ESP32M1", 1, 0x94, "Desk");
        lamp.music = 1;
        // `lightnessD` is 200 before playing. After the prompt's OK it must fall to 140.
        lamp.lightnessD = 200;
        String[][] songs = {{"First song", "Anna", "first.mp3"}, {"Second song", "Ben", "second.mp3"}};
        for (String[] song : songs) {
            // Each file name is turned into a cache path. The same path goes to both
            // `ShadowMediaPlayer` (60000 ms) and the media store, so the player can open the
            // listed file.
            song[2] = new File(home.context.getCacheDir(), song[2]).getPath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song[2]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        MediaStoreProvider.with(songs);
        ControlActivity control = openRow(home.logIn(), 1);
        control.showPage(5);
        ExpandableListView list = null;
        for (Fragment page : control.getSupportFragmentManager().getFragments()) {
            list = page instanceof MusicListFragment ? page.getView().findViewById(R.id.listview) : list;
        }
        // Group 0 of the list holds the store's two songs.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        // Flat position 1, the row after group 0's header, is the first song. It plays only after
        // OK is pressed on the prompt.
        list.performItemClick(null, 1, 0);
        Home.press(control.getString(R.string.OK));
        Looping.until(() -> lamp.lightnessD == 140);
        MusicPlayService player = ((MyApplication) control.getApplication()).getPlayService();
        assertTrue(player.isPlaying());
        assertEquals("First song", player.getTitle());

        View miniPlayer = control.findViewById(R.id.quickControl_container);
        // The mini player's play button pauses, and its top area opens the now-playing screen.
        miniPlayer.findViewById(R.id.play_pause).performClick();
        assertFalse(player.isPlaying());
        miniPlayer.findViewById(R.id.topContainer).performClick();
        NowPlayingActivity nowPlaying = Home.open(NowPlayingActivity.class, Home.requested(control, NowPlayingActivity.class.getName()).intent);
        // Next and previous step through the two songs in store order.
        nowPlaying.findViewById(R.id.next).performClick();
        assertEquals("Second song", player.getTitle());
        nowPlaying.findViewById(R.id.previous).performClick();
        assertEquals("First song", player.getTitle());
    }

    /**
     * Shows the music page, then returns the list of the first `MusicListFragment`. Returns null
     * if there is none.
     */
    private static ExpandableListView songs(ControlActivity control) {
        control.showPage(5);
        for (Fragment page : control.getSupportFragmentManager().getFragments()) {
            if (page instanceof MusicListFragment) {
                return page.getView().findViewById(R.id.listview);
            }
        }
        return null;
    }

    @Test
    public void updateMusicAddsANewSongOnALaterStartToo() throws Exception {
        home.lamp("ESP32M2", 1, 0x94, "Desk").music = 1;
        MediaStoreProvider store = MediaStoreProvider.with(new String[]{"First song", "Anna", "first.mp3"});
        MainActivity main = home.logIn();
        assertEquals(1, songs(openRow(main, 1)).getExpandableListAdapter().getChildrenCount(0));

        // Clears the static playlist ids left by the first screen before the control screen is
        // reopened.
        PlaylistDao.playlistIds.clear();
        ControlActivity later = openRow(main, 1);
        ExpandableListView list = songs(later);
        // The song is added after the list has loaded. Menu item 0 must then bring the list to two
        // songs.
        store.addSong("Second song", "Ben", "second.mp3");
        shadowOf(later).clickMenuItem(0);
        Looping.until(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
    }

    @Test
    public void theSongsAreListedOnceTheUserAllowsReadingThem() throws Exception {
        home.lamp("ESP32M3", 1, 0x94, "Desk").music = 1;
        MediaStoreProvider.with(new String[]{"First song", "Anna", "first.mp3"});
        ControlActivity control = openRow(home.logIn(), 1);
        ExpandableListView list = null;
        for (Fragment page : control.getSupportFragmentManager().getFragments()) {
            list = page instanceof MusicListFragment ? page.getView().findViewById(R.id.listview) : list;
        }
        // Without the read permission the song list has no adapter.
        assertEquals(null, list.getExpandableListAdapter());
        // The permission is granted on the shadow application. The result callback, with request
        // code 20, is then called directly, after which the list shows the store's one song.
        shadowOf(control.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        control.onRequestPermissionsResult(20, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
    }
}
