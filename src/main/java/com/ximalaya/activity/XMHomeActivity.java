/*
 * Music home screen: a Gallery of radio rooms backed by a RoomDataStore, with a home fragment
 * below that is handed the same store. onCreate sets up the shared XmPlayerManager and its status
 * listener, fills the gallery through createIntentFilter, and wires taps to start or resume a
 * radio before opening XMNowPlayingActivity. After such a tap, each later resume asks the store to
 * recompute which room is playing and redraws the gallery. onDestroy detaches the listener and
 * releases the player only when nothing is playing, also clearing the static now-playing fields
 * that the toolbar button checks.
 */
package com.ximalaya.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.activity.BaseActivity;
import com.zalderix.multylamp.ui.callback.DoneCallback;
import com.zalderix.multylamp.ui.dialog.MessageDialog;
import com.ximalaya.adapter.RoomAdapter;
import com.ximalaya.data.RoomDataStore;
import com.ximalaya.fragment.XMHomeFragment;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.live.schedule.Schedule;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

public class XMHomeActivity extends BaseActivity {

    private final String TAG = XMHomeActivity.class.getSimpleName();
    private XmPlayerManager playerManager;
    /**
     * Set after a gallery tap opens the player screen; nothing here resets it, so from then on
     * every resume refreshes the playing state.
     */
    private boolean pendingRefresh;
    private RoomAdapter adapter;
    /**
     * Guards createIntentFilter so only one radio fetch runs at a time; cleared in the fetch's
     * done callback.
     */
    private boolean loading;
    /**
     * Holds the radios and their display items, both indexed by gallery position; the same
     * instance is shared with the adapter and the home fragment.
     */
    private RoomDataStore repository;


    /**
     * Fetches radios through the store and redraws the gallery once the done callback fires; a
     * second call while one is pending returns at once.
     */
    private void createIntentFilter() {
        if (loading) {
            return;
        }
        loading = true;
        repository.fetchRadios(new DoneCallback() {
            @Override
            public void onDone() {
                adapter.notifyDataSetChanged();
                loading = false;
            }
        });

    }

    /**
     * Registered in onCreate and removed in onDestroy; apart from logging, only onSoundSwitch
     * reads the player, pulling the new sound's title, artist and covers into locals according to
     * whether it is a Track or a Radio.
     */
    public IXmPlayerStatusListener playerStatusListener = new IXmPlayerStatusListener() {
        @Override
        public void onPlayStart() {
            Log.e(TAG, "================onPlayStart");
        }

        @Override
        public void onPlayPause() {

            Log.e(TAG, "====================onPlayPause");
        }

        @Override
        public void onPlayStop() {
            Log.e(TAG, "onPlayStop");
        }

        @Override
        public void onSoundPlayComplete() {
            Log.e(TAG, "=======================onSoundPlayComplete");
        }

        @Override
        public void onSoundPrepared() {
            Log.e(TAG, "========================onSoundPrepared");
        }

        @Override
        public void onSoundSwitch(PlayableModel old, PlayableModel nu) {
            Log.e(TAG, "===================onSoundSwitch");
            PlayableModel sound = playerManager.getCurrSound();
            Log.e(TAG, "*********************" + sound);
            if (sound != null) {
                if (sound instanceof Track) {
                    Track track = (Track) sound;
                    String title = track.getTrackTitle();
                    // A track with no announcer gets an empty artist rather than a null
                    // dereference.
                    String artist = (track.getAnnouncer() == null) ? "" : track.getAnnouncer().getNickname();
                    String largeImage = track.getCoverUrlLarge();
                    String smallImage = track.getCoverUrlSmall();
                } else if (sound instanceof Radio) {
                    Radio radio = (Radio) sound;
                    Log.e(TAG, "radio:" + radio.getRadioName());
                    String title = radio.getRadioName();
                    String artist = radio.getRadioDesc();
                    String largeImage = radio.getCoverUrlLarge();
                    String smallImage = radio.getCoverUrlSmall();
                }
            }
        }

        @Override
        public boolean onError(XmPlayerException exception) {
            Log.e(TAG, "===========================onError" + exception.getMessage().toString());
            return false;
        }

        @Override
        public void onBufferingStart() {
            Log.e(TAG, "====================onBufferingStart");
        }

        @Override
        public void onBufferingStop() {
            Log.e(TAG, "===================onBufferingStop");
        }

        @Override
        public void onPlayProgress(int currPos, int duration) {

            Log.e(TAG, "==========================onPlayProgress");
        }

        @Override
        public void onBufferProgress(int position) {
            Log.e(TAG, "===================onBufferProgress");
        }


    };


