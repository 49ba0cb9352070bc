/*
 * Lists the device's songs grouped by playlist in an expandable list and plays a tapped song
 * through the shared MusicPlayService. When the first pending lamp is bright or in certain modes,
 * it asks the user before playing. On first run, initPlaylist rebuilds the MediaStore playlists
 * into one playlist holding every song, and loadSongs then builds the adapter from them. The
 * options menu either rescans storage, adding new songs to the first cached playlist in the
 * background, or opens the cloud music screen. A QuickControlFragment child is added once music
 * plays, and it receives this fragment's visibility so that its refresh loop runs only while
 * shown.
 */
package com.music.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.MyApplication;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.helper.PermissionUtil;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.service.DataService;
import com.music.activity.CloudMusicActivity;
import com.music.adapter.ExpandableSongAdapter;
import com.music.entity.Song;
import com.music.util.PlaylistDao;
import com.music.service.MusicPlayService;

import java.util.ArrayList;
import java.util.List;

public class MusicListFragment extends Fragment {

    private ExpandableListView expandableList;

    private MusicPlayService playService;//歌曲服务
    /**
     * Null until loadSongs first runs; setUserVisibleHint uses that null to decide whether the
     * list still needs loading.
     */
    private ExpandableSongAdapter songAdapter;

    /**
     * Created at most once per fragment instance, either by playSong or by onCreateView when music
     * is already playing; it is never reset to null.
     */
    private QuickControlFragment quickControl;

    /**
     * Registered only on releases before KitKat, and it unregisters itself after the scanner
     * reports that it has finished.
     */
    private ScanSdReceiver scanReceiver;

    /**
     * Created in onCreateView, shown by the rescan menu item and dismissed when the background
     * sync ends.
     */
    private ProgressDialog progressDialog;

    /**
     * 播放音乐
     */
    private void playSong(int pGroup, int pChild) {

        // The whole group becomes the service's play list, so pChild indexes into that group. For
        // example, tapping child 2 of group 0 plays the third song of the first group.
        List<Song> list = songAdapter.getSongs(pGroup);
        playService.setPlayList(list);
        playService.playAt(pChild);

        // The control bar is attached on the first playback only. Setting its visible hint to true
        // starts its once-per-second refresh.
        if (quickControl == null) {
            quickControl = new QuickControlFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.quickControl_container, quickControl).commit();
            quickControl.setUserVisibleHint(true);
        }
    }

    /**
     * 初始化歌单
     */
    private void initPlaylist() {

    /*
     *创建歌单
     * */
        //读取保存的配置
        boolean needInitMusic = PrefsUtil.getBoolean(getActivity(), "needInitMusic");
        // The flag stays false until initialisation succeeds, so a false value means no default
        // playlist has been built yet.
        if (!needInitMusic) {  //首次运行

            String playListTitle = getString(R.string.unclassified);//歌单名称数据
            long playListId = PlaylistDao.getPlaylistId(
                    getActivity(), playListTitle);//歌单id
            Log.i("", "getPlayListId-unclassified:" + playListId);

            //先加载数据库内所有播放列表
            PlaylistDao.loadPlaylistIds(getActivity());
            ArrayList<String> playlistIds = PlaylistDao.playlistIds;
            // Each playlist id just loaded is deleted from MediaStore, so the playlist created
            // below starts from an emptied set.
            for (int i = 0; i < playlistIds.size(); i++) {
                Uri playlistUri = ContentUris
                        .withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                Integer.parseInt(playlistIds.get(i)));
                getActivity().getContentResolver().delete(playlistUri, null, null);
            }

            ContentResolver resolver = getActivity().getContentResolver();
            ContentValues cv = new ContentValues(1);
            cv.put(MediaStore.Audio.Playlists.NAME, playListTitle);
            resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv);

            // The id is looked up again now that the playlist exists, and the id cache is reloaded
            // so that PlaylistDao.playlistIds includes it.
            playListId = PlaylistDao.getPlaylistId(getActivity(),
                    playListTitle);
            PlaylistDao.loadPlaylistIds(getActivity());
            //添加默认歌曲
            ArrayList<Song> defaultSongs = PlaylistDao.queryAllSongs(getActivity());
            // The flag is set only when the song query returns a list; on null, the whole reset
            // runs again on the next call.
            if (defaultSongs != null) {
                long[] songIds = new long[defaultSongs.size()];
                for (int j = 0; j < defaultSongs.size(); j++) {
                    songIds[j] = defaultSongs.get(j).getSongId();
                }
                Log.i("", "songIds.length:" + songIds.length + "  playlistId:" + playListId);
                PlaylistDao.addSongsToPlaylist(getActivity(), songIds, playListId);

                PrefsUtil.putBoolean(getActivity(), "needInitMusic", true);
            }
        } else {
            // A later start: the playlists made then are cached again, so new songs can join them.
            PlaylistDao.loadPlaylistIds(getActivity());
        }
    }

    /**
     * Shows a two-button dialog. Cancel just closes it, while OK dims the first pending lamp and
     * then plays the chosen song.
     */
    private void confirmPlaySong(final int pGroup, final int pChild) {

        final NormalDialog dialog = new NormalDialog(getActivity());

        dialog.isTitleShow(false);
        dialog.content(getString(R.string.AllPowerAlert));
        dialog.btnNum(2);
        dialog.btnText(getString(R.string.Cancel),
                getString(R.string.OK));
        dialog.setOnBtnClickL(new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        //降低亮度
                        Lamp lamp = LampManager.pendingLamps.get(0);
                        // 140 equals the threshold checked in loadSongs. A white lamp at lightness
                        // 200 asks once and drops to 140, and the next tap on a song then plays
                        // directly, since 140 is not above 140.
                        lamp.setLightness_d(140);
                        // The new lightness is sent to the lamp by its MAC and lamp id together
                        // with the code 167, before playback starts.
                        DataService.getInstance().send(getActivity(), lamp.getMac(), 167,
                                lamp.getLampId(), lamp.getLightness_d());

                        playSong(pGroup, pChild);

                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    /**
     * 扫描媒体库
     */
    private void scanMedia() {

        // From KitKat on, the library is compared straight away. Older releases first make the
        // system scanner rescan external storage, and compare only after ScanSdReceiver hears that
        // the scan has finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            scanNewSongs();

        } else {//旧版的方式
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            filter.addDataScheme("file");

            scanReceiver = new ScanSdReceiver();
            getActivity().registerReceiver(scanReceiver, filter);
            // A mount broadcast for the external storage root starts the media scanner on those
            // older releases.
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }


    /**
     * 获取新歌曲
     */
    private void scanNewSongs() {
        //异步执行数据库查询

        new AsyncTask() {

            // Runs off the main thread. Each song MediaStore knows is looked for by id among the
            // adapter's songs, and each missing one is added on its own to the first cached
            // playlist. For stored ids 1, 2, 3 and listed ids 1, 3, only song 2 is added.
            protected String syncNewSongs(String... params) {
            /*查询数据库*/
                ArrayList<Song> storedSongs = PlaylistDao.queryAllSongs(getActivity());
                Log.i("", "数据库所有歌曲数量：" + storedSongs.size());
                List<Song> songsList = songAdapter.getAllSongs();
                Log.i("", "项目内歌曲数量：" + songsList.size());

            /*夹在新歌曲*/
                for (int i = 0; i < storedSongs.size(); i++) {
                    boolean isExists = false;
                    for (int j = 0; j < songsList.size(); j++) {
                        if (songsList.get(j).getSongId() == storedSongs.get(i).getSongId()) {
                            isExists = true;
                            break;
                        }
                    }

                    if (!isExists) {
                        Log.i("", "找到新歌曲");
                        // Depends on initPlaylist having filled PlaylistDao.playlistIds; index 0
                        // is the playlist that receives new songs.
                        long playListId = Long.parseLong(PlaylistDao.playlistIds.get(0));

                        List<Song> songList = new ArrayList<>();
                        Song song = storedSongs.get(i);
                        songList.add(song);
                        PlaylistDao.addSongListToPlaylist(getActivity(), songList, playListId);
                    }
                }
                return null;
            }

            // Runs on the main thread, so the adapter can be reloaded and the list refreshed here
            // before the progress dialog opened from the menu is closed.
            protected void onSyncFinished(String aVoid) {
                super.onPostExecute(aVoid);
                songAdapter.reloadData();
                songAdapter.notifyDataSetChanged();
                progressDialog.dismiss();
            }

            // The raw AsyncTask hands over Object values; these two overrides cast them and
            // forward to the typed methods above.
            @Override
            protected Object doInBackground(Object[] params) {
                return syncNewSongs((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onSyncFinished((String) o);
            }
        }.execute(new String[]{""});
    }

    /**
     * 显示歌单内容
     */
    public void loadSongs() {
        // A fresh adapter is built on every call, so repeated loads replace the list contents
        // rather than adding to them.
        songAdapter = new ExpandableSongAdapter(getActivity());
        songAdapter.reloadData();
        expandableList.setAdapter(songAdapter);
        // 展开所有的项
        for (int i = 0; i < songAdapter.getGroupCount(); i++) {
            expandableList.expandGroup(i);
        }
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // Reads the first pending lamp on every tap, so a change in lamp state between taps
            // changes whether the dialog appears. At least one pending lamp is expected.
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {//点击播放
                //检查灯的状态
                Lamp lamp = LampManager.pendingLamps.get(0);

                // Lamp off: play at once. Lamp on: ask first when its white light has lightness
                // above 140, or when it runs mode 3, 4 or 8. Every other case plays directly.
                if (!lamp.isOn()) { //未开灯
                    playSong(groupPosition, childPosition);
                } else {
                    boolean isNeedConfirm = false;

                    if (lamp.getState() == Lamp.STATE_WHITE) {
                        if (lamp.getLightness_d() > 140) {
                            isNeedConfirm = true;
                        }
                    } else if (lamp.getState() == Lamp.STATE_MODE) {
                        if (lamp.getModeId() == 3 ||
                                lamp.getModeId() == 4 ||
                                lamp.getModeId() == 8) {
                            isNeedConfirm = true;
                        }
                    }

                    if (isNeedConfirm) {
                        confirmPlaySong(groupPosition, childPosition);
                    } else {
                        playSong(groupPosition, childPosition);
                    }
                }
                // Returning true marks the child click as handled.
                return true;
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The play service is taken from the application object, so this fragment and
        // QuickControlFragment drive the same player.
        playService = ((MyApplication) getActivity().getApplication()).getPlayService();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Lamp lamp = LampManager.pendingLamps.get(0);
        // Item ids 0 and 1 are the values onOptionsItemSelected switches on; both items stay in
        // the overflow menu.
        MenuItem item_reset = menu.add(0, 0, 0, getString(R.string.UpdateMusic));
        item_reset.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem item_net = menu.add(1, 1, 1, getString(R.string.CloudMusic));
        item_net.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songs_list, container, false);
        expandableList = (ExpandableListView) view.findViewById(R.id.listview);

        // Removing the group indicator hides the default expand arrows, since loadSongs expands
        // every group anyway.
        expandableList.setGroupIndicator(null);

        // Without read permission the list stays empty here, and it is loaded instead in
        // onRequestPermissionsResult once permission is granted.
        if (PermissionUtil.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            initPlaylist();
            loadSongs();
        }

        // If music is already playing, the control bar is added now instead of waiting for
        // playSong. A bar still added from an earlier view comes back with this one by itself.
        if (quickControl == null && playService.isPlaying()) {
            quickControl = new QuickControlFragment();
        }
        if (quickControl != null && !quickControl.isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.quickControl_container, quickControl).commit();
        }

        // Tapping outside does not close the dialog, so it stays until the background sync
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hiding the control bar removes its pending refresh run, so the loop does not outlive
        // this fragment.
        if (quickControl != null) quickControl.setUserVisibleHint(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case 0:
                // The dialog is shown before the scan starts and stays up until onSyncFinished. On
                // older releases, that first waits for the scanner broadcast.
                progressDialog.show();
                scanMedia();
                break;

            case 1:
                startActivity(new Intent(getActivity(), CloudMusicActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("", "onRequestPermissionsResult");

        // The permission is checked again rather than read from grantResults, so any request
        // result that leaves it granted triggers the load.
        if (PermissionUtil.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

            Log.i("", "get Manifest.permission.READ_EXTERNAL_STORAGE success !");
            initPlaylist();
            loadSongs();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (quickControl != null) {
            quickControl.setUserVisibleHint(isVisibleToUser);
        }
        // Becoming visible loads the list only if no adapter exists yet, so switching back to this
        // page does not rebuild it.
        if (isVisibleToUser) {
            if (songAdapter == null) {
                initPlaylist();
                loadSongs();
            }
        }
    }

    /**
     * 歌单媒体库扫描广播
     */
    public class ScanSdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the finished action matters; the started action is received and ignored.
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                scanNewSongs();
                // The receiver unregisters itself after one finished scan, and scanMedia registers
                // a new one each time.
                getActivity().unregisterReceiver(scanReceiver);
            }
        }
    }
}