    /**
     * Resumes rather than restarts when the tapped room is already the current sound: if the names
     * match, play() is called only when the player is not playing; otherwise the radio at that
     * position is started live. E.g. tapping the room that is playing does nothing, tapping it
     * while paused resumes it, tapping another room switches to it.
     */
    private void playRadio(int position, String playableModelName) {
        if (repository.radios.get(position).getRadioName().equals(playableModelName)) {
            if (!playerManager.isPlaying()) {
                playerManager.play();
            }

        } else {
            playerManager.playLiveRadioForSDK(repository.radios.get(position), -1, -1);
        }
    }
    /**
     * Lets the store recompute which room is playing before the gallery redraws.
     */
    private void refreshAdapter() {
        repository.refreshPlayingState();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shown when the toolbar button is pressed before any sound has been chosen.
     */
    private void showSelectMusicDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setType(1);
        dialog.setMessage("请先选择音乐");
        dialog.setIcon(R.drawable.icon_music);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xm_home);
        setToolbarTitle(getString(R.string.Music));
        // The same manager instance is obtained with getInstance by the album and track screens;
        // init and listener registration happen before the gallery can trigger playback.
        playerManager = XmPlayerManager.getInstance(this);

        playerManager.init();
        playerManager.addPlayerStatusListener(playerStatusListener);
        repository = new RoomDataStore(this);
        final Gallery gallery = (Gallery) this.findViewById(R.id.gallery);

        gallery.setBackgroundResource(R.drawable.bg_room);
        adapter = new RoomAdapter(this, repository);
        gallery.setAdapter(adapter);
        // Starts with the second room selected.
        gallery.setSelection(1);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("", "gallery onItemSelected");
                ((RoomAdapter) adapter).setSelectedItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a current sound, its radio name is read by type (Radio, Track or Schedule;
                // any other type leaves it empty) and compared in playRadio; with none, the store
                // starts the radio itself, but only when the position lies inside radios.
                PlayableModel sound = playerManager.getCurrSound();
                if (sound != null) {
                    String playableModelName = "";

                    if (sound instanceof Radio) {
                        Radio model = (Radio) sound;
                        playableModelName = model.getRadioName();
                    } else {
                        if (sound instanceof Track) {
                            Track model = (Track) sound;
                            playableModelName = model.getRadioName();
                        } else {
                            if (sound instanceof Schedule) {
                                Schedule model = (Schedule) sound;
                                playableModelName = model.getRadioName();
                            }
                        }
                    }

                    XMHomeActivity.this.playRadio(position, playableModelName);
                } else {
                    if (XMHomeActivity.this.repository.radios.size() > position) {
                        XMHomeActivity.this.repository.playRadio(position);
                    }
                }
                // The now-playing screen takes the room's image and name from radioItems at the
                // same position, so radioItems must cover every gallery position.
                Intent intent = new Intent(XMHomeActivity.this, XMNowPlayingActivity.class);
                intent.putExtra("imageURL", XMHomeActivity.this.repository.radioItems.get(position).getUrl());
                intent.putExtra("name", XMHomeActivity.this.repository.radioItems.get(position).getName());
                XMHomeActivity.this.startActivity(intent);
                // Marks that playback may have changed, so onResume refreshes the rooms.
                XMHomeActivity.this.pendingRefresh = true;
            }
        });
        // Starts the radio fetch, then hands the home fragment the same store instance and puts it
        // into the container.
        this.createIntentFilter();
        XMHomeFragment homeFragment = new XMHomeFragment();

        homeFragment.setHomeData(repository);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, homeFragment).commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the now-playing button handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, Menu.NONE, "").setIcon(R.drawable.icon_playing)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playerManager.removePlayerStatusListener(playerStatusListener);
        // Leaves the player alive while it is playing so audio outlives this screen; otherwise
        // releases it and clears the static name and image, which makes the toolbar button show
        // the select-music dialog next time.
        if (!playerManager.isPlaying()) {
            XmPlayerManager.release();
            XMNowPlayingActivity.currentImageUrl = null;
            XMNowPlayingActivity.currentName = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            // currentName is set by XMNowPlayingActivity when it opens with a name and cleared in
            // onDestroy; null means no sound has been picked yet.
            if (XMNowPlayingActivity.currentName != null) {
                Intent intent = new Intent(this, XMNowPlayingActivity.class);
                startActivity(intent);
            } else {
                showSelectMusicDialog();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingRefresh) {
            refreshAdapter();
        }
    }
}
